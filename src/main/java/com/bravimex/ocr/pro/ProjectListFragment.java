/*
 * Lists the workspace folder's project folders and text files, and drives a pipeline that turns a
 * camera capture into a text file: capture, then an optional crop, then an optional edit, then
 * Tesseract recognition writing a .txt into the workspace. The application's captureFile carries
 * the image path from the camera request through each onActivityResult step, and is cleared once
 * conversion finishes. When the host activity is started with a data Uri, the fragment runs in
 * auto-convert mode: it converts that image on resume, returns the text as the activity result and
 * finishes, never building the list. Capture and conversion both require the English traineddata
 * file in this workspace or in the fallback workspace, and otherwise offer a download through the
 * system DownloadManager. Long-pressing a row offers delete, rename, send and an export that goes
 * through an external file browser's save-as dialog.
 */
package com.bravimex.ocr.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravimex.apps.library.AnalyticsHelper;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment listing the projects and text files in the workspace. List items
 * can be given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ProjectListFragment extends Fragment {

	/**
	 * Analytics helper taken from the application in onCreate; every tracked event in this
	 * fragment goes through it, so it must be set before any dialog or menu handler runs.
	 */
	private AnalyticsHelper ah;

	/**
	 * Our helios file manager location.  Can be altered to goto amazon or samsung 
	 * app store, as necessary.
	 */
	private String heliosLocation = "http://market.vendor.example/helios-file-manager.html";
	
	/**
	 * App storage location
	 */
	private String workspaceUri;

	/**
	 * Number of device cameras, read once in onCreate; when it is zero the "New Scan" row is left
	 * out of the list.
	 */
	private int cameraCount;
	/**
	 * Row that was long-pressed, set in onCreateContextMenu and read by onContextItemSelected,
	 * which does nothing while it is null.
	 */
	private Project selectedComponent;
	/**
	 * Application object; its captureFile field carries the image path between the camera, crop
	 * and edit results and is reset to null when a conversion finishes.
	 */
	private PDFApplication application;
	/**
	 * Image handed in by the launching intent; converted on the first resume and then set to null
	 * so it is not converted again.
	 */
	private Uri autoconvertUri;
	/**
	 * Source of a pending export, set before the save-as dialog starts and copied by completeSave
	 * when that dialog's result arrives.
	 */
	private File exportingFile;
	/**
	 * Kept in a field because the rename dialog's OK handler runs after renameComponent has
	 * returned.
	 */
	private File renameFile;
	/**
	 * Text after the last dot of the original name, or empty when the name has no dot; reattached
	 * on rename when the new name lacks it.
	 */
	private String renameExtension;
	/**
	 * Assigned in onViewCreated; onResume, the context menu and the list rebuild all assume it is
	 * already set.
	 */
	private ListView lvMain;
	/**
	 * True when the activity was started with a data Uri; in that mode the list is never built,
	 * and the activity finishes after conversion or after the language-pack dialog closes.
	 */
	private boolean doAutoConvert = false;
	/**
	 * The request codes tell apart the results handled in onActivityResult; each only has to
	 * differ from the others.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int EDIT_IMAGE_REQUEST = 6969;
	private static final int CROP_IMAGE_REQUEST = 8675;
	static final int REQUEST_FILEBROWSER_SAVE_AS = 411;
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		// No-op, so list taps while detached go nowhere instead of failing.
		@Override
		public void onItemSelected(int id) {
		}
	};

	public ProjectListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application and analytics helper are fetched ahead of super.onCreate, so the
		// download offer below can already track events.
		application = (PDFApplication) getActivity().getApplication();
		ah = application.getAnalyticsHelper();

		super.onCreate(savedInstanceState);
		cameraCount = Camera.getNumberOfCameras();
		SharedPreferences pref = getActivity().getSharedPreferences("default", Context.MODE_PRIVATE);
	    // When the preference is unset the workspace is an "OCR Pro" folder on external storage;
	    // the fallback paths used throughout replace that folder name.
	    workspaceUri = pref.getString("workspace_uri", Environment.getExternalStorageDirectory()+File.separator+"OCR Pro");
	    // The platform resource string selects which store link the file manager offer opens; any
	    // other value keeps the default, and the three checks compare against different values so
	    // at most one applies.
	    if (getActivity().getString(R.string.current_platform).contentEquals("2")){
			heliosLocation = "market://details?id=com.bravimex.apps.filebrowser";		
		}
		if (getActivity().getString(R.string.current_platform).contentEquals("3")){
			heliosLocation = "amzn://apps/android?p=com.bravimex.apps.filebrowser";		
		}
		if (getActivity().getString(R.string.current_platform).contentEquals("7")){
			heliosLocation = "sam://details?id=com.bravimex.apps.filebrowser";		
		}
		
		// A launch intent carrying a data Uri switches the fragment into auto-convert mode;
		// generateProjectList then converts that Uri instead of listing files.
		Intent launchIntent = getActivity().getIntent();
		if(launchIntent!=null && launchIntent.getData()!=null){
			doAutoConvert = true;
			autoconvertUri = launchIntent.getData();
		}
		
		// do we have OCR language files?
		File dataFile = new File(this.workspaceUri + File.separator + "ocr_langs" + File.separator + "eng" + File.separator + "tessdata" + File.separator + "eng" + ".traineddata");
		// The own workspace is checked first, then the same path with its folder name replaced.
		// The download is offered only when neither holds eng.traineddata. The replace changes
		// nothing unless the workspace path contains that folder name. In auto-convert mode the
		// conversion offers it on resume instead.
		if(!dataFile.exists()){
			// Fall back to the language files of the PDF Document Scanner workspace.
			File dataFileB = new File(this.workspaceUri.replace("OCR Pro", "PDF Document Scanner") + File.separator + "ocr_langs" + File.separator + "eng" + File.separator + "tessdata" + File.separator + "eng" + ".traineddata");
			// The offer is shown from onCreate, where getActivity already returns the host used to
			// build the dialog.
			if(!dataFileB.exists() && !doAutoConvert){
				downloadLanguagePack();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_project_detail,
				container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}

		// This lookup has to happen before onResume, which clears the divider and fills the list.
		lvMain = (ListView) view.findViewById(R.id.lvMain);
		lvMain.setOnItemClickListener(itemClicked);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onResume() {
		super.onResume();

		/**
		 * This removes the borders from the listview
		 */
		lvMain.setDivider(null);
		// The list is rebuilt on every resume, so files created, renamed or removed elsewhere show
		// up; in auto-convert mode this call runs the pending conversion instead.
		generateProjectList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real position is saved; with INVALID_POSITION the bundle gets no key and
		// onViewCreated restores nothing.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		lvMain.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row that was active, any other value checks the given row; in
	 * both cases the value is stored for onSaveInstanceState.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			lvMain.setItemChecked(mActivatedPosition, false);
		} else {
			lvMain.setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
	
	/**
	 * Row id -1 is the "New Scan" row and starts a camera capture, a single-file row whose name
	 * ends in ".txt" opens in a text viewer, and every other row is reported to the host activity
	 * by its position.
	 */
	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() 
	{
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) 
		{
			PDFApplication theApp = (PDFApplication) getActivity().getApplication();
			// The position indexes the application's projectList, which must be the list the
			// adapter shows; generateProjectList sets both together.
			Project selectedProject = theApp.projectList.get(position);
			
			// Before any capture the English traineddata must exist in the own workspace or in the
			// fallback one; otherwise the download offer is shown and no camera starts.
			if(selectedProject.getId()==-1){
				File checkEngDef = new File(workspaceUri + File.separator + "ocr_langs" + File.separator + "eng" + File.separator + "tessdata" + File.separator + "eng" + ".traineddata");
				if(!checkEngDef.exists()){
					File checkEngDef2 = new File(workspaceUri.replace("OCR Pro", "PDF Document Scanner")+File.separator + "ocr_langs" + File.separator + "eng" + File.separator + "tessdata" + File.separator + "eng" + ".traineddata");
					if(!checkEngDef2.exists()){
						downloadLanguagePack();
						return;
					}
				}
				
				// Captures go into "Raw Scans" under the workspace, a folder the list never shows.
				File scansFolder = new File(workspaceUri+File.separator + "Raw Scans");
			    if (!scansFolder.exists()){
			        if (!scansFolder.mkdirs()){
			            Log.d(getString(R.string.app_name), "failed to create directory");
			            return;
			        }
			    }
			    
			    // Create a media file name
			    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		        // captureFile is set before the camera starts, because the camera writes there
		        // through EXTRA_OUTPUT and every later step in onActivityResult reads this path
		        // back.
		        application.captureFile = new File(scansFolder.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
				
		        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uriSavedImage=Uri.fromFile(application.captureFile);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage); 
		        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
			}else{
				// Only the last four characters are tested, so "notes.txt" opens as text, while a
				// folder, any other file or a name of four characters or fewer goes to the host
				// callback.
				if(selectedProject.isSingleScan() && selectedProject.getProjectName().length()>4 && selectedProject.getProjectName().substring(selectedProject.getProjectName().length()-4).contentEquals(".txt")){
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(selectedProject.getUri(), "text/plain");
					startActivity(intent);
				}else{
					// While detached, mCallbacks is the dummy and the tap has no effect.
					mCallbacks.onItemSelected(position);
				}
			}
		}
	};
	
	/**
	 * Generates an array of PDF project objects for display within this ListView
	 */
	private void generateProjectList() 
	{
		// In auto-convert mode the list and adapter are left untouched; only the handed-in image
		// is processed.
		if(this.doAutoConvert){
			// The handed-in image is converted once, not again on a later resume.
			if(autoconvertUri != null){
				convertToText(autoconvertUri);
				autoconvertUri = null;
			}
		}else{
			PDFApplication theApp = (PDFApplication) getActivity().getApplication();
			// Each call replaces the application's list with a new one, so positions from an
			// earlier list do not carry over.
			theApp.projectList = new ArrayList<Project>();
			Project tempProj = new Project();
			
			if(cameraCount > 0){
				// New Scan
				tempProj = new Project();
				tempProj.setProjectName("New Scan");
				tempProj.setId(-1);
				theApp.projectList.add(tempProj);
			}
	
			// j numbers only the rows that are added, starting at 0; skipped folders use no
			// number, and only "New Scan" has -1.
			int j = 0;
			// Folders are inserted after the "New Scan" row, ahead of the files.
			int dirCount = theApp.projectList.size();
			// A missing workspace is created here, so a first run shows an empty list instead of
			// failing.
			File workspaceFolder = new File(this.workspaceUri);
			if (!workspaceFolder.exists()) {
				workspaceFolder.mkdirs();
			}
	
			// listFiles returns null when the folder cannot be read; then no adapter is set and no
			// context menu is registered.
			if (workspaceFolder.listFiles() != null) {
				for (File src : workspaceFolder.listFiles()) {
					tempProj = new Project();
					tempProj.setId(j);
					String fileName = src.getName();
					tempProj.setProjectName(fileName);
					tempProj.setProjectLocation(src.getPath());
	
					// is directory?
					if (src.isDirectory()) {
						// The folders "_temp", "ocr_langs" and "Raw Scans" are never listed;
						// ocr_langs holds the language data and Raw Scans the captures.
						if (!src.getName().contentEquals("_temp") && !src.getName().contentEquals("ocr_langs")&& !src.getName().contentEquals("Raw Scans")) {
							tempProj.setSingleScan(false);
							tempProj.setUri(Uri.fromFile(src));
							// The page count is the number of entries directly inside the folder,
							// files and subfolders alike.
							int pageCount = src.listFiles().length;
							tempProj.setPageCount(pageCount);
							// project folders are listed ahead of single files
							theApp.projectList.add(dirCount, tempProj);
							// Example: with a camera, dirCount starts at 1, so folders A and B go
							// to indexes 1 and 2 while files are appended, giving New Scan, A, B,
							// then the files, each group in listFiles order.
							dirCount++;
							j++;
						}
					} else {
						// it's a file, so we add it as a single scan
						tempProj.setSingleScan(true);
						tempProj.setUri(Uri.fromFile(src));
						theApp.projectList.add(tempProj);
						j++;
					}
				}
	
				ProjectAdapter projAdapt = new ProjectAdapter(getActivity(), theApp.projectList);
				lvMain.setAdapter(projAdapt);
				// Registered on each rebuild; the long-press menu itself is built by
				// onCreateContextMenu.
				this.registerForContextMenu(lvMain);
			}
		}
	}

	/**
	 * Delete the specified folder from the file system. Will work recursively with subfolders.
	 * @param target
	 */
	private void recursiveDelete(File target) {
        // Depth first: children are removed before their folder, since File.delete fails on a
        // non-empty directory; return values are ignored, so a child that cannot be deleted leaves
        // its folder in place.
        if (target.exists()){
        	if(target.isDirectory()){
            	if(target.listFiles().length>0){
            		for (File subDir : target.listFiles()) {
            			recursiveDelete(subDir);
                    }
            	}
            }
            target.delete();
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ProjectAdapter theAdapter = (ProjectAdapter) lvMain.getAdapter();

		// The long-pressed row is read from the adapter by position and kept for
		// onContextItemSelected.
		this.selectedComponent = theAdapter.getItem(info.position);

		menu.setHeaderTitle(this.selectedComponent.getProjectName());

		// We don't want to allow context menu actions on the Create New PDF
		// Project and we dont want delete option to be available for the "Raw
		// Scans" folder
		if (this.selectedComponent.getProjectName().contentEquals(
				"New PDF Project")
				|| this.selectedComponent.getProjectName().contentEquals(
						"New Scan")
				|| this.selectedComponent.getProjectName().contentEquals(
						"Raw Scans")) {
		} else {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.default_context, menu);
			
			// Send and export are hidden for any name not containing ".txt", so folders keep only
			// delete and rename; the OCR item is hidden on every row.
			if(!selectedComponent.getProjectName().contains(".txt")){
				MenuItem sendFile = menu.findItem(R.id.context_send);
				sendFile.setVisible(false);
				MenuItem exportFile = menu.findItem(R.id.context_export);
				exportFile.setVisible(false);
			}

			MenuItem ocrImage = menu.findItem(R.id.context_ocr);
			ocrImage.setVisible(false);
		}
	}

	/**
	 * Handle a context menu item being selected by the user
	 */
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Check for null
		boolean handled = true;
		// With no selected row nothing runs, yet true is returned, which marks the item as
		// handled.
		if (selectedComponent != null) 
		{
			String itemName = item.getTitle().toString();
			ah.trackEvent("Context Menu Option","Selected", itemName, false);
			
			switch (item.getItemId()) 
			{
				case R.id.context_delete:
					// The row's file Uri is turned back into a File; folders are deleted with
					// everything in them, then the list is rebuilt.
					File currentFile = new File(selectedComponent.getUri().getPath());
					recursiveDelete(currentFile);
					generateProjectList();
					break;
				case R.id.context_rename:
					this.renameComponent(new File(selectedComponent.getUri().getPath()));
					break;
				case R.id.context_send:
					this.sendFile(selectedComponent.getUri());
					break;
				case R.id.context_export:
					this.exportFile(selectedComponent.getUri());
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		return handled;
	}

	/**
	 * Lets the user pick an app to send the file with.
	 * @param path
	 */
	private void sendFile(Uri path) 
	{
		// The Uri goes out as EXTRA_STREAM with a text/plain type, and createChooser shows the app
		// picker on each send.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_STREAM, path);
		startActivity(Intent.createChooser(i, "Send File"));
	}
	
	/**
	 * Renames this project and subsequent physical folder
	 */
	public void renameComponent(File component) 
	{
		this.renameFile = component;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Rename");
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint("new file name");
		input.setText(this.renameFile.getName());
		alert.setView(input);
		// Example: "scan.notes.txt" gives "txt", while a folder named "Invoices" gives an empty
		// extension and no suffix is added later.
		if(renameFile.getName().contains(".")){
			this.renameExtension = renameFile.getName().substring(renameFile.getName().lastIndexOf(".")+1, renameFile.getName().length());		
		}else{
			this.renameExtension = "";
		}

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				String newName = input.getText().toString().trim();
				if(renameExtension.length()>0){					
					if(!newName.contains("."+renameExtension)){
						newName += "."+renameExtension;
					}					
				}

				// The new file stays in the same parent folder; renameTo's result is ignored and
				// the list is rebuilt either way.
				renameFile.renameTo(new File(renameFile.getParentFile(), newName));
				generateProjectList();

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		alert.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(this.application.captureFile != null){
			Log.d(getString(R.string.app_name), "Activity result with result code: "+ resultCode + " and captureFile is: "+this.application.captureFile.getPath());	
		}else{
			Log.d(getString(R.string.app_name), "Activity result with result code: "+ resultCode + " but captureFile is null!");	
		}
		
		// On success each request code moves the pipeline one step: camera to crop, crop to
		// editor, editor to text conversion, while a save-as result finishes an export.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch(requestCode){
				case REQUEST_FILEBROWSER_SAVE_AS:
					// Only a result carrying the file browser's save-as action is used; its data
					// Uri names the chosen destination.
					if (data.getAction().contentEquals("com.bravimex.apps.filebrowser.SAVE_AS_RESULT")) {
						Uri saveUri = data.getData();
						File saveToFile = new File(saveUri.getPath());
						this.completeSave(saveToFile);
						ah.trackEvent("Helios Call","Export Text", "Completed", false);
					}
					break;
				case CAMERA_PIC_REQUEST:
					// A camera result with no capture file is ignored and the pipeline stops
					// there.
					if(this.application.captureFile != null){
						ah.trackEvent("Scan","Completed", "System Scan", false);
						// When the result Intent carries an image Uri, that image is copied over
						// captureFile; without one, captureFile is used as the camera wrote it.
						doFileCopyProcedure(data);
						this.doCropIntent();
					}
					break;
				case CROP_IMAGE_REQUEST:
					doFileCopyProcedure(data);
					this.doEditorIntent();
					break;
				case EDIT_IMAGE_REQUEST:
					doFileCopyProcedure(data);
					this.convertToText(Uri.fromFile(this.application.captureFile));
					break;
			}
		}else{
			// On cancel or failure a pending capture still moves on: a skipped crop goes to the
			// editor and a skipped edit goes straight to conversion, while a cancelled camera ends
			// the flow.
			if(this.application.captureFile != null)
			{
				switch(requestCode){
					case CROP_IMAGE_REQUEST:
						this.doEditorIntent();
						break;
					case EDIT_IMAGE_REQUEST:
						this.convertToText(Uri.fromFile(this.application.captureFile));
						break;
				}
			}
		}
		
	}
	
	/**
	 * The crop action is not guaranteed to have a handler, so it is checked first and the editor
	 * step runs instead when none exists; input and output both name captureFile, so the crop
	 * replaces the capture.
	 */
	private void doCropIntent(){		
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(Uri.fromFile(this.application.captureFile), "image/*");
		cropIntent.putExtra("output", Uri.fromFile(this.application.captureFile));
		cropIntent.putExtra("crop", "true");
		if(isIntentAvailable(cropIntent)){
			startActivityForResult(cropIntent, CROP_IMAGE_REQUEST);
		}else{
			doEditorIntent();
		}
	}
	
	/**
	 * The read grant lets the editor open the capture; with no editor installed the capture is
	 * converted as it is, so the pipeline always reaches conversion.
	 */
	private void doEditorIntent(){
		Intent editIntent = new Intent(Intent.ACTION_EDIT);
		editIntent.setDataAndType(Uri.fromFile(this.application.captureFile), "image/*");
        editIntent.putExtra("output", Uri.fromFile(this.application.captureFile)); 
        editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(isIntentAvailable(editIntent)){
        	startActivityForResult(editIntent, EDIT_IMAGE_REQUEST);
        }else{
        	 this.convertToText(Uri.fromFile(this.application.captureFile));
        }
	}
	
	/**
	 * MATCH_DEFAULT_ONLY limits the query to activities that would answer an implicit
	 * startActivity with this intent.
	 */
	private boolean isIntentAvailable(Intent intent) {
	    final PackageManager packageManager = getActivity().getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Check if a package is installed
	 * @param packageName
	 * @return
	 */
	private boolean appInstalledOrNot(String packageName) {
		return ProjectListActivity.appInstalledOrNot(getActivity(), packageName);
	}
	
	private void exportFile(Uri path) 
	{

		// With the file browser installed, its save-as dialog is started directly by component,
		// restricted to txt files; otherwise a dialog offers to open the store link for it.
		if (appInstalledOrNot("com.bravimex.apps.filebrowser")) {
			// Stored before the dialog starts so completeSave can copy it when the result arrives.
			this.exportingFile = new File(path.getPath());
			Intent saveAsIntent = new Intent();
			saveAsIntent.setComponent(new ComponentName(
					"com.bravimex.apps.filebrowser",
					"com.bravimex.apps.filebrowser.SaveAsDialog"));
			Bundle bundle = new Bundle();
			bundle.putString("allowed_types", "txt");
			bundle.putString("theme_color", getString(R.string.theme_color));
			saveAsIntent.putExtras(bundle);

			startActivityForResult(saveAsIntent,REQUEST_FILEBROWSER_SAVE_AS);

		}else{
			
			ah.trackEvent("Helios Nag","Download", "Presented", false);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Helios File Manager");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(heliosLocation));
					getActivity().startActivity(intent);
					ah.trackEvent("Helios Nag","Download", "Accepted", false);
				}
			});

			builder.setNegativeButton("Not now.",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ah.trackEvent("Helios Nag","Download", "Rejected", false);
				}
			});
			
			// Dismissing with back counts as a rejection and tracks the same event as "Not now."
			builder.setOnCancelListener(new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					ah.trackEvent("Helios Nag","Download", "Rejected", false);
				}
				
			});

			String message = "To export files to your file system, OCR Pro utilizes the Save As dialog provided by the free Helios File Manager app.  Do you want to download Helios File Manager and add this functionality to your copy of OCR Pro?";
			builder.setMessage(message);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Called when coming back from helios file manager destination chooser.
	 * @param file
	 */
	private void completeSave(File file) {

		// The destination is created when absent and then overwritten by copy; with no pending
		// exportingFile, or on any exception, the same failure toast is shown.
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			if (exportingFile != null) {
				this.copy(exportingFile, file);

				Toast toast = Toast.makeText(getActivity(), "File saved to: "+ file.getPath(), Toast.LENGTH_LONG);
				toast.show();

				return;
			}

			Toast toast = Toast.makeText(getActivity(), "Unable to save file!",Toast.LENGTH_LONG);
			toast.show();

		} catch (Exception e) {
			Toast toast = Toast.makeText(getActivity(), "Unable to save file!",Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	
	/**
	 * Get the user to download the english language tesseract language pack.
	 */
	private void downloadLanguagePack() 
	{
		// In auto-convert mode each way out of this dialog finishes the activity after 500 ms,
		// since there is no list to return to.
		ah.trackEvent("OCR","Language Pack", "Language Pack Offered", false);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("OCR Pro");
		builder.setCancelable(true);
		
		builder.setNegativeButton("No thanks", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ah.trackEvent("OCR","Language Pack", "Language Pack Declined", false);
				if(doAutoConvert){
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable(){       
						public void run() {
							getActivity().finish();
				        }    
					}, 500);
				}
			}
		});
		
		builder.setPositiveButton("Download", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        // The download runs through the system DownloadManager from a background task, so
		        // files arrive after this returns and the checks elsewhere pass only once
		        // eng.traineddata has finished.
		        new languageDownloader().execute("eng");
				ah.trackEvent("OCR","Language Pack", "Language Pack Accepted", false);
				Toast.makeText(getActivity(), "Please check notification tray and wait until languages have finished downloading.", Toast.LENGTH_LONG).show();
				if(doAutoConvert){
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable(){       
						public void run() {
							getActivity().finish();
				        }    
					}, 500);
				}
			}
		});
		
		builder.setOnCancelListener(new OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				ah.trackEvent("OCR","Language Pack", "Language Pack Declined", false);
				if(doAutoConvert){
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable(){       
						public void run() {
							getActivity().finish();
				        }    
					}, 500);
				}
				
			}
		});

		String message = "OCR Pro is currently an experimental app that attempts to convert photographed words into a plain .txt file.  It currently only supports english, and requires an additional (free) 40mb download.  Once the bugs are worked out, other languages will be supported in the future.  Do you want to download the english language OCR pack?  Note: we suggest you connect to a WiFi network before downloading the language pack!";
		
		builder.setMessage(message);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@SuppressLint("NewApi")
	private class languageDownloader extends AsyncTask<String,Void,String>{
		private String baseURL = "";
		private String languageCode = "";
		private DownloadManager manager;
		
		@Override
		protected String doInBackground(String... params) 
		{	
			languageCode = params[0];
			// The base URL ends in the language code and a slash, and each queued file name is
			// appended to it.
			baseURL = "https://www.vendor.example/tes_langs/"+languageCode+"/";
			
			// The tessdata folder is created before any request so the destination Uris point into
			// an existing folder.
			File dataDir = new File(workspaceUri+File.separator + "ocr_langs"+File.separator+languageCode+File.separator+"tessdata");
			Log.d("PDF Document Scanner", dataDir.getPath());
			
			// create workspace
			if(!dataDir.exists()){
				dataDir.mkdirs();
			}
			
			//get download service and enqueue file
		    manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		    
		    queueFile("eng.cube.bigrams");
		    queueFile("eng.cube.fold");
		    queueFile("eng.cube.lm");
		    queueFile("eng.cube.nn");
		    queueFile("eng.cube.params");
		    queueFile("eng.cube.size");
		    queueFile("eng.cube.word-freq");
		    queueFile("eng.tesseract_cube.nn");
		    queueFile("eng.traineddata");
		    
			// The result is unused; no onPostExecute is defined.
			return null;
		}
		
		/**
		 * Creates the request to download a language file
		 * @param file
		 */
		private void queueFile(String file){
			File destinationFile = new File(workspaceUri+File.separator + "ocr_langs"+File.separator+languageCode+File.separator+"tessdata"+File.separator+file);
		    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseURL+file));
		    request.setDescription("English language definition file for " + getString(R.string.app_name));
		    request.setTitle(file);
		    // Notification visibility can only be set from Honeycomb on; older versions keep the
		    // default download notification.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		    }
		    request.setDestinationUri(Uri.fromFile(destinationFile));
		    manager.enqueue(request);
		}
	}
	
	/**
	 * Locks the screen orientation for the run, reads the image, runs Tesseract off the main
	 * thread and writes the text to a .txt in the workspace, then returns the text to the caller
	 * in auto-convert mode or refreshes the list.
	 */
	private class ProcessTextConversion extends
	AsyncTask<Uri, Integer, String> {
		
		
		
		@Override
		protected void onPreExecute() {
			lockOrientation();
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Uri... params) {
			
			Uri imgUri = params[0];
			String recognizedText = "";
			// With a null Uri the task returns an empty string and writes no file.
			if(imgUri == null){
				Toast.makeText(getActivity(), "Conversion error!", Toast.LENGTH_LONG).show();
			}else{
				
				// The Tesseract data path is the folder that contains tessdata, not tessdata
				// itself. Like the other checks, the fallback tests the traineddata file.
				File dataPath = new File(workspaceUri+File.separator+"ocr_langs"+File.separator+"eng");
				// Example: with no traineddata under the own workspace, a workspace of ".../OCR
				// Pro" falls back to ".../PDF Document Scanner/ocr_langs/eng".
				if(!new File(dataPath, "tessdata" + File.separator + "eng.traineddata").exists()){
					// Fall back to the language files of the PDF Document Scanner workspace.
					dataPath = new File(workspaceUri.replace("OCR Pro", "PDF Document Scanner") + File.separator + "ocr_langs" + File.separator + "eng");
				}
				
				BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
				sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				// Read through the content resolver, which opens file and content Uris alike.
				Bitmap bitmap = null;
				try {
					// The image is decoded at full size in ARGB_8888 from a stream, so file and
					// content Uris are both read.
					InputStream imgStream = application.getContentResolver().openInputStream(imgUri);
					bitmap = BitmapFactory.decodeStream(imgStream, null, sBitmapOptions);
					imgStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				TessBaseAPI baseApi = new TessBaseAPI();
				// init takes the parent of tessdata and the language code; end releases the native
				// engine after the text is read.
				baseApi.init(dataPath.getPath(), "eng");
				baseApi.setImage(bitmap);
				
				recognizedText = baseApi.getUTF8Text();
				baseApi.end();

				String imageExtention = "";
				String fileName = "";
				
				File imageFile = new File(imgUri.getPath()); 
				
				// The last four characters are swapped for ".txt", so "IMG_x.jpg" becomes
				// "IMG_x.txt". A name of four characters or fewer gets ".txt" added, unless the
				// recognized text supplies a name.
				if(imageFile.getName().length()>4){
					// Example: "IMG_20XX.jpg" has ".jpg" as its last four characters, and replace
					// turns the name into "IMG_20XX.txt".
					imageExtention = imageFile.getName().substring(imageFile.getName().length()-4);
					fileName = imageFile.getName().replace(imageExtention, ".txt");
				}else{
					fileName = imageFile.getName() + ".txt";
				}
				
				// Name the text file after the recognized letters if there are enough of them.
				String rawrec = "";
				// Example: "Invoice #42 Total" keeps letters and spaces as "Invoice  Total",
				// lowercases to "invoice  total", 14 characters, so the file becomes "invoice
				// total.txt".
				rawrec = recognizedText.replaceAll("[^a-zA-Z ]", "");
				rawrec = rawrec.toLowerCase();
				rawrec = rawrec.trim();
				
				if(rawrec.length()>4){
					fileName = rawrec.trim() + ".txt";
					// Above 30 characters the first 29 are kept and trimmed; a result of exactly
					// 30 characters is kept whole.
					if(rawrec.length()>30){
						fileName = rawrec.substring(0,29).trim() + ".txt";
					}
				}
				
				// An existing file with the same name is overwritten, since FileOutputStream
				// truncates it.
				stringToTextFile(recognizedText, fileName);
			}
							
			return recognizedText;
		}
		
		@Override
		protected void onPostExecute(String convertedText)
		{
			unlockOrientation();
			
			ah.trackEvent("OCR","Completed", "Image Converted to Text", false);
			
			// In auto-convert mode the text goes back to the caller as the "converted_text" extra
			// with RESULT_OK, and the activity finishes.
			if(doAutoConvert){
				Log.d("OCR Pro", "Sending Conversion Result");
				Intent data = new Intent();
        	    data.putExtra("converted_text", convertedText);
        	    getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}else{
				// Otherwise the list is rebuilt to show the new .txt, and the overlay made visible
				// by convertToText is hidden.
				generateProjectList();
				RelativeLayout rlConversion = (RelativeLayout) getActivity().findViewById(R.id.rl_converting_layout);
				rlConversion.setVisibility(RelativeLayout.GONE);
			}
			// Cleared so a later activity result does not run the pipeline again on this capture.
			application.captureFile = null;
		}
	}	
	
	/**
	 * Turns the current configuration and display rotation into a fixed orientation: landscape
	 * with ROTATION_270 gives reverse landscape, portrait with ROTATION_180 gives reverse
	 * portrait, and an undefined configuration falls back to landscape.
	 */
	private void lockOrientation()
	{
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int rotation = display.getRotation();
		int orientation;
		int tempOrientation = getActivity().getResources().getConfiguration().orientation;


		switch (tempOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
				{
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				else
				{
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 )
				{
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				else
				{
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
		}
		getActivity().setRequestedOrientation(orientation);
	}
	
	private void unlockOrientation()
	{
		// UNSPECIFIED hands orientation back to the system once conversion ends.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * The name is resolved against the workspace root, so the text file sits beside the project
	 * folders and shows up as a single-file row; getBytes uses the platform default charset.
	 */
	private void stringToTextFile(String fileContents, String fileName) {
		try {
			File savePath = new File(this.workspaceUri + File.separator+ fileName);
			FileOutputStream stream = new FileOutputStream(savePath);

			stream.write(fileContents.getBytes());
			stream.flush();
			stream.close();

		} catch (Exception e) {

		}
	}
	
	/**
	 * The English traineddata is checked in both workspaces before conversion; without it the
	 * download is offered and no overlay or task starts.
	 */
	private void convertToText(Uri uri) {
		
		// do we have OCR language files?
		File dataFile = new File(this.workspaceUri + File.separator + "ocr_langs" + File.separator + "eng" + File.separator + "tessdata" + File.separator + "eng" + ".traineddata");
		if(!dataFile.exists()){
			// Fall back to the language files of the PDF Document Scanner workspace.
			File dataFileB = new File(this.workspaceUri.replace("OCR Pro", "PDF Document Scanner") + File.separator + "ocr_langs" + File.separator + "eng" + File.separator + "tessdata" + File.separator + "eng" + ".traineddata");
			if(!dataFileB.exists()){
				downloadLanguagePack();
				return;
			}
		}
		
		RelativeLayout rlConversion = (RelativeLayout) getActivity().findViewById(R.id.rl_converting_layout);
		rlConversion.setVisibility(RelativeLayout.VISIBLE);

		// The overlay shown just before stays visible until the task's onPostExecute hides it in
		// list mode.
		new ProcessTextConversion().execute(uri);
	}
	
	public void copy(File src, File dst) throws IOException {
	    // A file copied onto itself already holds its bytes, and opening it for writing would
	    // empty it before it is read.
	    if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
	        return;
	    }
	    // Both streams are opened before the try, and the finally closes both even when a read or
	    // write fails.
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    try {
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    // read returns -1 at end of stream, which ends the loop; each pass writes only the len
		    // bytes actually read from the 1024-byte buffer.
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
	    } finally {
		    in.close();
		    out.close();
	    }
	}
	
	/**
	 * Resolves the result's content Uri to a file path through the MediaStore DATA column and
	 * copies that file over captureFile; with no Uri or no cursor nothing happens.
	 */
	private void doFileCopyProcedure(Intent data){				
		if (data != null && data.getData() != null) {
            // Image captured and saved to fileUri specified in the Intent
			Uri returnedImage = data.getData();

        	String[] filePathColumn = { MediaStore.Images.Media.DATA };

        	Cursor cursor = getActivity().getContentResolver().query(returnedImage, filePathColumn, null, null, null);
        	
        	if(cursor != null) {
        	
	        	cursor.moveToFirst();
	
	        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        	String filePath = cursor.getString(columnIndex);
	        	cursor.close();
	        	
	        	// A missing capture file or a null path shows the "Unable to open file!" toast
	        	// instead of copying.
	        	if(this.application.captureFile != null && filePath != null){
		        	File imgFile = new File(filePath);
		        	File destFile = this.application.captureFile;
		        	
		        	try {
		        		// createNewFile makes sure the destination exists; when the returned path
		        		// is captureFile itself, copy returns without touching it.
		        		destFile.createNewFile();
						this.copy(imgFile, destFile);
					} catch (IOException e) {
						e.printStackTrace();
					}	        
	        	}else{
	        		Toast.makeText(getActivity(), "Unable to open file!", Toast.LENGTH_SHORT).show();
	        	}
	        	
        	}
        }
	}
}
