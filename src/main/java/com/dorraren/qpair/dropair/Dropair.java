/*
 * Hosts the main screen: two pages of local and remote file lists under a sliding tab strip, a
 * toolbar and a navigation drawer, and it turns error broadcasts from the sync service into modal
 * dialogs. onCreate registers the error receiver, starts the sync service, wires up the pager,
 * tabs, toolbar and drawer, and shows the EULA popup if the preference reports it is not accepted.
 * A page change recolours the bars and points the back button at the fragment now shown, so back
 * presses reach that fragment first. onResume registers receivers, drops any pending error dialog
 * and starts the service again, and onPause and onDestroy unregister the receivers.
 */
package com.dorraren.qpair.dropair;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.service.QPairSyncService;
import com.dorraren.qpair.dropair.ui.AboutActivity;
import com.dorraren.qpair.dropair.ui.EulaPopupBuilder;
import com.dorraren.qpair.dropair.ui.SettingsActivity;
import com.dorraren.qpair.dropair.ui.widget.SlidingTabLayout;
import com.dorraren.qpair.dropair.util.PreferenceHelper;
import com.dorraren.qpair.dropair.util.Utils;

/**
 * Implements the drawer callbacks so NavigationDrawerFragment can report item taps to
 * onNavigationDrawerItemSelected.
 */
