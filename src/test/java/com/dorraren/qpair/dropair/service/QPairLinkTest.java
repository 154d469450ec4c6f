package com.dorraren.qpair.dropair.service;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorraren.qpair.dropair.AppHost;
import com.dorraren.qpair.dropair.Dropair;
import com.dorraren.qpair.dropair.DropairApp;
import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.util.PreferenceHelper;
import com.lge.p2p.DeviceContext;
import com.lge.p2p.QPairStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class QPairLinkTest {
    /**
     * Key prefix under which the app's values are stored on a QPair device, both this one and the
     * peer.
     */
    private static final String DROPAIR = "/com.dorraren.qpair.dropair/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachQPairStateErrorShowsItsDialogOnTheMainScreen() {
        // Not installed must run before the stand-in is installed, unbindable last (it can't be undone).
        showsDialog(null, R.string.dialog_qpair_not_installed, BUTTON_POSITIVE, "market://details?id=com.lge.p2p");
        // Both calls with a null setup run before anything is installed, so the app finds no
        // QPair. The positive button opens the store Uri; the negative button starts nothing.
        showsDialog(null, R.string.dialog_qpair_not_installed, BUTTON_NEGATIVE, null);
        // With QPair switched off, the positive button is expected to start an activity from the
        // com.lge.p2p package rather than a Uri.
        showsDialog(d -> d.set("/qpair/is_on", "false"), R.string.dialog_qpair_not_running, BUTTON_POSITIVE, "com.lge.p2p");
        showsDialog(d -> d.set("/qpair/is_connected", "false"), R.string.dialog_qpair_not_paired, BUTTON_POSITIVE, null);
        showsDialog(d -> d.set("/qpair/version", "4200250"), R.string.dialog_qpair_version_mismatch, BUTTON_POSITIVE, null);
        // The unbindable declaration is made on the application's shadow and stays for the rest of
        // the test, which is why it comes last.
        showsDialog(d -> shadowOf(app).declareActionUnbindable("com.lge.qpair.api.r2.action_service"),
                R.string.dialog_qpair_bind_failed, BUTTON_POSITIVE, null);
    }

    /** started: the store Uri or the package of the activity the button starts, or null. */
    private void showsDialog(Consumer<QPairStandIn.Device> setup, int message, int button, String started) {
        if (setup != null) {
            setup.accept(QPairStandIn.install(app).thisDevice());
        }
        AppHost host = new AppHost();
        ActivityController<Dropair> main = host.launch(null);
        host.acceptEula();
        // The latest alert dialog is taken, which after the EULA has been accepted is the QPair
        // error dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.idle();
        // Whichever button is pressed, the main screen finishes.
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Intents that carry data are compared by their data string and the others by their
        // component's package; when nothing was started, the expected value is null.
        assertEquals(started, next == null ? null
                : next.getData() != null ? next.getDataString() : next.getComponent().getPackageName());
        // The activity is torn down here so that the next call launches a fresh one.
        main.pause().stop().destroy();
    }

    @Test
    public void connectionChangedStartsTheServiceOnlyWhenConnected() {
        AppHost host = new AppHost();
        // A connected value of true is expected to start QPairSyncService and to toast the
        // connected text.
        app.sendBroadcast(new Intent("com.lge.qpair.CONNECTION_CHANGED").putExtra("com.lge.qpair.connected", true));
        host.idle();
        assertEquals(QPairSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("QPair is Connected", ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent("com.lge.qpair.CONNECTION_CHANGED").putExtra("com.lge.qpair.connected", false));
        host.idle();
        // The first start was already taken off the queue above, so a null result shows that the
        // disconnect started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("QPair is Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityChangesPublishWifiAndACheckRevalidatesQPair() throws Exception {
        // The device handle is kept so the values the app writes to it can be read back.
        QPairStandIn.Device device = QPairStandIn.install(app).thisDevice();
        AppHost host = launch();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        // The Wi-Fi info must be set before the broadcast, which makes the app read it.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        connectivityChange(host, NetworkInfo.State.CONNECTED);
        // The address below works out as 20*16777216 + 1*65536 + 168*256 + 192 = 335653056.
        assertEquals("02:00:00:00:00:01", device.get(DROPAIR + "wifi_bssid"));
        // 192.168.1.20 as WifiInfo's int (first byte lowest)
        assertEquals("335653056", device.get(DROPAIR + "wifi_ip"));

        // A disconnect removes both keys instead of leaving stale values.
        connectivityChange(host, NetworkInfo.State.DISCONNECTED);
        assertNull(device.get(DROPAIR + "wifi_bssid"));
        assertNull(device.get(DROPAIR + "wifi_ip"));

        // A code with no dialog blocks none of the later ones.
        app.sendBroadcast(new Intent(DropairApp.ACTION_SERVICE_ERROR_DIALOG).putExtra(DropairApp.EXTRA_ERROR_CODE, 5));
        // The error code is broadcast first, and the check that follows must still produce its
        // dialog.
        host.idle();
        // Pairing is turned off after launch, so only the check broadcast can make the app notice
        // it.
        device.set("/qpair/is_connected", "false");
        app.sendBroadcast(new Intent(DropairApp.ACTION_CHECK_CONNECTIVITY));
        host.idle();
        assertEquals(app.getString(R.string.dialog_qpair_not_paired),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void connectivityChange(AppHost host, NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo with the given state is installed, then CONNECTIVITY_ACTION makes
        // the app re-read it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    @Test
    public void connectedServiceSwapsFolderPreferencesWithThePeer() {
        QPairStandIn standIn = QPairStandIn.install(app);
        // The peer gets its own DeviceContext, and its folders are set before launch so the
        // service finds them at start.
        QPairStandIn.Device peer = standIn.pairWithNewDevice(new DeviceContext(app));
        peer.set(DROPAIR + "remote_download_folder", "/peer/download");
        peer.set(DROPAIR + "default_remote_folder", "/peer/start");
        AppHost host = launch();
        PreferenceHelper prefs = new PreferenceHelper(app);
        assertEquals("/peer/download", prefs.getPrefRemoteDownloadFolder());
        assertEquals("/peer/start", prefs.getPrefDefaultRemoteFolder());
        // The swap runs both ways: this device publishes its download and default local folders
        // under the keys the peer's values were read from.
        assertEquals(prefs.getPrefDownloadFolder(), standIn.thisDevice().get(DROPAIR + "remote_download_folder"));
        assertEquals(prefs.getPrefDefaultLocalFolder(), standIn.thisDevice().get(DROPAIR + "default_remote_folder"));

        peer.set(DROPAIR + "remote_download_folder", "/peer/inbox");
        peer.set(DROPAIR + "default_remote_folder", "/peer/home");
        // Later changes on the peer reach the preferences after idling, with no relaunch.
        host.idle();
        assertEquals("/peer/inbox", prefs.getPrefRemoteDownloadFolder());
        assertEquals("/peer/home", prefs.getPrefDefaultRemoteFolder());
    }

    /**
     * Launches, accepts the EULA and requires that the service did not stop itself, which the
     * service tests rely on.
     */
    private AppHost launch() {
        AppHost host = new AppHost();
        host.launch(null);
        host.acceptEula();
        assertFalse(shadowOf(host.service()).isStoppedBySelf());
        return host;
    }
}
