package com.bravimex.ocr.pro;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds what outlives a recreated fragment: the rows of the list and the image of the scan
 * under way.
 */
public class PDFApplication extends Application {
	public List<Project> projectList = new ArrayList<Project>();
	public File captureFile;
	private final AnalyticsHelper analyticsHelper = new AnalyticsHelper();

	public AnalyticsHelper getAnalyticsHelper() {
		return analyticsHelper;
	}
}
