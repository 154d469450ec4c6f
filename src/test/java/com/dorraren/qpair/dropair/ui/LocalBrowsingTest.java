/*
 * Drives the local files tab of the main activity under Robolectric, using a temporary folder that
 * holds two folders and two text files. It checks the listing order, what each row shows, moving
 * into folders and back up to the filesystem root, the press-back-twice-to-quit rule, the fallback
 * when the start folder is missing, opening a file through a chooser and returning a picked file.
 * Every test first calls launch. launch builds the folder, points the default local folder
 * preference at it, starts the activity through AppHost, accepts the EULA and waits until four
 * rows are listed. names and tap read and click the list by entry name, and RemoteBrowsingTest
 * reuses them.
 */
package com.dorraren.qpair.dropair.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.dorraren.qpair.dropair.AppHost;
import com.dorraren.qpair.dropair.Dropair;
import com.dorraren.qpair.dropair.DropairApp;
import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.entities.FileEntry;
import com.lge.p2p.QPairStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBrowsingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private File folder;
    private Dropair activity;
    private FilesFragment tab;

    private void launch(Intent intent) throws Exception {
        // Installed before the activity is launched, so it is already in place when the activity
        // is created.
        QPairStandIn.install(RuntimeEnvironment.getApplication());
        // Each call makes a new folder, so pickerReturnsTheTappedFile, which calls launch twice,
        // gets a fresh tree each time.
        folder = tmp.newFolder();
        // The names mix upper and lower case, and the two files have different sizes ("abc" is 3
        // bytes, "b" is 1). The expected order b-dir, C-dir, a.txt, D.txt therefore shows folders
        // first and names compared without regard to case.
        new File(folder, "b-dir").mkdir();
        new File(folder, "C-dir").mkdir();
        FileUtils.writeStringToFile(new File(folder, "D.txt"), "abc");
        FileUtils.writeStringToFile(new File(folder, "a.txt"), "b");
        // Committed synchronously before the launch, so the tab opens in this folder. SettingsTest
        // calls this key LOCAL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefDefaultLocalFolder", folder.getPath()).commit();
        activity = host.launch(intent).get();
        host.acceptEula();
        // The local tab's fragment is taken from the pager's adapter.
        tab = ((FragmentPageAdapter) ((ViewPager) activity.findViewById(R.id.viewpager))
                .getAdapter()).getLocalFilesFragment();
        // The listing is not yet complete when launch returns, so this waits for all four entries
        // instead of asserting at once.
        host.idleUntil(() -> names(tab).size() == 4);
    }

    /**
     * Reads entry names in adapter order. Every item must be a FileEntry, or the cast throws.
     */
    static List<String> names(FilesFragment tab) {
        List<String> names = new ArrayList<>();
        ListView list = tab.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileEntry) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * The name must be listed: a missing name makes indexOf return -1, and the click then goes to
     * position -1.
     */
    static void tap(FilesFragment tab, String name) {
        int i = names(tab).indexOf(name);
        tab.getListView().performItemClick(null, i, i);
    }

    /**
     * Waits until the tab's current folder equals to, so each press is seen to land exactly one
     * level up.
     */
    private void back(File to) {
        activity.onBackPressed();
        host.idleUntil(() -> to.equals(tab.getCurrentDir()));
    }

    @Test
    public void listsFolderEntersItAndGoesBackToTheRoot() throws Exception {
        launch(null);
        assertEquals(Arrays.asList("b-dir", "C-dir", "a.txt", "D.txt"), names(tab));
        ListView list = tab.getListView();
        // Rows are built straight from the adapter: position 0 is b-dir and position 3 is D.txt.
        View dirRow = list.getAdapter().getView(0, null, list);
        View fileRow = list.getAdapter().getView(3, null, list);
        assertEquals("b-dir", ((TextView) dirRow.findViewById(R.id.list_resName)).getText());
        assertFalse(((TextView) dirRow.findViewById(R.id.list_resMeta)).getText().toString().contains("bytes"));
        assertEquals(View.INVISIBLE, dirRow.findViewById(R.id.send_button).getVisibility());
        // D.txt holds "abc", which is 3 bytes, so its meta text starts with "3 bytes | ".
        assertTrue(((TextView) fileRow.findViewById(R.id.list_resMeta)).getText().toString().startsWith("3 bytes | "));
        assertEquals(View.VISIBLE, fileRow.findViewById(R.id.send_button).getVisibility());

        tap(tab, "b-dir");
        // b-dir has no children, so the list empties and the empty view with its message shows.
        host.idleUntil(() -> names(tab).isEmpty());
        TextView empty = (TextView) tab.getView().findViewById(android.R.id.empty);
        assertEquals("This folder is empty", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        back(folder);
        assertEquals(4, names(tab).size());
        // Walks up from the temporary folder's parent to the root, one press per level. Back keeps
        // navigating past the starting folder until the filesystem root is reached.
        for (File dir = folder.getParentFile(); dir != null; dir = dir.getParentFile()) {
            back(dir);
        }
        // At the root, the first press only shows the toast and the second one finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startFolderThatNoLongerExistsListsTheDefaultOne() throws Exception {
        // The start folder passed in EXTRA_FOLDER does not exist, so the tab falls back to the
        // folder in the default preference.
        launch(new Intent().putExtra(DropairApp.EXTRA_FOLDER, tmp.getRoot() + "/gone"));
        assertEquals(folder, tab.getCurrentDir());
    }

    @Test
    public void tappingAFileOpensAChooserForIt() throws Exception {
        // Registers the txt type so the view intent for D.txt resolves to text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        launch(null);
        tap(tab, "D.txt");
        // The started activity is the chooser. The view intent it wraps is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(folder, "D.txt")), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void pickerReturnsTheTappedFile() throws Exception {
        // Picker mode is reached in two ways: the extra on its own, and ACTION_GET_CONTENT.
        Intent extraAlone = new Intent().putExtra(DropairApp.EXTRA_IS_PICKER, true);
        for (Intent start : Arrays.asList(extraAlone, new Intent(Intent.ACTION_GET_CONTENT))) {
            launch(start);
            File picked = new File(folder, "b-dir/pick.txt");
            // Created after launch, while the tab shows the root. It appears only when b-dir is
            // entered and listed.
            picked.createNewFile();
            tap(tab, "b-dir");
            host.idleUntil(() -> names(tab).equals(Arrays.asList("pick.txt")));
            tap(tab, "pick.txt");
            // In picker mode a tapped file becomes the result, RESULT_OK with the file's URI, and
            // the activity finishes instead of opening a chooser.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(Uri.fromFile(picked), shadowOf(activity).getResultIntent().getData());
            assertTrue(activity.isFinishing());
        }
    }
}
