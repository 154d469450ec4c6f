/*
 * Shows the drawer's entries as a single-choice list and turns a tap into a callback to the host
 * activity. The activity becomes the callback in onAttach and is dropped in onDetach. setUp must
 * run after the view exists to link the drawer, so that a tap also closes it. A tap checks the
 * row, closes the drawer if it is linked, then reports the position.
 */
package com.dorraren.qpair.dropair;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer's item list. A tap closes the drawer and reports the item's position to
 * the hosting activity: 0 files, 1 sync, 2 settings, 3 about.
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks; otherwise this cast throws
        // ClassCastException and the fragment cannot attach.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        // Single choice keeps at most one row checked, and the activated row layout below
        // highlights that row.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigation_drawer_items)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Joins the fragment to the drawer whose content is the view fragmentId.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // getActivity() is non-null only while attached, so setUp belongs after onAttach; the view
        // found here is the one closeDrawer later acts on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    private void selectItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        // Null until setUp runs; before that a tap still checks the row and reports it but leaves
        // the drawer alone.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // Null after onDetach, so a late tap reports nothing.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
