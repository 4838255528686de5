/*
 * Robolectric tests for how the workspace list is built: which rows appear and in what order, the
 * folder entry count, rebuilding on resume, creating a missing workspace, and the single-choice
 * toggle.
 */
package com.bravimex.ocr.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Arrays;

public class ProjectListTest extends WorkspaceTestBase {

	@Test
	public void listsNewScanThenFoldersThenFilesAndRebuildsOnResume() throws Exception {
		file("Receipts/a.txt", "a");
		file("Receipts/b.txt", "b");
		file("note.txt", "hello");
		// _temp and Raw Scans exist in the workspace but must stay out of the list, along with
		// their files.
		file("_temp/x", "");
		file("Raw Scans/IMG_1.jpg", "");
		installLanguagePack();
		startList();

		// New Scan comes first, then folders, then files. The second row's count comes from
		// Receipts holding two files.
		assertEquals(Arrays.asList("New Scan", "Receipts", "note.txt"), rowNames());
		View folderRow = list(activity).getAdapter().getView(1, null, list(activity));
		assertEquals("2 entries", ((TextView) folderRow.findViewById(android.R.id.text2)).getText().toString());

		file("later.txt", "later");
		// Pausing and resuming the same activity is enough to pick up a file added in between.
		controller.pause().resume();
		assertTrue(rowNames().contains("later.txt"));
	}

	@Test
	public void createsMissingWorkspaceAndListsNoNewScanWithoutCamera() {
		// With no camera, the New Scan row is left out. With no files either, the list is then
		// empty.
		ShadowCamera.clearCameraInfo();
		startList();

		// The base class never creates the workspace folder, so its existence here shows the app
		// made it.
		assertTrue(workspace.isDirectory());
		assertEquals(Arrays.asList(), rowNames());
	}

	@Test
	public void activateOnItemClickSwitchesSingleChoiceMode() {
		startList();
		ProjectListFragment fragment = (ProjectListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.project_list);

		fragment.setActivateOnItemClick(true);
		assertEquals(ListView.CHOICE_MODE_SINGLE, list(activity).getChoiceMode());
		fragment.setActivateOnItemClick(false);
		assertEquals(ListView.CHOICE_MODE_NONE, list(activity).getChoiceMode());
	}
}
