/*
 * Launches the app the way a user would and prints what the main screen shows, so it is a runnable
 * demo rather than a set of assertions. The folder property is written into preferences before the
 * launch. The tab strip's titles are printed first. The local tab is printed next, and the pager
 * is then moved to page 1 so the remote tab can be printed. printTab polls until the tab's
 * empty-view text is set, which marks the first listing as done, and only then reads the rows.
 */
package com.dorraren.qpair.dropair;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.ui.FilesFragment;
import com.dorraren.qpair.dropair.ui.widget.SlidingTabLayout;
import com.lge.p2p.QPairStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's start under Robolectric (see README): installs the QPair stand-in paired with this
 * same device, launches Dropair, accepts the EULA through its popup and prints the main screen.
 * A folder given as -Ddropair.folder becomes the default local and remote folder. Surefire runs
 * it only when asked for with -Dtest=DropairStart.
 */
@RunWith(RobolectricTestRunner.class)
public class DropairStart {

    @Test
    public void start() {
        QPairStandIn.install(RuntimeEnvironment.getApplication());
        String folder = System.getProperty("dropair.folder");
        // An empty property is treated like an absent one, so the stored defaults are left
        // untouched.
        if (folder != null && !folder.isEmpty()) {
            String path = new File(folder).getAbsolutePath();
            // This has to happen before the launch below; commit writes synchronously, so the
            // values are stored when launch starts.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("prefDefaultLocalFolder", path)
                    .putString("prefDefaultRemoteFolder", path)
                    .commit();
        }
        AppHost host = new AppHost();
        Dropair activity = host.launch(null).get();
        host.acceptEula();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        FragmentPageAdapter pages = (FragmentPageAdapter) pager.getAdapter();

        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        // The tab layout's first child is the strip, and the loop below casts each of its children
        // to a TextView.
        ViewGroup tabStrip = (ViewGroup) tabs.getChildAt(0);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // The separator goes only between titles, so two tabs print as "Tabs: Local | Remote".
            tabTitles.append(i == 0 ? "" : " | ").append(((TextView) tabStrip.getChildAt(i)).getText());
        }
        System.out.println("Tabs: " + tabTitles);
        printTab(host, activity, pages.getLocalFilesFragment());
        // Page 1 holds the remote tab; idling lets the page change settle before that tab is read.
        pager.setCurrentItem(1);
        host.idle();
        printTab(host, activity, pages.getRemoteFilesFragment());
    }

    /**
     * Prints the action bar title and subtitle, then one line per row with its name, its meta text
     * in brackets and "(send)" when the row's send button is visible; with no rows it prints the
     * empty text instead.
     */
    private static void printTab(AppHost host, Dropair activity, final FilesFragment tab) {
        final TextView emptyText = (TextView) tab.getView().findViewById(android.R.id.empty);
        // The empty text is set once the first listing has arrived.
        host.idleUntil(() -> emptyText.getText().length() > 0);
        System.out.println();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle()
                + " - " + activity.getSupportActionBar().getSubtitle());
        ListView list = tab.getListView();
        ListAdapter rows = list.getAdapter();
        if (rows.getCount() == 0) {
            System.out.println("  " + emptyText.getText());
        }
        for (int i = 0; i < rows.getCount(); i++) {
            // Passing a null convertView builds a fresh row for every position, so rows that are
            // not laid out on screen are printed too.
            View row = rows.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.list_resName)).getText()
                    + "  [" + ((TextView) row.findViewById(R.id.list_resMeta)).getText() + "]"
                    + (row.findViewById(R.id.send_button).getVisibility() == View.VISIBLE ? "  (send)" : ""));
        }
    }
}
