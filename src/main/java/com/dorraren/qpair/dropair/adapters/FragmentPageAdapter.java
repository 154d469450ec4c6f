/*
 * Supplies a two-page pager of FilesFragment instances, with local files at page 0 and remote
 * files at page 1 and page titles taken from string resources. The constructor builds both
 * fragments with a type argument. It then swaps in any FilesFragment the fragment manager
 * restored, so getItem and the two getters hand out the instances actually shown.
 */
package com.dorraren.qpair.dropair.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.ui.FilesFragment;

public class FragmentPageAdapter extends FragmentStatePagerAdapter {

    public static final int LOCAL_FILES_PAGE = 0;
    public static final int REMOTE_FILES_PAGE = 1;

    /**
     * Used only to resolve the page titles.
     */
    private Context mContext;

    private FilesFragment localFilesFragment;
    private FilesFragment remoteFilesFragment;


    public FragmentPageAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.mContext = context;

        // Both fragments are created up front and kept (or the restored ones, below), so getItem
        // returns the same instances and callers can reach them through the getters.
        this.localFilesFragment = new FilesFragment();
        Bundle localFilesFragmentArguments = new Bundle();
        // The type argument LOCAL_FILES_FRAGMENT or REMOTE_FILES_FRAGMENT matches LOCAL_FILES_PAGE
        // and REMOTE_FILES_PAGE.
        localFilesFragmentArguments.putInt(FilesFragment.FILES_FRAGMENT_TYPE_ARGUMENT, FilesFragment.LOCAL_FILES_FRAGMENT);
        this.localFilesFragment.setArguments(localFilesFragmentArguments);

        this.remoteFilesFragment = new FilesFragment();
        Bundle remoteFilesFragmentArguments = new Bundle();
        remoteFilesFragmentArguments.putInt(FilesFragment.FILES_FRAGMENT_TYPE_ARGUMENT, FilesFragment.REMOTE_FILES_FRAGMENT);
        this.remoteFilesFragment.setArguments(remoteFilesFragmentArguments);

        // A recreated activity's pager shows the pages the fragment manager restored, so the
        // getters must return those.
        if (fm.getFragments() != null) {
            for (Fragment restored : fm.getFragments()) {
                if (restored instanceof FilesFragment) {
                    // Any restored FilesFragment whose type argument is not the remote value is
                    // taken as the local one; if several qualify, the last in the manager's list
                    // wins.
                    if (restored.getArguments().getInt(FilesFragment.FILES_FRAGMENT_TYPE_ARGUMENT) == REMOTE_FILES_PAGE) {
                        this.remoteFilesFragment = (FilesFragment) restored;
                    } else {
                        this.localFilesFragment = (FilesFragment) restored;
                    }
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Any position other than REMOTE_FILES_PAGE, including out-of-range ones, yields the local
        // fragment.
        switch (position) {
            case REMOTE_FILES_PAGE:
                fragment = this.remoteFilesFragment;
                break;

            case LOCAL_FILES_PAGE:
            default:
                fragment = this.localFilesFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the page constants 0 and 1.
        return 2;
    }

    public FilesFragment getLocalFilesFragment() {
        return localFilesFragment;
    }

    public FilesFragment getRemoteFilesFragment() {
        return remoteFilesFragment;
    }

    /**
     * Follows the same fallback as getItem: position 1 gets the remote title, every other position
     * gets the local one.
     */
    public CharSequence getPageTitle(int position) {
        String title;

        switch (position) {
            case REMOTE_FILES_PAGE:
                title = mContext.getString(R.string.title_remote_files);
                break;

            case LOCAL_FILES_PAGE:
            default:
                title = mContext.getString(R.string.title_local_files);
                break;
        }

        return title;
    }

}
