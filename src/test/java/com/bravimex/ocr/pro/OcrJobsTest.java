/*
 * Robolectric tests for the recognition paths: the offer to download the English language pack, a
 * New Scan that goes from camera through an optional crop app into a text file, and auto-convert,
 * where a sent image comes back as text in the activity result. AsyncTasks wait in a paused
 * executor until finishBackgroundWork, so each test can check state before and after recognition
 * runs. Images are drawn with large words, and the text file is named from those words in lower
 * case, so HELLO WORLD gives hello world.txt.
 */
package com.bravimex.ocr.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

public class OcrJobsTest extends WorkspaceTestBase {

	/**
	 * The shadow records each queued download, so the test can count and inspect the requests.
	 */
	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void missingLanguagePackIsOfferedAndDownloadQueuesNineFiles() {
		// No language pack is installed here, so starting the list shows the download offer.
		startList();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Queuing runs off the main thread, so the paused executor must run before the count.
		finishBackgroundWork();

		// The English pack has nine files. Their request ids run from 0 to 8 in queue order.
		assertEquals(9, downloads().getRequestCount());
		File tessdata = new File(workspace, "ocr_langs/eng/tessdata");
		for (long id = 0; id < 9; id++) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
			// Each request's title is the file name, which also ends both the source address and
			// the destination path under ocr_langs/eng/tessdata.
			String name = request.getTitle().toString();
			assertEquals("https://www.vendor.example/tes_langs/eng/" + name, request.getUri().toString());
			assertEquals(Uri.fromFile(new File(tessdata, name)), request.getDestination());
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("notification tray"));
	}

	@Test
	public void declinedLanguagePackQueuesNothingAndNewScanOffersItAgain() {
		startList();
		// Declining queues nothing. reset clears the dialog record, so the dialog found later must
		// come from the New Scan click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowAlertDialog.reset();

		// New Scan without a pack shows the offer again instead of starting the camera, which is
		// why no activity is started.
		clickRow(0);
		finishBackgroundWork();

		assertEquals(0, downloads().getRequestCount());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void autoConvertWithoutLanguagePackFinishesWhenDeclined() throws Exception {
		// An ACTION_SEND intent with an image Uri starts auto-convert. The file need not exist
		// here, because declining the pack ends the run first.
		activity = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(Intent.ACTION_SEND, Uri.fromFile(new File(temp.getRoot(), "a.jpg")))).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Advancing the looper by half a second lets delayed posts run before the finish is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	/** Starts New Scan with a crop app installed for the capture file, and gives the camera request. */
	private Intent scanWithCropApp() throws Exception {
		installLanguagePack();
		startList();
		clickRow(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "com.example.crop";
		cropApp.activityInfo.name = "com.example.crop.Crop";
		Intent cropRequest = new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(cameraOutput(camera)), "image/*");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(cropRequest, cropApp);
		return camera;
	}

	@Test
	public void cameraImageGoesToTheCropAppWhenOneIsInstalledThenOnWhenItIsCancelled() throws Exception {
		Intent camera = scanWithCropApp();
		File image = cameraOutput(camera);

		// When a crop app resolves, a successful camera result goes to crop first, and the
		// converting overlay stays hidden meanwhile.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The crop is told to write back over the capture file.
		assertEquals(Uri.fromFile(image), crop.getParcelableExtra("output"));
		View overlay = activity.findViewById(R.id.rl_converting_layout);
		assertEquals(View.GONE, overlay.getVisibility());

		// A cancelled crop still carries on with the uncropped image, so the overlay appears.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	@Test
	public void cropResultThatNamesTheCaptureFileKeepsTheImage() throws Exception {
		Intent camera = scanWithCropApp();
		// The image is drawn before the camera result because the app reads the file once the
		// result arrives.
		drawImage(cameraOutput(camera), "HELLO WORLD");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;

		// The crop app wrote over the capture file and hands back that file's media Uri.
		Uri image = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Handing back the capture file's own media Uri still ends in a text file named from its
		// words.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(image));
		finishBackgroundWork();

		assertTrue(new File(workspace, "hello world.txt").exists());
	}

	@Test
	public void newScanRecognisesTheCameraImageIntoATextFile() throws Exception {
		installLanguagePack();
		startList();
		clickRow(0);

		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File image = cameraOutput(camera);
		assertEquals(new File(workspace, "Raw Scans"), image.getParentFile());
		// The capture lands in Raw Scans under IMG_ followed by an 8-digit group and a 6-digit
		// group.
		assertTrue(image.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

		drawImage(image, "HELLO WORLD");
		// The image is read from the capture file, so the result intent can be empty.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		View overlay = activity.findViewById(R.id.rl_converting_layout);
		// The overlay shows while recognition runs and hides once the result is posted back.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		finishBackgroundWork();

		assertEquals(View.GONE, overlay.getVisibility());
		File text = new File(workspace, "hello world.txt");
		assertTrue(new String(Files.readAllBytes(text.toPath())).contains("HELLO WORLD"));
		// The list is rebuilt after the text file is written.
		assertTrue(rowNames().contains("hello world.txt"));
	}

	@Test
	public void autoConvertReturnsTheTextOfTheGivenImage() throws Exception {
		installLanguagePack();
		File image = new File(temp.getRoot(), "shared.jpg");
		// The image lies outside the workspace, as an image shared from another app would.
		drawImage(image, "OPEN SESAME");

		activity = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(Intent.ACTION_SEND, Uri.fromFile(image))).setup().get();
		finishBackgroundWork();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getStringExtra("converted_text").contains("OPEN SESAME"));

		// The second run sends a content Uri, so the image has to be read through the content
		// resolver rather than from a file path.
		Uri shared = Uri.parse("content://com.example.gallery/images/42");
		shadowOf(activity.getContentResolver()).registerInputStream(shared, new FileInputStream(image));
		activity = Robolectric.buildActivity(ProjectListActivity.class, new Intent(Intent.ACTION_SEND, shared)).setup().get();
		finishBackgroundWork();
		assertTrue(shadowOf(activity).getResultIntent().getStringExtra("converted_text").contains("OPEN SESAME"));
	}
}
