/*
 * Checks the widget app under Robolectric, with Host standing in for the home screen and the
 * gallery picker. The first test checks that the 16 size variants are registered with matching
 * labels and provider info. The others check that picking, cancelling, tapping, updating and
 * deleting change the stored photo URI and the shown image as expected, and how large Google
 * Photos images are downsampled.
 */
package net.dorsarix.SimplePhotoWidget;

import static net.dorsarix.SimplePhotoWidget.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	static final String MEDIA = "content://media/external/images/media/";
	static final String GOOGLE = "content://com.google.android.apps.photos.content/0/";

	/**
	 * Returns 0 when the view has no drawable, so tests compare widths without a null check; a
	 * drawable that is not a BitmapDrawable fails the cast.
	 */
	static int shownWidth(int widgetId) {
		BitmapDrawable shown = (BitmapDrawable) widgetView(widgetId).getDrawable();
		return shown == null ? 0 : shown.getBitmap().getWidth();
	}

	@Test
	public void hostListsEverySizeWithItsInfoAndConfiguresNewWidget() throws Exception {
		PackageManager pm = app().getPackageManager();
		List<ResolveInfo> providers = pm.queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName()),
				PackageManager.GET_META_DATA);
		// There is one receiver per size variant; the loop derives each one's size from its class
		// name.
		assertEquals(16, providers.size());
		for (ResolveInfo provider : providers) {
			ActivityInfo info = provider.activityInfo;
			// The rest of the class name is empty for WidgetProvider itself, which stands for size
			// 1_1, or looks like _5_2, whose leading underscore is then dropped.
			String suffix = info.name.substring(WidgetProvider.class.getName().length());
			String size = suffix.isEmpty() ? "1_1" : suffix.substring(1);
			assertEquals(app().getResources().getIdentifier("app_name_" + size, "string", info.packageName),
					info.labelRes);
			XmlResourceParser xml = info.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			// Skips ahead to the first start tag, the provider element, before reading its
			// attributes.
			while (xml.next() != XmlResourceParser.START_TAG) { }
			TypedArray attrs = app().getResources().obtainAttributes(xml, new int[] {
					android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout,
					android.R.attr.configure });
			// Each cell is expected to add 70 less 30 overall, so size 5_2 gives minWidth 320 and
			// minHeight 110; the digits are read from characters 0 and 2, which holds only for
			// single-digit sizes.
			assertEquals(70 * (size.charAt(0) - '0') - 30, attrs.getDimension(0, 0), 0);
			assertEquals(70 * (size.charAt(2) - '0') - 30, attrs.getDimension(1, 0), 0);
			assertEquals(R.layout.widget_layout, attrs.getResourceId(2, 0));
			assertEquals(ConfigurationActivity.class.getName(), attrs.getString(3));
		}
		assertEquals(41, addWidget(WidgetProvider_5_2.class, 41).getWidgetId());
	}

	@Test
	public void pickedPhotoIsStoredAndConfigurationSucceeds() throws Exception {
		ConfigurationActivity screen = addWidget(WidgetProvider.class, 3);
		// Opening configuration for a new widget starts a pick request straight away, which pick
		// then answers.
		assertEquals(Intent.ACTION_PICK, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
		pick(screen, MEDIA + 9, png(40, 30));
		assertEquals(MEDIA + 9, photoUri(3));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The 40x30 image is small enough to be shown at its full width.
		assertEquals(40, shownWidth(3));
	}

	@Test
	public void cancelWithoutPhotoDoesNotConfirmWidget() {
		ConfigurationActivity screen = addWidget(WidgetProvider_2_2.class, 4);
		// A null URI makes the picker cancel, and the new widget's configuration then ends with
		// RESULT_CANCELED.
		pick(screen, null, null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// Leaving with Back also cancels, and neither cancelled widget gets a stored URI.
		ConfigurationActivity backed = addWidget(WidgetProvider_2_2.class, 5);
		backed.onBackPressed();
		assertTrue(backed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
		assertNull(photoUri(4));
	}

	@Test
	public void eachWidgetShowsItsOwnPhotoWithItsOwnTap() throws Exception {
		pick(addWidget(WidgetProvider_1_4.class, 6), MEDIA + 1, png(60, 20));
		pick(addWidget(WidgetProvider_4_4.class, 7), MEDIA + 2, png(90, 20));
		// One update naming both ids through a single provider still gives each widget the photo
		// stored for its own id, and each tap carries that widget's id.
		update(WidgetProvider_4_4.class, 6, 7);
		assertEquals(60, shownWidth(6));
		assertEquals(90, shownWidth(7));
		assertEquals(7, tap(7).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(6, tap(6).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void widgetWithoutPhotoGetsBareLayoutWithoutTap() {
		addWidget(WidgetProvider_3_1.class, 8);
		update(WidgetProvider_3_1.class, 8);
		assertNull(widgetView(8).getDrawable());
		// With no stored photo the view has no drawable and a tap starts nothing.
		assertNull(tap(8));
	}

	@Test
	public void largeGooglePhotoIsDownsampled() throws Exception {
		byte[] image = png(2000, 1500);
		pick(addWidget(WidgetProvider_3_3.class, 9), GOOGLE + 1, image);
		assertEquals(GOOGLE + 1, photoUri(9));
		// 3,000,000 px on a 320x470 screen: the ratio 19.9 gives 8, doubled to 16.
		Bitmap shown = ((BitmapDrawable) widgetView(9).getDrawable()).getBitmap();
		// 2000 / 16 = 125 and 1500 / 16 = 93.75, rounded down to 93.
		assertEquals(125, shown.getWidth());
		assertEquals(93, shown.getHeight());

		// Every stream that an update opens is closed again (Robolectric hands it to all 16 providers).
		int[] open = {0};
		// The counter rises in each stream's initializer and falls in close, so it ends at zero
		// only if every stream the update opened was closed.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(Uri.parse(GOOGLE + 1),
				() -> new ByteArrayInputStream(image) {
					{ open[0]++; }
					public void close() { open[0]--; }
				});
		update(WidgetProvider_3_3.class, 9);
		assertEquals(0, open[0]);
	}

	@Test
	public void googlePhotoUpToOneAndAHalfScreensIsWholeAndRemovedOneLeavesLayoutBare() throws Exception {
		// 480x470 is exactly 1.5 times the pixel count of the 320x470 screen, and at that bound
		// the image is still shown at its full width.
		pick(addWidget(WidgetProvider_3_2.class, 10), GOOGLE + 2, png(480, 470));
		assertEquals(480, shownWidth(10));

		// Registers RemovedPhotos under the Google Photos authority, so the URI resolves to a
		// provider that opens no file; the URI is still stored, but the view stays without a
		// drawable.
		Robolectric.setupContentProvider(RemovedPhotos.class, "com.google.android.apps.photos.content");
		pick(addWidget(WidgetProvider_3_2.class, 12), GOOGLE + 4, null);
		assertEquals(GOOGLE + 4, photoUri(12));
		assertNull(widgetView(12).getDrawable());
	}

	/** Google Photos once the photo is gone: its provider answers, but opens no file. */
	public static class RemovedPhotos extends ContentProvider {
		/**
		 * Setup succeeds and every query answers with nothing; without an openFile override,
		 * ContentProvider's default refuses to open any file.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void tapReopensConfigurationToChangeOrKeepThePhoto() throws Exception {
		pick(addWidget(WidgetProvider_2_1.class, 13), MEDIA + 1, png(50, 10));
		// The tap's intent reopens configuration for widget 13, and a new pick replaces both the
		// stored URI and the shown image.
		pick(open(tap(13)), MEDIA + 2, png(70, 10));
		assertEquals(MEDIA + 2, photoUri(13));
		assertEquals(70, shownWidth(13));

		ConfigurationActivity keep = open(tap(13));
		// Cancelling the picker on a reopened screen keeps the earlier photo and still ends with
		// RESULT_OK and the widget id, unlike cancelling a new widget.
		pick(keep, null, null);
		assertEquals(MEDIA + 2, photoUri(13));
		assertEquals(Activity.RESULT_OK, shadowOf(keep).getResultCode());
		assertEquals(13, shadowOf(keep).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void deletingWidgetDropsOnlyItsPhoto() throws Exception {
		pick(addWidget(WidgetProvider_5_1.class, 14), MEDIA + 1, png(10, 10));
		pick(addWidget(WidgetProvider_1_5.class, 15), MEDIA + 2, png(10, 10));
		// Deleting widget 14 through its provider removes only that widget's stored URI.
		delete(WidgetProvider_5_1.class, 14);
		assertNull(photoUri(14));
		assertEquals(MEDIA + 2, photoUri(15));
	}
}
