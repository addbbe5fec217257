package net.dorsarix.SimplePhotoWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the apps around the widget, for the tests and the run example: the home screen, which
 * adds, updates, taps and deletes widgets, and the gallery's picker, which serves an image.
 */
final class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(app());
	}

	/** Adds a widget of the given provider and opens its configuration, as the home screen does. */
	static ConfigurationActivity addWidget(Class<?> provider, int widgetId) {
		shadowOf(manager()).bindAppWidgetId(widgetId, new ComponentName(app(), provider));
		return open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(app(), ConfigurationActivity.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	static ConfigurationActivity open(Intent intent) {
		return Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
	}

	/**
	 * The picker answers the screen's request with uri, serving image behind it where one is
	 * given, or cancels where uri is null.
	 */
	static void pick(Activity activity, String uri, byte[] image) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (uri == null) {
			shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		} else {
			Uri photo = Uri.parse(uri);
			if (image != null)
				shadowOf(app().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(image));
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
		}
		deliver();
	}

	/** The home screen's update of the given widgets of a provider. */
	static void update(Class<?> provider, int... widgetIds) {
		send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
	}

	/** The home screen's delete of one widget. */
	static void delete(Class<?> provider, int widgetId) {
		send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	private static void send(Class<?> provider, Intent intent) {
		app().sendBroadcast(intent.setComponent(new ComponentName(app(), provider)));
		deliver();
	}

	private static void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The photo URI that the app stored for a widget, or null. */
	static String photoUri(int widgetId) {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("PhotoUri" + widgetId, null);
	}

	static ImageView widgetView(int widgetId) {
		return (ImageView) shadowOf(manager()).getViewFor(widgetId);
	}

	/** Taps the widget and returns the intent that the tap started, or null. */
	static Intent tap(int widgetId) {
		shadowOf(app()).clearNextStartedActivities();
		widgetView(widgetId).performClick();
		return shadowOf(app()).getNextStartedActivity();
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
