/*
 * A plain value holder for one row of the workspace list: the list code fills it through setters,
 * and ProjectAdapter and the activity read it back.
 */
package com.bravimex.ocr.pro;

import android.net.Uri;

/**
 * A row of the workspace list: a folder, a single file, or the "New Scan" row (id -1).
 */
public class Project {
	/**
	 * The value -1 marks the New Scan row. ProjectAdapter checks it so that this row shows no
	 * entry count.
	 */
	private int id;
	private String projectName;
	private String projectLocation;
	private boolean singleScan;
	private Uri uri;
	private int pageCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setProjectLocation(String projectLocation) {
		this.projectLocation = projectLocation;
	}

	public boolean isSingleScan() {
		return singleScan;
	}

	public void setSingleScan(boolean singleScan) {
		this.singleScan = singleScan;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
