/*
 * Renders each photo widget from the per-widget URI that ConfigurationActivity stores in default
 * shared preferences. onUpdate and the custom "PreferencesUpdated" broadcast both build a
 * RemoteViews through getUpdatedWidgetRemoteView and push it to AppWidgetManager. The
 * widget-deleted broadcast removes that widget's preference key. URIs with one particular content
 * prefix are decoded into a bitmap here and downsampled when far larger than the screen. Any other
 * URI is handed to the image view to load itself.
 */
package net.dorsarix.SimplePhotoWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;

public class WidgetProviderBase extends AppWidgetProvider {
	/**
	 * Returns the bare layout when the id is invalid or no URI is stored. Otherwise it sets the
	 * image and a tap handler that reopens ConfigurationActivity for this widget.
	 */
	private RemoteViews getUpdatedWidgetRemoteView(Context context, int widgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); 
			String photoUri = sharedPref.getString(ConfigurationActivity.PREF_PHOTO_TAG + widgetId, null);
			Log.d("test", ConfigurationActivity.PREF_PHOTO_TAG + widgetId + ":" + photoUri);
			
			if (photoUri != null) {
				if (photoUri.startsWith("content://com.google.android.apps.photos.content")) {
					// Scaling for images stored in Google Photos
		            try {
			            InputStream bitmapStream = context.getContentResolver().openInputStream(Uri.parse(photoUri));
			            BitmapFactory.Options options = new BitmapFactory.Options();
			            options.inJustDecodeBounds = true;
			            // This first pass has inJustDecodeBounds set, so it only fills outWidth
			            // and outHeight and allocates no pixels.
			            BitmapFactory.decodeResourceStream(context.getResources(), new TypedValue(), bitmapStream, new Rect(), options);
			            int iW = options.outWidth;
			            int iH = options.outHeight;
			            long image_mem = iW * iH;
			            Log.d("test", "image (" + iW + "," + iH + ") = " + image_mem);
			            DisplayMetrics screen = context.getResources().getDisplayMetrics();
			            int sW = screen.widthPixels;
			            int sH = screen.heightPixels;
			            long screen_mem = sW * sH;
			            Log.d("test", "screen (" + sW + "," + sH + ") = " + screen_mem);
			            options.inJustDecodeBounds = false;
			            Bitmap b;
			            
			            // The stream is closed and reopened because the bounds pass consumed the first one.
			            bitmapStream.close();
			            bitmapStream = context.getContentResolver().openInputStream(Uri.parse(photoUri));
			            // Example: a 4000x3000 image (12,000,000 pixels) on a 1080x1920 screen
			            // (2,073,600) exceeds 3,110,400, so it is downsampled with a ratio of
			            // about 5.79.
			            if (image_mem > screen_mem * 1.5) {
			            	Log.d("test", "Rescale due to image size > screen size * 1.5");
			            	float ratio = (image_mem * 1.0f) / screen_mem;
			            	int sampleSize = 1;
			            	// Doubles sampleSize until its square exceeds ratio. For ratio 5.79, 2
			            	// gives 4 and 4 gives 16, so inSampleSize becomes 4.
			            	do {
			            		sampleSize *= 2;
			            		if (sampleSize * sampleSize > ratio) {
			            			Log.d("test", "scale using sample size: " + sampleSize);
			            			options.inSampleSize = sampleSize;
			            			break;
			            		}
			            	} while (sampleSize <= 1024);
			            	// The chosen sample size is doubled again, so the example decodes at
			            	// 8, giving a 500x375 bitmap.
			            	options.inSampleSize *= 2;
			            	b = BitmapFactory.decodeResourceStream(context.getResources(), new TypedValue(), bitmapStream, new Rect(), options);
				            Log.d("test", "Loaded bitmap: " + b.getWidth() + ", " + b.getHeight());
			            } else {
			            	// Images within 1.5 times the screen's pixel count are decoded at full
			            	// size.
			            	b = BitmapFactory.decodeStream(bitmapStream);
			            }
			            views.setImageViewBitmap(R.id.imageView, b);
			            bitmapStream.close();
			        } catch (IOException e) {
			            e.printStackTrace();
		            }
				} else {
					views.setImageViewUri(R.id.imageView, Uri.parse(photoUri));
				}
				
				Intent configIntent = new Intent(context, ConfigurationActivity.class);
		        Bundle extras = new Bundle();
		        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		        configIntent.putExtras(extras);
		        
		        // Using widgetId as the request code keeps each widget's PendingIntent distinct,
		        // since differing extras alone do not make PendingIntents distinct.
		        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, configIntent, 0);
		        
				views.setOnClickPendingIntent(R.id.imageView, pendingIntent);
			}
		}
		
		return views;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("test", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i = 0; i < appWidgetIds.length; ++i) {
        	int widgetId = appWidgetIds[i];
        	RemoteViews updatedRemoteViews = getUpdatedWidgetRemoteView(context, widgetId);
        	appWidgetManager.updateAppWidget(widgetId, updatedRemoteViews);
        }
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("test", "onReceive: " + action);
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled before the custom actions are checked here.
        super.onReceive(context, intent); 
        // Sent by ConfigurationActivity after a photo is chosen, carrying the widget id as an
        // extra.
        if ("PreferencesUpdated".equals(action)) {
        	Log.d("test", "onPreferencesUpdated");
        	
        	// Update widget
            int widgetId = getWidgetId(intent);
            RemoteViews updatedRemoteViews = getUpdatedWidgetRemoteView(context, widgetId);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(widgetId, updatedRemoteViews);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        	Log.d("test", "onActionAppWidgetDeleted");
        	int widgetId = getWidgetId(intent);
    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor prefEditor = sharedPref.edit();
    		// Drops the deleted widget's stored URI so its key, such as "PhotoUri7", does not
    		// linger.
    		prefEditor.remove(ConfigurationActivity.PREF_PHOTO_TAG + widgetId);
    		prefEditor.apply();    		
        }
	}
	
	/**
	 * Same extra lookup as ConfigurationActivity.getWidgetId, defaulting to INVALID_APPWIDGET_ID.
	 */
	private int getWidgetId(Intent intent) {
		Bundle extras = intent.getExtras();
        return extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	@Override
    public void onDisabled(Context context) {
		Log.d("test", "onDisabled");
		
        super.onDisabled(context);
    }
	
	@Override
	public void onEnabled(Context context) {
		Log.d("test", "onEnabled");
		
		super.onEnabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("test", "onDeleted");
		
		super.onDeleted(context, appWidgetIds);
	}
}
