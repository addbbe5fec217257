/*
 * Lets the user pick one photo for a home-screen widget and stores its URI under a per-widget
 * preference key. onCreate opens the gallery picker at once. onActivityResult saves the chosen URI
 * and then goes through onBackPressed. That method either leaves plainly when nothing is stored,
 * or broadcasts a redraw and returns RESULT_OK with the widget id. The widget id always comes from
 * the launching intent's extras.
 */
package net.dorsarix.SimplePhotoWidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

public class ConfigurationActivity extends PreferenceActivity {
	/**
	 * Prefix of the preference key, with the widget id appended, so widget 7 stores its photo
	 * under "PhotoUri7".
	 */
	public static final String PREF_PHOTO_TAG = "PhotoUri";
	final int REQ_CODE_PICK_IMAGE = 1;
	
	private void startImagePickIntent() {
		Intent imagePickIntent = new Intent(Intent.ACTION_PICK, 
				 MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		startActivityForResult(imagePickIntent, REQ_CODE_PICK_IMAGE);
	}
	
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startImagePickIntent();
    }
	
	/**
	 * Reads the widget id from the launching intent's extras, falling back to INVALID_APPWIDGET_ID
	 * when the extra is absent.
	 */
	public int getWidgetId() {
        Intent intent = this.getIntent();
        if (intent == null)
        	Log.e("test", "Intent is null");
        
        Bundle extras = intent.getExtras();
        if (extras == null)
        	Log.e("test", "Extras is null");
        
        return extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	@Override
	public void onBackPressed() {
		int widgetId = getWidgetId(); 
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
		String photoUri = sharedPref.getString(PREF_PHOTO_TAG + widgetId, null);
		// With no stored URI the default back behaviour runs, so RESULT_OK is never set and the
		// widget id is not returned.
		if (photoUri == null) {
			super.onBackPressed();
		} else {
			// Send intent to update the widget
	        Intent manualUpdate = new Intent(this, WidgetProvider.class);
	        manualUpdate.setAction("PreferencesUpdated");
	        manualUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			this.sendBroadcast(manualUpdate);   	

	        // Apply return value
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	        setResult(RESULT_OK, resultValue);
			finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		switch(requestCode) { 
		case REQ_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {  
				Uri selectedImage = data.getData(); 
				saveUri(selectedImage);
			}
			// Runs on cancel as well as on success, so a cancelled first pick leaves without
			// RESULT_OK. A cancelled re-pick keeps the earlier photo and still redraws.
			onBackPressed();
		}
	}
	
	private void saveUri(Uri uri) {
		int widgetId = getWidgetId();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString(PREF_PHOTO_TAG + widgetId, uri.toString());
		Log.d("test", "Saving " + PREF_PHOTO_TAG + widgetId + ":" + uri.toString());
		prefEditor.apply();
	}
}
