/*
 * Shows a text file read-only inside a WebView and offers a path to edit it. onCreate picks the
 * theme colour and file path from the launching intent, then calls openFile, which reads the whole
 * file, HTML-escapes it and loads it into the WebView. The filePath field set there is later read
 * by launchHelios when the edit button is pressed. That method either hands the file to the
 * filebrowser package's TextEditor or, if that package is missing, shows a dialog offering a store
 * download or a generic editor. The dialog's outcomes are reported through the AnalyticsHelper.
 */
package com.bravimex.ocr.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ThemeSetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextPreview extends Activity {
	private String filePath;
	private WebView wvMain;
	private String runningThemeColor;
	private Button btnEdit;
	private PDFApplication application;
	private AnalyticsHelper ah;
	/**
	 * Store link opened by the dialog's positive button; onCreate replaces it with a
	 * store-specific URI when the platform string resource is "2", "3" or "7".
	 */
	private String heliosLocation = "http://market.vendor.example/helios-file-manager.html";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		application = (PDFApplication) getApplication();
		ah = application.getAnalyticsHelper();
		if (getString(R.string.current_platform).contentEquals("2")) {
			heliosLocation = "market://details?id=com.bravimex.apps.filebrowser";
		}
		if (getString(R.string.current_platform).contentEquals("3")) {
			heliosLocation = "amzn://apps/android?p=com.bravimex.apps.filebrowser";
		}
		if (getString(R.string.current_platform).contentEquals("7")) {
			heliosLocation = "sam://details?id=com.bravimex.apps.filebrowser";
		}
		
		// The screen is reported before super.onCreate runs, so tracking happens even if the rest
		// of setup fails.
		ah.trackScreen(this.getClass().getSimpleName(), true);
		
		super.onCreate(savedInstanceState);

		
		runningThemeColor = getString(R.string.theme_color);

		String filePathStr = null;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A theme_color extra replaces the resource default only when it contains "#".
			if (extras.containsKey("theme_color")
					&& extras.getString("theme_color").contains("#")) {
				runningThemeColor = extras.getString("theme_color");
			}

			if (extras != null && extras.containsKey("file_path")) {
				filePathStr = extras.getString("file_path");
			}
		}
		// The file_path extra wins; the intent's data URI path is only a fallback, so a launch
		// with neither leaves the WebView empty and filePath null.
		if (filePathStr == null) {
			Uri incomingUri = getIntent().getData();
			if (incomingUri != null) {

				filePathStr = incomingUri.getPath();
			}
		}
		ThemeSetter.setTheme(this, runningThemeColor);
		setContentView(R.layout.textviewer);
		ThemeSetter.setActionBar(this,runningThemeColor);
		
		wvMain = (WebView) findViewById(R.id.wvMain);
		if (filePathStr != null) {
			openFile(filePathStr);
		}

		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchHelios();
			}
		});

	}
	@SuppressLint("NewApi")
	private void openFile(String filePathStr) {
		// Stored before reading, so a file that fails to load can still be passed to an editor
		// later.
		filePath = filePathStr;
		if (filePath != null) {

			File f = new File(filePath);
			String noteText;
			try {
				noteText = getStringFromFile(f);

				// Escaping makes markup characters in the file show as literal text, and pre keeps
				// line breaks and spacing.
				String html = "<html><body><pre>" + TextUtils.htmlEncode(noteText) + "</pre></body></html>";

				wvMain.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The subtitle is the text after the last slash, e.g. "/sdcard/notes/a.txt"
					// gives "a.txt". It is skipped when the path has no slash or ends in one,
					// which would leave an empty name.
					if(filePath.contains("/")&&!filePath.endsWith("/")){
						
						getActionBar().setSubtitle(filePath.substring(filePath.lastIndexOf("/")+1));

					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Unable to open file!", Toast.LENGTH_LONG).show();
			}

		}
	}

	// convert a file to a String
	private static String getStringFromFile(File f) throws Exception {
		FileInputStream fin = new FileInputStream(f);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}

	// convert the InputStream to a String
	private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine drops line terminators and each line gets "\n" back, so CRLF files come out
		// with LF endings and every non-empty result ends in "\n". An empty file yields "". Bytes
		// are decoded with the platform default charset.
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	private void launchHelios() {

		// When the package is installed, the path and theme colour go to it as the same extras
		// this activity reads, so the editor opens the same file in the same colours.
		if (ProjectListActivity.appInstalledOrNot(this, "com.bravimex.apps.filebrowser")) {
			Intent editHeliosIntent = new Intent();

			editHeliosIntent.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.TextEditor"));
			Bundle b = new Bundle();
			b.putString("file_path", filePath);

			b.putString("theme_color", runningThemeColor);
			editHeliosIntent.putExtras(b);
			startActivity(editHeliosIntent);
		} else {
			ah.trackEvent("Helios Nag","Download",  "Presented", false);

			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle("Helios File Manager");

			ad.setCancelable(true);
			// The three dialog outcomes are tracked as Accepted, Rejected and, on back-press
			// cancel, Rejected again.
			ad.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(heliosLocation));
					startActivity(i);
					ah.trackEvent("Helios Nag","Download",  "Accepted", false);

				}
			});
			ad.setNegativeButton("Not now.", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ah.trackEvent("Helios Nag","Download",  "Rejected", false);
					// Opened with neither a file path nor data, there is no file to edit.
					if (filePath == null) {
						return;
					}
					Intent intent = new Intent();

					intent.setAction(android.content.Intent.ACTION_EDIT);
					File file = new File(filePath);

					// Fallback edit request as a file URI typed text/plain. With no app able to
					// handle it, a toast is shown instead of a crash.
					intent.setDataAndType(Uri.fromFile(file), "text/plain");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(TextPreview.this, "Unable to open an editor!", Toast.LENGTH_LONG).show();
					}

				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					ah.trackEvent("Helios Nag","Download",  "Rejected", false);

				}
			});
			ad.setMessage("There is an awesome and powerful text editor included in the free Helios File manager app.  Would you like to download it now to add seamless text editing capabilities to OCR Pro?");

			AlertDialog nagDialog = ad.create();
			nagDialog.show();

		}

	}

}
