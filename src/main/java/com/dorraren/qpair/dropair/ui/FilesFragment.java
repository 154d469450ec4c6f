/*
 * Browses either the local file system or a remote device's folders, as a list fragment whose type
 * is fixed by an argument and kept in saved state. onCreate sets the type, the picker flag and,
 * for remote, a broadcast receiver. onActivityCreated then chooses the start folder and binds the
 * list, and onResume lists it. Choosing a folder calls listContents, which runs a
 * LocalFileListingTask or broadcasts a remote request. Remote replies reach RemoteListingReceiver.
 * setCurrentDirAndChildren installs a listing into the shared files list. In pick mode a chosen
 * file is returned as the activity result; otherwise it is opened through a chooser.
 */
package com.dorraren.qpair.dropair.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorraren.qpair.dropair.Dropair;
import com.dorraren.qpair.dropair.DropairApp;
import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.adapters.FileListAdapter;
import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.entities.FileEntry;
import com.dorraren.qpair.dropair.entities.FileListing;
import com.dorraren.qpair.dropair.entities.RemoteFile;
import com.dorraren.qpair.dropair.entities.VirtualFile;
import com.dorraren.qpair.dropair.tasks.LocalFileListingTask;
import com.dorraren.qpair.dropair.tasks.RemoteFileListingTask;
import com.dorraren.qpair.dropair.util.PreferenceHelper;
import com.dorraren.qpair.dropair.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FilesFragment extends ListFragment implements Dropair.OnBackPressedListener
{
	/**
	 * Values for the type argument and for fileManagerType. onCreate accepts an argument only in
	 * the range 0..1; any other value leaves the field at its default 0, which is local.
	 */
	public static final int LOCAL_FILES_FRAGMENT = 0;
	public static final int REMOTE_FILES_FRAGMENT = 1;
	private static final String TAG = FilesFragment.class.getName();
	public static final String FILES_FRAGMENT_TYPE_ARGUMENT = "com.dorraren.qpair.dropair.FILES_FRAGMENT_TYPE_ARG";
	/**
	 * The folder whose listing is shown. initRootDir sets it and setCurrentDirAndChildren replaces
	 * it; for the remote type it holds a RemoteFile.
	 */
	private File currentDir;
	private View filesFragmentView;
	private int fileManagerType;
	/**
	 * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
	 * built in initFileListView keeps seeing the same list.
	 */
	private List<FileEntry> files;
	private FileListAdapter adapter;
	private ListView filesListView;
	/**
	 * Wait dialog for remote requests. While it is non-null, requestRemoteEntry builds no new one;
	 * dismissLoadingDialog and onDestroy clear it.
	 */
	private ProgressDialog loadingDialog;
	private Thread loadingDialogThread;

	public File getCurrentDir()
	{
		return currentDir;
	}

	/**
	 * The child folder just left when going up. setCurrentDirAndChildren selects it in the
	 * parent's listing when focusOnParent is set.
	 */
	private File previousOpenDirChild;
	/**
	 * Names loaded from a string array resource. Entry 0 is overwritten with the current folder's
	 * name on every listing.
	 */
	private CharSequence[] gotoLocations;
	private boolean focusOnParent;
	/**
	 * Set by the first back press at the root, so the next back press there finishes the activity.
	 * Nothing in this class sets it back to false.
	 */
	private boolean isQuitConfirmed = false;
	private boolean isPicker = false;
	/**
	 * Whether the current folder is kept out of media scanning, as reported by the listing.
	 * setMediaExclusionForFolder flips it.
	 */
	private boolean excludeFromMedia = false;
	private IntentFilter intentFilter;
	/**
	 * Guards unregisterReceiver, which throws for a receiver that is not registered, so onPause
	 * followed by onDestroy does not unregister twice.
	 */
	private boolean isRemoteListingReceiverRegistered = false;
	private RemoteListingReceiver remoteListingReceiver;
	private DropairApp app;
	/**
	 * Bundle key for currentDir. onCreate switches it for remote fragments, so local and remote
	 * paths are saved under different keys.
	 */
	private String CURRENT_DIR_KEY = "current_dir";
	protected PreferenceHelper prefs;
	private View mFragmentContainerView;
	protected Object mCurrentActionMode;
	private ArrayAdapter<CharSequence> mSpinnerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = new PreferenceHelper(this.getActivity());
		// A restored instance takes its type from the bundle, and a new one from its arguments. A
		// new instance therefore has to be created with an arguments bundle, or getArguments
		// returns null.
		if (savedInstanceState != null)
		{
			fileManagerType = savedInstanceState.getInt("fileManagerType");
		}
		else
		{
			int localOrRemoteFileManager = this.getArguments().getInt(
					FILES_FRAGMENT_TYPE_ARGUMENT, LOCAL_FILES_FRAGMENT);
			if (localOrRemoteFileManager >= LOCAL_FILES_FRAGMENT
					&& localOrRemoteFileManager <= REMOTE_FILES_FRAGMENT)
			{
				fileManagerType = localOrRemoteFileManager;
			}
		}
		app = (DropairApp) this.getActivity().getApplication();
		// Remote fragments listen for listing results and for request timeouts.
		if (fileManagerType == REMOTE_FILES_FRAGMENT)
		{
			remoteListingReceiver = new RemoteListingReceiver(
					(ActionBarActivity) this.getActivity(), this);
			intentFilter = new IntentFilter(
					DropairApp.ACTION_REMOTE_FILE_ENTRY_RESULT);
			intentFilter
					.addAction(DropairApp.ACTION_REMOTE_REQUEST_TIMEOUT);
			app.registerReceiver(remoteListingReceiver, intentFilter);
			isRemoteListingReceiverRegistered = true;
			CURRENT_DIR_KEY = "current_remote_dir";
		}
		isPicker = this.getActivity().getIntent()
				.getBooleanExtra(DropairApp.EXTRA_IS_PICKER, false);
		{
			// A GET_CONTENT launch also counts as pick mode. The launching intent is stored in the
			// app so pickFile can later fill it with the chosen file's URI.
			if (isPicker || Intent.ACTION_GET_CONTENT.equals(getActivity().getIntent()
					.getAction()))
			{
				isPicker = true;
				app.setFileAttachIntent(getActivity().getIntent());
			}
			focusOnParent = getPreferenceHelper().focusOnParent();
			files = new ArrayList<FileEntry>();
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		filesFragmentView = inflater.inflate(R.layout.fragment_files,
				container, false);
		return filesFragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
		{
			fileManagerType = savedInstanceState.getInt("fileManagerType");
		}
		initUi();
		initGotoLocations();
		initRootDir(savedInstanceState);
		// Do this after initializing
		// root dir.
		initFileListView();
		Log.d(TAG, "onActivityCreated Done!");
	}

	private void initUi()
	{
		if (isPicker)
		{
			// Zero clears every window UI option flag, such as a split action bar, while picking.
			this.getActivity().getWindow().setUiOptions(0);
		}
	}

	/**
	 * Loads the goto location names.
	 */
	private void initGotoLocations()
	{
		gotoLocations = this.getResources().getStringArray(
				R.array.goto_locations);
	}

	/**
	 * Binds the shared files list to a new adapter, and makes a row tap call select with that
	 * entry's path. Taps are ignored while the list view is not clickable.
	 */
	public void initFileListView()
	{
		filesListView = getListView();
		adapter = new FileListAdapter(this.getActivity(), files);
		filesListView.setAdapter(adapter);
		filesListView.setTextFilterEnabled(true);
		filesListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						if (filesListView.isClickable())
						{
							FileEntry file = (FileEntry) filesListView
									.getAdapter().getItem(position);
							select(file.getPath());
						}
					}
				});
		registerForContextMenu(filesListView);
	}

	/**
	 * Chooses the start folder in priority order. First comes an existing folder named in the
	 * launching intent's extra, then the path saved in the bundle, then the local or remote start
	 * folder from preferences.
	 */
	private void initRootDir(Bundle savedInstanceState)
	{
		String restartDirPath = this.getActivity().getIntent()
				.getStringExtra(DropairApp.EXTRA_FOLDER);
		// A folder that no longer exists falls through to the start folder.
		if (restartDirPath != null && new File(restartDirPath).isDirectory())
		{
			File restartDir = new File(restartDirPath);
			if (restartDir.exists() && restartDir.isDirectory())
			{
				currentDir = restartDir;
				// The extra is removed so a later recreation restores from saved state instead of
				// reopening this folder.
				this.getActivity().getIntent()
						.removeExtra(DropairApp.EXTRA_FOLDER);
			}
		}
		else if (savedInstanceState != null
				&& savedInstanceState.getSerializable(CURRENT_DIR_KEY) != null)
		{
			if (fileManagerType == LOCAL_FILES_FRAGMENT)
			{
				currentDir = new File(savedInstanceState
						.getSerializable(CURRENT_DIR_KEY).toString());
			}
			if (fileManagerType == REMOTE_FILES_FRAGMENT)
			{
				// Only the path string was saved, so the remote folder is rebuilt as a RemoteFile.
				// It is marked as a directory with read, write and exec flags.
				currentDir = new RemoteFile(savedInstanceState
						.getSerializable(CURRENT_DIR_KEY).toString());
				((RemoteFile) currentDir).setACL(VirtualFile.ACL_READ | VirtualFile.ACL_WRITE | VirtualFile.ACL_EXEC);
				((RemoteFile) currentDir).setFileType(VirtualFile.TYPE_DIRECTORY);
			}
		}
		else
		{
			if (fileManagerType == LOCAL_FILES_FRAGMENT)
			{
				currentDir = getPreferenceHelper().getLocalStartDir();
			}
			if (fileManagerType == REMOTE_FILES_FRAGMENT)
			{
				currentDir = getPreferenceHelper().getRemoteStartDir();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("fileManagerType", fileManagerType);
		// The path is saved as a String, and initRootDir rebuilds the right File subtype from the
		// type. currentDir must be non-null by this point.
		outState.putSerializable(CURRENT_DIR_KEY,
				currentDir.getAbsolutePath());
	}

	public void prepareActionBar()
	{
		ActionBarActivity acb = (ActionBarActivity) getActivity();
		// acb is the activity itself, so a null activity skips the block. A remote fragment sets
		// the bar only while the pager shows the remote page, so an off-screen remote fragment
		// does not overwrite the title; a local fragment always sets it.
		if ((getActivity() == null
				|| ((Dropair) getActivity()).getCurrentShowingFragment()==FragmentPageAdapter.REMOTE_FILES_PAGE || 
				fileManagerType != REMOTE_FILES_FRAGMENT)
				&& acb != null)
		{
			ActionBar actionBar = acb.getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				if (fileManagerType == LOCAL_FILES_FRAGMENT)
				{
					actionBar.setTitle(getString(R.string.title_local_files));
				}
				if (fileManagerType == REMOTE_FILES_FRAGMENT)
				{
					actionBar.setTitle(getString(R.string.title_remote_files));
				}
				actionBar.setSubtitle(currentDir.getPath());
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// In pick mode, back goes straight to the activity. At the root the first press only shows
		// a toast, and anywhere else back moves up one folder.
		if (isPicker)
			((Dropair) getActivity()).activityOnBackPressed();
		else if (Utils.isRoot(currentDir))
		{
			if (isQuitConfirmed)
			{
				getActivity().finish();
			}
			else
			{
				Toast.makeText(getActivity(),
						getString(R.string.confirm_quit_message),
						Toast.LENGTH_SHORT).show();
				isQuitConfirmed = true;
			}
		}
		else
		{
			gotoParent();
		}
	}

	void select(File file)
	{
		// Protected entries only show an access-denied dialog. Plain files are acted on only in
		// the local fragment, so tapping a remote file does nothing here.
		if (Utils.isProtected(file))
		{
			AlertDialog.Builder accessDeniedDialogBuilder = new AlertDialog.Builder(
					this.getActivity())
					.setTitle(getString(R.string.access_denied))
					.setMessage(
							getString(R.string.cant_open_dir, file.getName()));
			accessDeniedDialogBuilder.show();
		}
		else if (file.isDirectory())
		{
			Log.d(TAG, "File " + file.getPath() + " was selected!");
			listContents(file);
		}
		else
		{
			if (fileManagerType == LOCAL_FILES_FRAGMENT)
			{
				doFileAction(file);
			}
		}
	}

	private void doFileAction(File file)
	{
		if (!Utils.isProtected(file))
		{
			if (!file.isDirectory())
			{
				if (isPicker)
				{
					pickFile(file);
				}
				else
				{
					openFile(file);
				}
				
			}
		}
	}

	private void openFile(File file)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
		if (type == null)
		{
			type = "*/*";
		}
		intent.setDataAndType(uri, type);
		startActivity(Intent.createChooser(intent,
				getString(R.string.open_using)));
	}

	private void pickFile(File file)
	{
		// Completes the intent stored in onCreate with the file's URI, returns it as RESULT_OK and
		// ends the activity.
		Intent fileAttachIntent = app.getFileAttachIntent();
		fileAttachIntent.setData(Uri.fromFile(file));
		getActivity().setResult(Activity.RESULT_OK, fileAttachIntent);
		getActivity().finish();
	}

	public void listContents(File dir)
	{
		listContents(dir, null);
	}

	public void listContents(File dir, File previousOpenDirChild)
	{
		// A non-directory or protected folder is ignored, with no listing and no dialog.
		if (dir.isDirectory() && !Utils.isProtected(dir))
		{
			// A null child clears the remembered one, so a plain listing or refresh selects the
			// first row instead.
			if (previousOpenDirChild != null)
			{
				this.previousOpenDirChild = new File(
						previousOpenDirChild.getAbsolutePath());
			}
			else
			{
				this.previousOpenDirChild = null;
			}
			if (fileManagerType == REMOTE_FILES_FRAGMENT)
			{
				requestRemoteEntry(dir);
			}
			if (fileManagerType == LOCAL_FILES_FRAGMENT)
			{
				new LocalFileListingTask(this, this.getActivity())
						.execute(dir);
			}
		}
	}

	private void gotoParent()
	{
		if (!Utils.isRoot(currentDir))
		{
			Log.d(TAG,
					"parent requested - " + currentDir.getAbsolutePath()
							+ " ->> " + currentDir.getParentFile().getPath());
			// Passes currentDir as the child, so the folder just left is focused once the parent's
			// listing arrives.
			listContents(currentDir.getParentFile(), currentDir);
		}
	}

	private void requestRemoteEntry(File dirToRequest)
	{
		Log.d(TAG, "requestRemoteEntry - " + dirToRequest.getPath());
		// When not connected, the request is dropped with only a log entry and no wait dialog.
		// When connected, the path goes out as a broadcast, and the reply comes back to
		// RemoteListingReceiver as a result or timeout action.
		if (((Dropair) getActivity()).isRemoteConnected())
		{
			Intent remoteFileEntryQueryRequestIntent = new Intent(
					DropairApp.ACTION_REQUEST_REMOTE_FILE_ENTRY);
			remoteFileEntryQueryRequestIntent.putExtra(
					DropairApp.EXTRA_REMOTE_PATH, dirToRequest.getPath());
			getActivity().sendBroadcast(remoteFileEntryQueryRequestIntent);
			if (loadingDialog == null)
			{
				loadingDialogThread = generateWaitDialog();
			}
		}
		else
		{
			Log.d(TAG,
					"Ignored remote browse command while device not connected!");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.d(TAG, "onCreateOptionsMenu");
		// Clears first so items from earlier inflations do not stack up. The action bar title is
		// refreshed each time the menu is built.
		menu.clear();
		prepareActionBar();
		if (isPicker)
		{
			inflater.inflate(R.menu.file_picker_options_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.file_options_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		Log.d(TAG, "onPrepareOptions");
		if (!isPicker)
		{
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only refresh is handled and reported as consumed. Other items reach the superclass, but
		// false is returned whatever it answers.
		boolean returnVal = false;
		switch (item.getItemId())
		{
		case R.id.menu_refresh:
			Log.d(TAG, "REFRESH CLICKED FOR - " + fileManagerType);
			refresh();
			returnVal = true;
			break;
		default:
			{
				super.onOptionsItemSelected(item);
			}
			break;
		}

		return returnVal;

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registers the remote receiver again after onPause removed it. currentDir is then
		// re-listed, so changes made while paused show up.
		if (fileManagerType == REMOTE_FILES_FRAGMENT)
		{
			app.registerReceiver(remoteListingReceiver, intentFilter);
			isRemoteListingReceiverRegistered = true;
		}
		listContents(currentDir);
		Log.d(TAG, "resume as - " + fileManagerType);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (fileManagerType == REMOTE_FILES_FRAGMENT)
		{
			if (isRemoteListingReceiverRegistered)
				app.unregisterReceiver(remoteListingReceiver);
			isRemoteListingReceiverRegistered = false;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (fileManagerType == REMOTE_FILES_FRAGMENT)
		{
			if (isRemoteListingReceiverRegistered)
				app.unregisterReceiver(remoteListingReceiver);
			isRemoteListingReceiverRegistered = false;
			// The pending wait dialog is dismissed so it does not outlive the activity window.
			// This happens only for remote fragments, since only they create one.
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
				loadingDialog = null;
				loadingDialogThread = null;
			}
		}
	}

	private void setMediaExclusionForFolder()
	{
		// Toggles a .nomedia file in currentDir: it is deleted when present, and otherwise created
		// empty. If creating it fails, the error is logged and the flag stays false. The refresh
		// reloads the folder, and its listing reports the flag again.
		if (excludeFromMedia)
		{
			FileUtils.deleteQuietly(new File(currentDir, ".nomedia"));
			excludeFromMedia = false;
		}
		else
		{
			try
			{
				FileUtils.touch(new File(currentDir, ".nomedia"));
				excludeFromMedia = true;
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error occurred while creating .nomedia file", e);
			}
		}
		refresh();
	}

	private void confirmCreateFolder()
	{
	}

	/**
	 * Installs a finished listing and updates the list view, the goto entry and the action bar, so
	 * callers need the UI thread. For example, going up from /sdcard/Music to /sdcard with
	 * focusOnParent on selects the Music row if it is found. With no remembered child, the first
	 * row is selected.
	 */
	public synchronized void setCurrentDirAndChildren(File dir,
			FileListing folderListing)
	{
		currentDir = dir;
		List<FileEntry> children = folderListing.getChildren();
		excludeFromMedia = folderListing.isExcludeFromMedia();
		// The empty-view text is set only once a listing arrives, so before that the layout's own
		// text shows.
		TextView emptyText = (TextView) getView()
				.findViewById(android.R.id.empty);
		if (emptyText != null)
		{
			emptyText.setText(R.string.empty_folder);
		}
		files.clear();
		files.addAll(children);
		adapter.notifyDataSetChanged();
		if (Utils.isRoot(currentDir))
		{
			gotoLocations[0] = getString(R.string.filesystem);
		}
		else
		{
			gotoLocations[0] = currentDir.getName();
		}
		if (previousOpenDirChild != null && focusOnParent)
		{
			// indexOf finds the child through FileEntry's equals, using an entry built from the
			// same absolute path. A result of -1 leaves the current selection unchanged.
			int position = files.indexOf(new FileEntry(
					previousOpenDirChild.getAbsolutePath()));
			if (position >= 0)
			{
				filesListView.setSelection(position);
			}
		}
		else
		{
			filesListView.setSelection(0);
		}
		prepareActionBar();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		Log.d(TAG, "fragment viewstaterestored!");
		if (savedInstanceState != null)
		{
			fileManagerType = savedInstanceState.getInt("fileManagerType");
		}
	}

	public void refresh()
	{
		listContents(currentDir);
	}

	public boolean isInPickMode()
	{
		return isPicker;
	}

	/**
	 * As an inner class, it reads the fragment's loadingDialog directly. Result intents are handed
	 * whole to a RemoteFileListingTask. A timeout dismisses the wait dialog and shows a toast only
	 * while the dialog is showing, and is otherwise ignored.
	 */
	class RemoteListingReceiver extends BroadcastReceiver
	{
		FilesFragment filesFragment;
		ActionBarActivity activity;

		public RemoteListingReceiver(ActionBarActivity activity,
				FilesFragment filesFragment)
		{
			this.filesFragment = filesFragment;
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			if (intent.getAction().equals(
					DropairApp.ACTION_REMOTE_FILE_ENTRY_RESULT))
			{
				new RemoteFileListingTask(filesFragment, (Dropair) activity)
						.execute(intent);
			}
			if (intent.getAction().equals(
					DropairApp.ACTION_REMOTE_REQUEST_TIMEOUT))
			{
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					dismissLoadingDialog();
					Toast.makeText(getActivity(),
							"Timeout receiving remote file listing!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public synchronized PreferenceHelper getPreferenceHelper()
	{
		return prefs;
	}

	private Thread generateWaitDialog()
	{
		// The Thread object is handed to runOnUiThread as a plain Runnable, so this body runs on
		// the UI thread. It runs at once when called from the UI thread, and is posted otherwise.
		Thread loadingDialogThread = new Thread()
		{
			@Override
			public void run()
			{
				if (loadingDialog == null)
				{
					loadingDialog = new ProgressDialog(
							FilesFragment.this.getActivity());
					loadingDialog.setTitle("");
					loadingDialog
							.setMessage(FilesFragment.this.getActivity()
									.getString(R.string.querying_filesys));
					loadingDialog.setIndeterminate(true);
					try
					{
						// sleep is the static Thread.sleep, so it pauses whichever thread runs
						// this body. isInterrupted checks the flag of this Thread object instead.
						sleep(100);
						// If showing is skipped, loadingDialog stays non-null. requestRemoteEntry
						// then builds no new dialog until dismissLoadingDialog clears the field.
						if (!isInterrupted())
						{
							FilesFragment.this.getActivity().runOnUiThread(
									new Runnable()
									{

										@Override
										public void run()
										{
											loadingDialog.show();
										}
									});
						}
					}
					catch (InterruptedException e)
					{
						Log.e(TAG,
								"Progressbar waiting thread encountered exception ",
								e);
						e.printStackTrace();
					}
				}
			}
		};
		this.getActivity().runOnUiThread(loadingDialogThread);
		return loadingDialogThread;
	}

	public ProgressDialog getLoadingDialog()
	{
		return loadingDialog;
	}

	public Thread getLoadingDialogThread()
	{
		return loadingDialogThread;
	}

	/**
	 * A null dialog is left alone, but the field is cleared either way. loadingDialogThread keeps
	 * its old value.
	 */
	public void dismissLoadingDialog()
	{
		if (getLoadingDialog() != null)
			getLoadingDialog().dismiss();
		loadingDialog = null;
	}

	interface FileListenerHandler
	{
		void onFileClicked(File file);
	}

}
