/*
 * Opens SettingsActivity and checks its folder preferences and its licence and EULA dialogs. A
 * folder is entered through an edit dialog. An existing folder path is saved, shown as the summary
 * and published as a property on the QPairStandIn device under PROPERTY plus a remote key. A file
 * path or an empty path gives an "Invalid folder" toast and changes nothing. click finds a
 * preference's row in the fragment's list, clicks it, idles the main looper and returns the latest
 * alert dialog. enter types a path into that dialog and confirms it.
 */
package com.dorraren.qpair.dropair.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lge.p2p.QPairStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same preference key the browsing tests set directly.
     */
    private static final String LOCAL = "prefDefaultLocalFolder";
    /**
     * Prefix for the device properties, for example PROPERTY plus "default_remote_folder".
     */
    private static final String PROPERTY = "/com.dorraren.qpair.dropair/";
    /**
     * The default folders derive from this external storage root.
     */
    private final String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private QPairStandIn.Device device;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        // Installed before the activity is built; the device handle is used later to read
        // published properties.
        device = QPairStandIn.install(RuntimeEnvironment.getApplication()).thisDevice();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private String summary(String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    private AlertDialog click(String key) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object. If no row matches, nothing
            // is clicked and the returned dialog is whichever one was shown last.
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling lets the click's dialog be created before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void enter(String key, String path) {
        AlertDialog dialog = click(key);
        EditText input = (EditText) shadowOf(dialog).getView();
        // The dialog starts out holding the current summary.
        assertEquals(summary(key), input.getText().toString());
        input.setText(path);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void existingFoldersAreSavedShownAndPublished() {
        String downloads = storage + "/" + Environment.DIRECTORY_DOWNLOADS;
        assertEquals(storage, summary(LOCAL));
        assertEquals(downloads, summary("prefDownloadFolder"));
        assertEquals(storage, summary("prefDefaultRemoteFolder"));
        assertEquals(downloads, summary("prefRemoteDownloadFolder"));
        // Null because this preference opens no dialog and no dialog has been shown earlier in
        // this test.
        assertNull(click("prefDefaultRemoteFolder"));

        File folder = new File(storage, "start");
        folder.mkdirs();
        // Each pair is a local preference key and the property suffix it publishes to: the local
        // folder becomes default_remote_folder, and the download folder becomes
        // remote_download_folder.
        String[][] cases = {{LOCAL, "default_remote_folder"}, {"prefDownloadFolder", "remote_download_folder"}};
        for (String[] c : cases) {
            enter(c[0], folder.getPath());
            assertEquals(folder.getPath(), prefs.getString(c[0], null));
            assertEquals(folder.getPath(), summary(c[0]));
            assertEquals(folder.getPath(), device.get(PROPERTY + c[1]));
        }
    }

    @Test
    public void invalidFolderChangesNothing() throws Exception {
        File file = new File(storage, "note.txt");
        file.createNewFile();
        // A path naming a file is rejected, and so is the empty path, which makes two toasts.
        enter(LOCAL, file.getPath());
        enter(LOCAL, "");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Invalid folder", ShadowToast.getTextOfLatestToast());
        // The preference is never written, so the summary keeps the storage root and no property
        // is published.
        assertFalse(prefs.contains(LOCAL));
        assertEquals(storage, summary(LOCAL));
        assertNull(device.get(PROPERTY + "default_remote_folder"));
    }

    @Test
    public void licencesAndEulaOpenTheirDialogs() {
        // The licence page must mention Apache Commons IO, and the EULA page must contain the
        // first 40 characters of the English EULA.
        String[][] cases = {{"prefOpenSourceLicenses", "Apache Commons IO"},
                {"prefEULA", SettingsFragment.getEULA_en().substring(0, 40)}};
        for (String[] c : cases) {
            AlertDialog dialog = click(c[0]);
            assertTrue(dialog.isShowing());
            WebView page = (WebView) shadowOf(dialog).getView();
            // The page content is read from the data of the WebView's last loadDataWithBaseURL
            // call.
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(c[1]));
        }
    }
}
