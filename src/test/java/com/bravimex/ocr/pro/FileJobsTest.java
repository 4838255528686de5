/*
 * Robolectric tests for what the list does with existing files: opening a row, editing from the
 * text preview, and the long-press menu's delete, rename, send and export. Each test starts from a
 * workspace holding note.txt and a Receipts folder with one file, so the rows are New Scan,
 * Receipts and note.txt at positions 0 to 2. The helpers copy the list's own path: a long press
 * fills a context menu from the fragment, the activity receives the choice, and the main looper is
 * then drained so that dialogs, toasts and rebuilt rows are in place.
 */
package com.bravimex.ocr.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileJobsTest extends WorkspaceTestBase {
	/**
	 * Kept so that tests can compare paths and Uris against the one text file.
	 */
	private File note;

	@Before
	public void setUpFiles() throws Exception {
		// The text holds < and & so that the preview test can check that both come out escaped.
		note = file("note.txt", "a < b & c");
		file("Receipts/a.txt", "a");
		// Without the model file, the list opens with the download offer dialog, which would
		// become the latest dialog the helpers click.
		installLanguagePack();
	}

	/**
	 * setup() runs the activity through resume, so the WebView content has already been loaded
	 * when this returns.
	 */
	private TextPreview preview(Intent intent) {
		return Robolectric.buildActivity(TextPreview.class, intent).setup().get();
	}

	/**
	 * Builds a typed plain-text view intent that carries the theme colour, which the preview
	 * passes on to the editor.
	 */
	private Intent previewOf(File file, String themeColor) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain")
				.putExtra("theme_color", themeColor);
	}

	/** Long-presses a row as the list does: the fragment fills the menu, the activity hands on the choice. */
	private ContextMenuBuilder longPress(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The menu info carries the row position as both position and id, as a long press on the
		// list would.
		activity.getSupportFragmentManager().findFragmentById(R.id.project_list).onCreateContextMenu(menu,
				list(activity), new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	private void choose(ContextMenuBuilder menu, int itemId) {
		// Dispatching as a context-menu feature is how the platform delivers a long-press choice
		// to the activity.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
		// Drained so that whatever the choice posts, such as a dialog or a list rebuild, exists
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickDialogButton(int which) {
		// Acts on the newest dialog, so each call clicks whatever the previous step opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textRowOpensInTextPreviewWithEscapedTextAndFileName() {
		startList();
		// Row 2 is note.txt.
		clickRow(2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// Resolving through the package manager checks that the preview's intent filter accepts a
		// plain-text view intent, not just that the class name is set.
		assertEquals(TextPreview.class.getName(),
				activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		TextPreview preview = preview(view);
		// The preview loads HTML with a base URL, so the test reads the last such load off the
		// WebView shadow.
		String html = shadowOf((WebView) preview.findViewById(R.id.wvMain)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("a &lt; b &amp; c"));
		assertEquals("note.txt", preview.getActionBar().getSubtitle());
	}

	@Test
	public void otherRowOpensThroughTheActivityWithItsPath() {
		startList();
		// Row 1 is the Receipts folder. ProjectListActivity opens it in TextPreview with the path
		// as an extra, not as a typed view intent.
		clickRow(1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextPreview.class.getName(), open.getComponent().getClassName());
		assertEquals(new File(workspace, "Receipts").getPath(), open.getStringExtra("file_path"));
	}

	@Test
	public void editOpensTheFileManagerEditorInTheRunningColour() {
		// The file manager's package now counts as installed, so the edit button goes straight to
		// its editor.
		installFileManager();
		TextPreview preview = preview(previewOf(note, "#00AA00"));
		preview.findViewById(R.id.btnEdit).performClick();
		Intent edit = shadowOf(preview).getNextStartedActivity();
		assertEquals("com.bravimex.apps.filebrowser.TextEditor", edit.getComponent().getClassName());
		assertEquals(note.getPath(), edit.getStringExtra("file_path"));
		assertEquals("#00AA00", edit.getStringExtra("theme_color"));

		// With "green", the editor receives the app's theme_color string resource instead of the
		// given value.
		preview = preview(previewOf(note, "green"));
		preview.findViewById(R.id.btnEdit).performClick();
		assertEquals(preview.getString(R.string.theme_color),
				shadowOf(preview).getNextStartedActivity().getStringExtra("theme_color"));
	}

	@Test
	public void editWithoutFileManagerOffersTheStoreOrAnotherEditor() throws Exception {
		// No file manager is installed here, so the edit button opens a dialog: positive leads to
		// the store, negative to any other editor.
		TextPreview preview = preview(previewOf(note, "#00AA00"));
		preview.findViewById(R.id.btnEdit).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.bravimex.apps.filebrowser"),
				shadowOf(preview).getNextStartedActivity().getData());

		preview.findViewById(R.id.btnEdit).performClick();
		// The platform's rule on file Uris for the app's target SDK, as set when the app starts.
		StrictMode.class.getMethod("initVmDefaults", ApplicationInfo.class).invoke(null, preview.getApplicationInfo());
		// The policy is reset to lax in finally, so what initVmDefaults set cannot carry into
		// later tests even if the click throws.
		try {
			clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		} finally {
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
		Intent edit = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(Uri.fromFile(note), edit.getData());
		assertEquals("text/plain", edit.getType());

		// With checkActivities(true), starting an intent that nothing resolves fails, so the edit
		// finds no editor and the app must show its toast.
		shadowOf(preview.getApplication()).checkActivities(true);
		preview.findViewById(R.id.btnEdit).performClick();
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Unable to open an editor!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesAFolderWithItsContentsAndOnlyTextFilesOfferSendAndExport() {
		startList();
		// The New Scan row gets an empty menu.
		assertEquals(0, longPress(0).size());
		MenuItem send = longPress(1).findItem(R.id.context_send);
		// Folders hide Send, and only text files show Send and Export.
		assertFalse(send.isVisible());
		assertTrue(longPress(2).findItem(R.id.context_export).isVisible());

		// Deleting the folder removes it together with its file, and the rebuilt list drops the
		// row.
		choose(longPress(1), R.id.context_delete);
		assertFalse(new File(workspace, "Receipts").exists());
		assertEquals(Arrays.asList("New Scan", "note.txt"), rowNames());
	}

	@Test
	public void renameKeepsTheExtensionAndRebuildsTheList() {
		startList();
		// Renaming note.txt to "groceries" keeps .txt. The rebuilt list still puts folders before
		// files.
		choose(longPress(2), R.id.context_rename);
		// The rename dialog's custom view is the EditText itself.
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		name.setText("groceries");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		assertTrue(new File(workspace, "groceries.txt").exists());
		assertEquals(Arrays.asList("New Scan", "Receipts", "groceries.txt"), rowNames());
	}

	@Test
	public void sendOffersAChooserWithTheFile() {
		startList();
		// The file goes out as a stream Uri inside a chooser, not as inline text.
		choose(longPress(2), R.id.context_send);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(note), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void exportCopiesTheFileWhereTheSaveAsDialogSays() throws Exception {
		installFileManager();
		startList();
		choose(longPress(2), R.id.context_export);
		// Export starts the file manager's save-as screen for a result. The result's data Uri
		// names the place to copy to.
		Intent saveAs = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.bravimex.apps.filebrowser.SaveAsDialog", saveAs.getComponent().getClassName());

		File target = new File(temp.getRoot(), "exported.txt");
		shadowOf(activity).receiveResult(saveAs, Activity.RESULT_OK,
				new Intent("com.bravimex.apps.filebrowser.SAVE_AS_RESULT", Uri.fromFile(target)));
		assertEquals("a < b & c", new String(Files.readAllBytes(target.toPath())));
		assertEquals("File saved to: " + target.getPath(), ShadowToast.getTextOfLatestToast());

		// Exporting onto note.txt itself is checked to leave its text whole, so copying a file
		// onto itself must not empty it before reading.
		choose(longPress(2), R.id.context_export);
		saveAs = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(saveAs, Activity.RESULT_OK,
				new Intent("com.bravimex.apps.filebrowser.SAVE_AS_RESULT", Uri.fromFile(note)));
		assertEquals("a < b & c", new String(Files.readAllBytes(note.toPath())));
	}

	@Test
	public void exportWithoutFileManagerOffersTheStore() {
		// Without the file manager, export offers the store instead of starting save-as.
		startList();
		choose(longPress(2), R.id.context_export);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.bravimex.apps.filebrowser"),
				shadowOf(activity).getNextStartedActivity().getData());
	}
}