public class Dropair extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public static final String ACTION_CLOSE_DROPAIR_APP_ACTIVITY = "com.dorraren.qpair.dropair.ACTION_CLOSE_DROPAIR_ACTIVITY";
    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private Toolbar mToolbar;
    private SlidingTabLayout mSlidingTabLayout;

    private FragmentPageAdapter mFragmentPageAdapter;

    private ViewPager mViewPager;

    /**
     * Guards unregisterReceivers: setupReceivers sets it in onResume, and unregisterReceivers
     * clears it, so a pause followed by a destroy unregisters only once.
     */
    private boolean isReceiversRegistered = false;

    /** Dialog instance - displayed every time QPairService encountered */
    private Dialog errorDialog;

    /** QPair & Dropair service communication */
    private BroadcastReceiver errorDialogReceiver;
    private BroadcastReceiver remoteStateReceiver;

    /**
     * Starts true and turns false on any error broadcast, whatever its code; other classes read it
     * through isRemoteConnected().
     */
    private boolean isRemoteConnected = true;
    /**
     * Receives every back press while non-null; onCreate sets it to the local files fragment and
     * each page selection replaces it.
     */
    private OnBackPressedListener onBackPressedListener;

    /**
     * Allows only one error dialog at a time; it stays true until onResume clears it. An error code
     * that matches no case shows no dialog and leaves it false.
     */
    private boolean isErrorDialogShowingOnScreen = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before startService below, so a broadcast the service sends after it starts already
        // has a registered receiver.
        setupErrorDialogHandler();
        setContentView(R.layout.activity_dropair);
        // Also called in every onResume; calling startService on a running service only hands it
        // another start command.
        startService(new Intent(this, QPairSyncService.class));
        // The adapter keeps the local and remote fragments, which the page listener and the back
        // routing below get through its getters.
        mFragmentPageAdapter = new FragmentPageAdapter(this,getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mFragmentPageAdapter);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setDividerColors(Color.WHITE);
        mSlidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.local_bar));
        // Until a page is selected, back presses go to the local files fragment.
        setOnBackPressedListener(mFragmentPageAdapter.getLocalFilesFragment());

        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The two branches mirror each other: each points back presses at its fragment,
                // paints the toolbar, tabs and pager with its own colour resources, and asks the
                // fragment to rebuild its action bar. An index matching neither constant changes
                // nothing.
                if (i == FragmentPageAdapter.LOCAL_FILES_PAGE) {
                    setOnBackPressedListener(mFragmentPageAdapter.getLocalFilesFragment());
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.local_bar)));
                    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.local_bar));
                    mViewPager.setBackgroundColor(getResources().getColor(R.color.local_background));
                    mFragmentPageAdapter.getLocalFilesFragment().prepareActionBar();
                }
                if (i == FragmentPageAdapter.REMOTE_FILES_PAGE) {
                    setOnBackPressedListener(mFragmentPageAdapter.getRemoteFilesFragment());
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.remote_bar)));
                    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.remote_bar));
                    mViewPager.setBackgroundColor(getResources().getColor(R.color.remote_background));
                    mFragmentPageAdapter.getRemoteFilesFragment().prepareActionBar();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        // Installed on the tab strip, which was bound to the pager above, rather than on the pager
        // itself.
        mSlidingTabLayout.setOnPageChangeListener(onPageChangeListener);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must come before the getSupportActionBar() calls below and in the page listener, since
        // they style the action bar this toolbar becomes.
        setSupportActionBar(mToolbar);
        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links drawer opening and closing to the toolbar's home icon; the two strings describe
        // the open and closed states for accessibility.
        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,mToolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Dropair");
        // The drawer fragment comes from the layout; setUp gets the drawer container id and the
        // same DrawerLayout found above.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.drawer_linear,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        // Checked on every onCreate, so the popup shows again on each creation until the
        // preference reports acceptance.
        if (!preferenceHelper.isEulaAccepted()) {
            EulaPopupBuilder.create(this).show();
        }
    }


    /**
     * Builds the receiver that maps the service's error code to a dialog and registers it at once;
     * onCreate calls it before anything else.
     */
    public void setupErrorDialogHandler() {
        final IntentFilter errorBroadcasts = new IntentFilter();
        errorBroadcasts.addAction(DropairApp.ACTION_SERVICE_ERROR_DIALOG);

        // Used by the service to notify what happened
        errorDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(DropairApp.ACTION_SERVICE_ERROR_DIALOG)) {
                    // The logged code is -1 when the broadcast carries no error code extra.
                    Log.d("ErrorDialog","errorDialog intent called with " + intent.getIntExtra(DropairApp.EXTRA_ERROR_CODE,-1));
                    // Any error broadcast marks the remote side as disconnected, even when no
                    // dialog is shown for it.
                    isRemoteConnected = false;
                    // While a dialog is up, later broadcasts only update isRemoteConnected and
                    // show nothing.
                    if (!isErrorDialogShowingOnScreen) {
                        // Set before the switch; the default case clears it again.
                        isErrorDialogShowingOnScreen = true;
                        // For example, ERROR_QPAIR_NOT_RUNNING picks the second case and shows a
                        // launch-or-quit dialog, while a broadcast without the extra reads -1 and
                        // falls to default.
                        switch (intent.getIntExtra(DropairApp.EXTRA_ERROR_CODE, -1)) {
                            //
                            // Disconnected from service
                            case QPairSyncService.ERROR_QPAIR_BIND_FAILED:
                                // Every dialog here closes the activity from each of its buttons,
                                // and setCanceledOnTouchOutside(false) keeps a tap outside the
                                // dialog from dismissing it.
                                errorDialog = new AlertDialog.Builder(Dropair.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.dialog_qpair_bind_failed)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Dropair.this.finish();
                                            }
                                        }).create();
                                errorDialog.setCanceledOnTouchOutside(false);
                                errorDialog.show();
                                break;
                            //
                            // QPairService is not running
                            case QPairSyncService.ERROR_QPAIR_NOT_RUNNING:
                                AlertDialog.Builder builder = new AlertDialog.Builder(Dropair.this);
                                builder.setMessage(R.string.dialog_qpair_not_running)
                                        .setTitle(R.string.app_name)
                                        .setPositiveButton(R.string.dialog_launch_qpair_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Launches QPair with the application context, then
                                                // closes this screen in the same tap.
                                                Utils.launchQPairApp(getApplicationContext());
                                                Dropair.this.finish();
                                            }
                                        })
                                        .setNegativeButton(R.string.dialog_quit_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Dropair.this.finish();
                                            }
                                        });
                                errorDialog = builder.create();
                                errorDialog.setCanceledOnTouchOutside(false);
                                errorDialog.show();
                                break;
                            //
                            // QPair isn't installed!
                            case QPairSyncService.ERROR_QPAIR_NOT_INSTALLED:
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(Dropair.this);
                                builder2.setMessage(R.string.dialog_qpair_not_installed)
                                        .setTitle(R.string.app_name)
                                        .setPositiveButton(R.string.dialog_get_qpair_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Opens the QPair store listing with the application
                                                // context, then closes this screen.
                                                Utils.launchQPairOnGooglePlay(getApplicationContext());
                                                Dropair.this.finish();
                                            }
                                        })
                                        .setNegativeButton(R.string.dialog_quit_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Dropair.this.finish();
                                            }
                                        });
                                errorDialog = builder2.create();
                                errorDialog.setCanceledOnTouchOutside(false);
                                errorDialog.show();
                                break;
                            //
                            // Device isn't paired
                            case QPairSyncService.ERROR_QPAIR_NOT_CONNECTED:
                                errorDialog = new AlertDialog.Builder(Dropair.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.dialog_qpair_not_paired)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Dropair.this.finish();
                                            }
                                        }).create();
                                errorDialog.setCanceledOnTouchOutside(false);
                                errorDialog.show();
                                break;
                            //
                            // Version mismatch between devices
                            case QPairSyncService.ERROR_QPAIR_VER_MISMATCH:
                                errorDialog = new AlertDialog.Builder(Dropair.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.dialog_qpair_version_mismatch)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Dropair.this.finish();
                                            }
                                        }).create();
                                errorDialog.setCanceledOnTouchOutside(false);
                                errorDialog.show();
                                break;
                            // ERROR_QPAIR_NOT_PAIRED, -1 and any other value show nothing, and block no
                            // later dialog.
                            default:
                                isErrorDialogShowingOnScreen = false;
                                break;
                        }
                    }
                }
            }
        };
        // The filter holds only the error action, which the check at the top of onReceive matches
        // again.
        registerReceiver(errorDialogReceiver, errorBroadcasts);
    }

    /**
     * Returns the pager index; compare it with FragmentPageAdapter.LOCAL_FILES_PAGE or
     * REMOTE_FILES_PAGE.
     */
    public int getCurrentShowingFragment() {
        return  mViewPager.getCurrentItem();
    }

    public boolean isRemoteConnected() {
        return isRemoteConnected;
    }

    /**
     * Sets the flag first, then registers only the error receiver, skipping that step if the
     * receiver is null.
     */
    private void setupReceivers() {
        isReceiversRegistered = true;

        if (errorDialogReceiver != null) {
            registerReceiver(errorDialogReceiver, new IntentFilter(DropairApp.ACTION_SERVICE_ERROR_DIALOG));
        }
    }

    /**
     * Does nothing unless setupReceivers ran since the last call; each receiver is unregistered
     * only when it is non-null.
     */
    private void unregisterReceivers() {
        if (isReceiversRegistered) {
            isReceiversRegistered = false;
            if (errorDialogReceiver != null) {
                unregisterReceiver(errorDialogReceiver);
            }
            if (remoteStateReceiver != null) {
                unregisterReceiver(remoteStateReceiver);
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        setupReceivers();
        // Coming back to the screen dismisses an old error dialog and clears the one-dialog lock,
        // so a broadcast after the service restart below can raise a new one.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
            isErrorDialogShowingOnScreen = false;
        }
        startService(new Intent(this, QPairSyncService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are off while paused, so error broadcasts sent then are not received and show
        // no dialog.
        unregisterReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        // The dialog is dismissed so it doesn't outlive the activity window; the field is not
        // cleared here.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }


    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d("NN","position - " + position);
        // Only positions 1 to 3 act; any other position, 0 included, just gets logged.
        switch (position) {
            case 1:
                Toast.makeText(this,"Sorry sync isn't implemented yet!",Toast.LENGTH_LONG).show();
                break;
            case 2:
                startActivity(new Intent(this,SettingsActivity.class));
                break;
            case 3:
                startActivity(new Intent(this,AboutActivity.class));
                break;
        }
    }

    /**
     * Called from onCreate and on every page selection; null restores the default back behaviour
     * in onBackPressed.
     */
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lets a listener fall back to the default back action; calling this.onBackPressed() instead
     * would send the press straight back to the listener.
     */
    public void activityOnBackPressed() {
        super.onBackPressed();
    }


    /**
     * Receives the back button presses forwarded by this activity.
     */
    public interface OnBackPressedListener {
        /**
         * Back button pressed event
         */
        void onBackPressed();
    }

}
