package com.bravimex.ocr.pro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: shows the workspace list of {@link ProjectListFragment} and opens the rows that
 * the fragment hands on.
 */
public class ProjectListActivity extends FragmentActivity implements ProjectListFragment.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_list);
	}

	@Override
	public void onItemSelected(int id) {
		Project project = ((PDFApplication) getApplication()).projectList.get(id);
		Intent previewIntent = new Intent(this, TextPreview.class);
		previewIntent.putExtra("file_path", project.getUri().getPath());
		startActivity(previewIntent);
	}

	/**
	 * Check if a package is installed
	 */
	public static boolean appInstalledOrNot(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
