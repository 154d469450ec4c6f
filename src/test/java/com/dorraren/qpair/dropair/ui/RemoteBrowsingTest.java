/*
 * Drives the second pager tab, which lists a folder on the paired peer. Because QPairStandIn is
 * installed on the same application, that listing shows the temporary "shared" folder set as the
 * default local folder. openRemoteTab builds the folder, opens the tab and waits for its two top
 * entries. The tests then walk into and out of a subfolder, check the loading dialog and the
 * timeout toast after unpairing, and broadcast a hand-built listing to reach the access-denied
 * dialog. Remote paths are the peer's path prefixed with "<remote>".
 */
package com.dorraren.qpair.dropair.ui;

import static com.dorraren.qpair.dropair.ui.LocalBrowsingTest.names;
import static com.dorraren.qpair.dropair.ui.LocalBrowsingTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.dorraren.qpair.dropair.AppHost;
import com.dorraren.qpair.dropair.Dropair;
import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.entities.VirtualFile;
import com.dorraren.qpair.dropair.util.RemoteFileListingHelper;
import com.lge.p2p.PeerIntent;
import com.lge.p2p.QPairStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteBrowsingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Installed at field initialisation, before openRemoteTab runs. The handle is kept so
     * noAnswerFromPeerTimesOut can call unpair.
     */
    private final QPairStandIn standIn = QPairStandIn.install(RuntimeEnvironment.getApplication());
    private final AppHost host = new AppHost();
    /**
     * The expected root listing: the folder sub before the file a.txt.
     */
    private final List<String> top = Arrays.asList("sub", "a.txt");
    private File folder;
    private Dropair activity;
    private FilesFragment tab;

    @Before
    public void openRemoteTab() throws Exception {
        folder = tmp.newFolder("shared");
        new File(folder, "sub").mkdir();
        new File(folder, "sub/inner.txt").createNewFile();
        new File(folder, "a.txt").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefDefaultLocalFolder", folder.getPath()).commit();
        activity = host.launch(null).get();
        host.acceptEula();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Page 1 holds the remote tab. It is selected before its fragment is taken and waited on.
        pager.setCurrentItem(1);
        tab = ((FragmentPageAdapter) pager.getAdapter()).getRemoteFilesFragment();
        host.idleUntil(() -> names(tab).equals(top));
    }

    @Test
    public void listsPeerFolderEntersAndLeavesIt() {
        // The shown path is "<remote>" followed by the peer-side path, for example "<remote>" plus
        // folder's path plus "/sub" after entering sub.
        assertEquals("<remote>" + folder.getPath(), tab.getCurrentDir().getPath());
        tap(tab, "sub");
        host.idleUntil(() -> names(tab).equals(Arrays.asList("inner.txt")));
        assertEquals("<remote>" + folder.getPath() + "/sub", tab.getCurrentDir().getPath());
        activity.onBackPressed();
        host.idleUntil(() -> names(tab).equals(top));
        assertEquals("<remote>" + folder.getPath(), tab.getCurrentDir().getPath());
    }

    @Test
    public void noAnswerFromPeerTimesOut() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Five virtual seconds pass first, so anything still pending from the opening listing is
        // done before the timed requests start.
        main.idleFor(Duration.ofSeconds(5));
        standIn.unpair();
        // Two rounds show that a second request times out the same way after the first one has.
        for (int ask = 0; ask < 2; ask++) {
            // Cleared so that the latest toast checked below belongs to this round.
            ShadowToast.reset();
            tap(tab, "sub");
            // At 3.9 seconds the loading dialog is still up. After 100 ms more, 4 seconds in all,
            // the timeout toast appears and the dialog closes.
            main.idleFor(Duration.ofMillis(3900));
            AlertDialog waiting = tab.getLoadingDialog();
            assertTrue(waiting.isShowing());
            main.idleFor(Duration.ofMillis(100));
            assertEquals("Timeout receiving remote file listing!", ShadowToast.getTextOfLatestToast());
            assertFalse(waiting.isShowing());
        }
        // After both timeouts, an answer for sub still updates the listing.
        answer(folder.getPath() + "/sub", "inner.txt", VirtualFile.TYPE_NORMAL);
        host.idleUntil(() -> names(tab).equals(Arrays.asList("inner.txt")));
    }

    /** Broadcasts the peer's answer: a readable folder at path holding one entry of childType. */
    private void answer(String path, String child, int childType) throws Exception {
        // The folder is typed as a directory and given read access. The entry gets only a type,
        // with no setACL call; unreadableEntryShowsAccessDenied relies on that.
        VirtualFile dir = new VirtualFile(path);
        dir.setFileType(VirtualFile.TYPE_DIRECTORY);
        dir.setACL(VirtualFile.ACL_READ);
        VirtualFile entry = new VirtualFile(path + "/" + child);
        entry.setFileType(childType);
        dir.setFileList(new ArrayList<>(Arrays.asList(entry)));
        PeerIntent result = new PeerIntent();
        result.setAction("com.dorraren.qpair.dropair.action.REMOTE_FILE_ENTRY_RESULT");
        // fileToIntent fills result from dir, and the wrapped Intent is broadcast with the result
        // action set above.
        activity.sendBroadcast(((PeerIntent) RemoteFileListingHelper.fileToIntent(dir, result)).getIntent());
    }

    @Test
    public void unreadableEntryShowsAccessDenied() throws Exception {
        // This answer for the root folder replaces the listing with the single folder "locked".
        answer(folder.getPath(), "locked", VirtualFile.TYPE_DIRECTORY);
        host.idleUntil(() -> names(tab).equals(Arrays.asList("locked")));
        // Tapping the unreadable folder opens the "Access denied" dialog instead of a listing.
        tap(tab, "locked");
        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        assertEquals("Access denied", shadowOf(denied).getTitle().toString());
    }
}
