/*
 * Shared Robolectric fixture. Each test gets a fresh temporary folder whose workspace subfolder
 * the app is pointed at through shared preferences, one camera, a paused executor for AsyncTasks,
 * and a media store that maps scanned paths to content Uris. Tests write files with file(),
 * install the model or file manager as needed, then call startList() and drive the list through
 * clickRow(), rowNames() and finishBackgroundWork(). The workspace folder is not created up front,
 * so tests can check that the app creates it.
 */
package com.bravimex.ocr.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** A workspace in a temporary folder, a camera, and the list activity started on them. */
@RunWith(RobolectricTestRunner.class)
public abstract class WorkspaceTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Not created in setup. file() and the install helpers create it on first use.
	 */
	protected File workspace;
	protected ActivityController<ProjectListActivity> controller;
	protected ProjectListActivity activity;
	/**
	 * AsyncTasks queue here instead of running, so nothing in the background happens until
	 * finishBackgroundWork.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUpWorkspace() {
		workspace = new File(temp.getRoot(), "workspace");
		// commit writes the path synchronously before any activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit()
				.putString("workspace_uri", workspace.getPath()).commit();
		// Camera 0 gives the device a camera, which the list needs before it offers New Scan.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Registered under the media store authority, so the app's scan calls and queries reach
		// this provider.
		Robolectric.setupContentProvider(MediaStoreOfFiles.class, MediaStore.AUTHORITY);
	}

	/** The device's media store as the app meets it: a scanned file gets a content Uri that gives its path back. */
	public static class MediaStoreOfFiles extends ContentProvider {
		/**
		 * A path's index in this list is the id in its content Uri, so the first scanned path gets
		 * id 0.
		 */
		private final List<String> paths = new ArrayList<String>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			paths.add(path);
			Bundle scanned = new Bundle();
			// size() - 1 is the new path's index: for example, the second path scanned gives size
			// 2 and a Uri ending in /1.
			scanned.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() - 1));
			return scanned;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(columns);
			// Returns one row holding the stored path as its only value, so the caller must ask
			// for exactly one column. An id that was never handed out throws.
			row.addRow(new Object[] { paths.get((int) ContentUris.parseId(uri)) });
			return row;
		}

		/**
		 * The rest of the provider does nothing: inserts return null, and deletes and updates
		 * change no rows.
		 */
		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return "image/jpeg"; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The file that the camera app writes: the one behind the intent's output Uri. */
	protected File cameraOutput(Intent camera) {
		// Maps the camera intent's output Uri back to its path through the provider above.
		Cursor row = activity.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		return new File(row.getString(0));
	}

	protected File file(String relativePath, String text) throws Exception {
		File file = new File(workspace, relativePath);
		// Creating the parents also creates the workspace itself on first use.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** Plays the downloaded language pack with the machine's English model. */
	protected void installLanguagePack() throws Exception {
		// Each version folder under the host's Tesseract data is checked for an English model,
		// which is copied to where the app keeps the downloaded pack.
		for (File version : new File("/usr/share/tesseract-ocr").listFiles()) {
			File model = new File(version, "tessdata/eng.traineddata");
			if (model.exists()) {
				File target = new File(workspace, "ocr_langs/eng/tessdata/eng.traineddata");
				target.getParentFile().mkdirs();
				Files.copy(model.toPath(), target.toPath());
			}
		}
	}

	protected void installFileManager() {
		PackageInfo info = new PackageInfo();
		// A package name is enough: appInstalledOrNot only asks the package manager for the
		// package info.
		info.packageName = "com.bravimex.apps.filebrowser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	protected void drawImage(File target, String words) throws Exception {
		// A 900 by 300 canvas is filled with the default white, then given 80-point bold black
		// text on baseline 190, so the recogniser gets large, plain words.
		BufferedImage image = new BufferedImage(900, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.fillRect(0, 0, 900, 300);
		g.setColor(java.awt.Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
		g.drawString(words, 40, 190);
		g.dispose();
		target.getParentFile().mkdirs();
		// Written as JPEG, the same format as the camera's output file.
		ImageIO.write(image, "jpg", target);
	}

	protected ProjectListActivity startList() {
		// setup() runs the activity from create through resume, so the list is built when this
		// returns.
		controller = Robolectric.buildActivity(ProjectListActivity.class).setup();
		return activity = controller.get();
	}

	/** Runs what waits on the main thread, the AsyncTasks that it queues, then what they post. */
	protected void finishBackgroundWork() {
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		// Without this last idle, what the tasks post back, such as hiding the overlay or
		// rebuilding rows, would not yet be visible.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.lvMain);
	}

	protected List<String> rowNames() {
		List<String> names = new ArrayList<String>();
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The cast holds because the list's adapter is ProjectAdapter over Project rows.
			names.add(((Project) list.getAdapter().getItem(i)).getProjectName());
		}
		return names;
	}

	protected void clickRow(int position) {
		ListView list = list(activity);
		// A null view is enough, since the click reaches the list's item listener with only the
		// position and id.
		list.performItemClick(null, position, position);
		// Drained so that the activity started or the dialog shown by the click is recorded before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
