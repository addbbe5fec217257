/*
 * Drives one widget through the app and prints what a user would see. Host binds a provider of the
 * chosen size, opens its configuration screen, and answers the picker with the image file's bytes
 * under the given URI. The test then reports the configuration result, the stored URI, the
 * drawable's pixel size and which screen a tap opens.
 */
package net.dorsarix.SimplePhotoWidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app with Robolectric as the device, Host playing the home screen and the picker:
 * mvn -q test -Dtest=RunExample -Dimage=FILE [-Dsize=1_1] [-Duri=CONTENT_URI]
 * Surefire leaves it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		String size = System.getProperty("size", "1_1");
		String uri = System.getProperty("uri", "content://media/external/images/media/1");
		byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image")));
		// The size property picks the provider by class-name suffix: 1_1 maps to the bare
		// WidgetProvider and, for example, 3_2 to WidgetProvider_3_2; a size with no such class
		// makes Class.forName throw.
		Class<?> provider = Class.forName(WidgetProvider.class.getName() + ("1_1".equals(size) ? "" : "_" + size));
		int widgetId = 1;

		ConfigurationActivity screen = Host.addWidget(provider, widgetId);
		Host.pick(screen, uri, image);
		System.out.println("added " + provider.getSimpleName() + " as widget " + widgetId
				+ "; configuration result " + shadowOf(screen).getResultCode() + " (RESULT_OK is -1)");
		System.out.println("PhotoUri" + widgetId + " = " + Host.photoUri(widgetId));
		Drawable shown = Host.widgetView(widgetId).getDrawable();
		System.out.println("imageView shows " + (shown == null ? "nothing"
				: shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight() + " px"));
		Intent tapped = Host.tap(widgetId);
		System.out.println("a tap opens " + (tapped == null ? "nothing" : tapped.getComponent().getShortClassName()
				+ " for widget " + tapped.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)));
	}
}
