package com.dorraren.qpair.dropair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.ui.AboutActivity;
import com.dorraren.qpair.dropair.ui.FilesFragment;
import com.dorraren.qpair.dropair.ui.SettingsActivity;
import com.dorraren.qpair.dropair.ui.SettingsFragment;
import com.dorraren.qpair.dropair.util.PreferenceHelper;
import com.lge.p2p.QPairStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A new host is made per test in setUp; every launch and idle in a test goes through it.
     */
    private AppHost host;

    @Before
    public void setUp() {
        QPairStandIn.install(RuntimeEnvironment.getApplication());
        host = new AppHost();
    }

    private Dropair launchAccepted() {
        Dropair activity = host.launch(null).get();
        host.acceptEula();
        return activity;
    }

    @Test
    public void eulaPopupGatesLaunch() {
        // This first launch is left unaccepted so that the decline path can be checked.
        Dropair declined = host.launch(null).get();
        AlertDialog eula = host.eula();
        assertTrue(eula.isShowing());
        // The dialog cannot be cancelled, so the user must press one of its buttons to get past
        // it.
        assertFalse(shadowOf(eula).isCancelable());
        assertEquals(SettingsFragment.getEULA_en(), shadowOf(eula).getMessage().toString());
        // Declining finishes the activity and leaves the accepted flag unset in the preferences
        // read below.
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(declined.isFinishing());
        PreferenceHelper prefs = new PreferenceHelper(declined);
        assertFalse(prefs.isEulaAccepted());

        // The second launch accepts, and the same PreferenceHelper now reads true.
        launchAccepted();
        assertTrue(prefs.isEulaAccepted());
        AlertDialog accepted = host.eula();
        assertFalse(accepted.isShowing());
        // A further launch after acceptance creates no new EULA dialog: host.eula() still returns
        // the dialog that was already accepted.
        host.launch(null);
        assertSame(accepted, host.eula());
    }

    @Test
    public void remoteTabTakesColourAndBackPresses() {
        Dropair activity = launchAccepted();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Local", toolbar.getTitle().toString());
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Local", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Remote", ((TextView) strip.getChildAt(1)).getText().toString());

        // Clicking strip child 1 selects the Remote tab; the toolbar title and background colour
        // are expected to follow it.
        strip.getChildAt(1).performClick();
        host.idle();
        assertTrue(strip.getChildAt(1).isSelected());
        assertEquals("Remote", toolbar.getTitle().toString());
        assertEquals(activity.getResources().getColor(R.color.remote_bar),
                ((ColorDrawable) toolbar.getBackground()).getColor());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        final FilesFragment remote = ((FragmentPageAdapter) pager.getAdapter()).getRemoteFilesFragment();
        // One back press on the remote tab is expected to end in the external storage directory's
        // parent. The wait polls because the change is checked through the tab's current folder,
        // not right after the call.
        final String parent = Environment.getExternalStorageDirectory().getParent();
        activity.onBackPressed();
        host.idleUntil(() -> remote.getCurrentDir().getPath().endsWith(parent));
    }

    @Test
    public void recreatedScreenReachesTheTabsItShows() {
        ActivityController<Dropair> screen = host.launch(null);
        host.acceptEula();
        // recreate builds a new activity instance, so the adapter is read from screen.get()
        // afterwards; both fragments must be added to that new instance.
        screen.recreate();
        host.idle();
        FragmentPageAdapter tabs = (FragmentPageAdapter) ((ViewPager) screen.get()
                .findViewById(R.id.viewpager)).getAdapter();
        assertTrue(tabs.getLocalFilesFragment().isAdded());
        assertTrue(tabs.getRemoteFilesFragment().isAdded());
        screen.get().onBackPressed();
        final File parent = Environment.getExternalStorageDirectory().getParentFile();
        // With no tab switch after recreation, the back press is expected to move the local tab to
        // the parent of external storage.
        host.idleUntil(() -> parent.equals(tabs.getLocalFilesFragment().getCurrentDir()));
    }

    @Test
    public void drawerItemsActOnTheirPositions() {
        Dropair activity = launchAccepted();
        ListView items = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // Position 1 only shows a toast. Positions 2 and 3 open Settings and About in that order;
        // position 0 is not clicked here.
        items.performItemClick(null, 1, 1);
        assertEquals("Sorry sync isn't implemented yet!", ShadowToast.getTextOfLatestToast());
        Class<?>[] screens = {SettingsActivity.class, AboutActivity.class};
        Intent started = null;
        for (int i = 0; i < screens.length; i++) {
            items.performItemClick(null, i + 2, i + 2);
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // A non-null resolve means the started activity is declared for this app, not only
            // named in the intent.
            assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
        }
        // The About screen is built from the last intent captured in the loop, the one for
        // position 3.
        View about = Robolectric.buildActivity(AboutActivity.class, started).setup().get()
                .getWindow().getDecorView();
        for (String shown : new String[] {"Dropair", "1.0"}) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches substrings and ignores case, so the assertEquals below
            // checks that the first match shows exactly that text.
            about.findViewsWithText(found, shown, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(shown, ((TextView) found.get(0)).getText().toString());
        }
    }
}
