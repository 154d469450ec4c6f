package com.dorraren.qpair.dropair.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorraren.qpair.dropair.AppHost;
import com.dorraren.qpair.dropair.Dropair;
import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.adapters.FragmentPageAdapter;
import com.dorraren.qpair.dropair.transfer.QPairTransferController;
import com.dorraren.ultimatefiletransfer.transfer.AbstractController;
import com.dorraren.ultimatefiletransfer.transfer.Transfer;
import com.dorraren.ultimatefiletransfer.utils.Utils;
import com.lge.p2p.DeviceContext;
import com.lge.p2p.PeerIntent;
import com.lge.p2p.QPairStandIn;
import com.lge.qpair.api.r1.IPeerContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Device A is the app; device B is a second device context with its own controller. */
@RunWith(RobolectricTestRunner.class)
public class QPairTransferTest {
    private static final String DROPAIR = "/com.dorraren.qpair.dropair/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();
    /**
     * Files fetched from B are expected to land here.
     */
    private final File aDir = new File(ext, Environment.DIRECTORY_DOWNLOADS);
    private final File bDir = new File(ext, "b");
    private final DeviceContext bContext = new DeviceContext(app);
    /**
     * Filled with Random(7), so the content is the same on every run.
     */
    private final byte[] data = new byte[300000];
    private QPairStandIn.Device devB;
    private AppHost host;
    private Dropair activity;
    private QPairTransferController a, b;

    @Before
    public void setUp() throws Exception {
        devB = QPairStandIn.install(app).pairWithNewDevice(bContext);
        aDir.mkdirs();
        bDir.mkdirs();
        new Random(7).nextBytes(data);
        Files.write(new File(ext, "a.bin").toPath(), data);
        // Both of B's folders point at bDir, so files A sends land there and B's listings start
        // there.
        devB.set(DROPAIR + "remote_download_folder", bDir.getPath());
        devB.set(DROPAIR + "default_remote_folder", bDir.getPath());
        // Matches A's BSSID set below; sendButtonCopiesFileToPeerAndRemoteFileIsFetched later
        // changes it to force Bluetooth.
        devB.set(DROPAIR + "wifi_bssid", "02:00:00:00:00:01");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Loopback lets both controllers' sockets meet in this one process.
        wifi.setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // B is constructed directly; no service runs for it.
        b = new QPairTransferController(bContext, devB.peerContext());
        host = new AppHost();
        activity = host.launch(null).get();
        host.acceptEula();
        // The service creates its controller after launch, so the test polls until both exist.
        host.idleUntil(() -> host.service() != null && host.service().transferController != null);
        a = host.service().transferController;
        // Sent once the service is up so it reads the Wi-Fi state set above.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    @After
    public void tearDown() {
        // Both are shut down after every test, including a b that the test replaced.
        a.onShutdown();
        b.onShutdown();
    }

    /**
     * The shadow returns the current notification for an id, or null when none has been posted.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    /** A completion notification (only a whole transfer gets the open-file intent). */
    private boolean completed(int id) {
        Notification n = notification(id);
        return n != null && n.contentIntent != null;
    }

    private void clickSend(String name) {
        ListView list = ((FragmentPageAdapter) ((ViewPager) activity.findViewById(R.id.viewpager))
                .getAdapter()).getLocalFilesFragment().getListView();
        // Polls until the local list has loaded. The predicate clicks the first row whose name
        // matches and returns the click's result, which ends the polling.
        host.idleUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row.findViewById(R.id.list_resName)).getText().toString())) {
                    return row.findViewById(R.id.send_button).performClick();
                }
            }
            return false;
        });
        host.idle();
    }

    /** What a remote row's send button broadcasts (B runs no service to list its files). */
    private static Intent fetchRequest(File remote) {
        // The source path is the remote path with "<remote>" put in front.
        return new Intent("com.dorraren.qpair.dropair.action.REQUEST_REMOTE_FILE_TRANSFER")
                .putExtra("com.dorraren.qpair.dropair.extra.TRANSFER_TYPE", 13)
                .putExtra("com.dorraren.qpair.dropair.extra.SOURCE_PATH", "<remote>" + remote);
    }

    private void fetch(File remote) {
        app.sendBroadcast(fetchRequest(remote));
        host.idle();
    }

    @Test
    public void sendButtonCopiesFileToPeerAndRemoteFileIsFetched() throws Exception {
        clickSend("a.bin");
        File sent = new File(bDir, "a.bin");
        // On A, completion ids count up from 0 in transfer order: this send is 0, the fetch is 1
        // and the next fetch is 2.
        host.idleUntil(() -> sent.exists() && completed(0));
        assertArrayEquals(data, Files.readAllBytes(sent.toPath()));

        fetch(sent);
        File fetched = new File(aDir, "a.bin");
        host.idleUntil(() -> fetched.exists() && completed(1));
        assertArrayEquals(data, Files.readAllBytes(fetched.toPath()));

        // A later completion leaves the earlier notification its own open-file intent (both
        // devices post here, so its extras may be rewritten meanwhile; the object tells).
        File other = new File(bDir, "b.txt");
        Files.write(other.toPath(), data);
        fetch(other);
        host.idleUntil(() -> completed(2));
        // assertNotSame compares the PendingIntent objects, not their extras.
        assertNotSame(notification(0).contentIntent, notification(2).contentIntent);

        // The peer on another access point: Bluetooth
        devB.set(DROPAIR + "wifi_bssid", "02:00:00:00:00:02");
        fetch(sent);
        assertEquals(Transfer.METHOD_BT, a.getTransferMethod());
    }

    @Test
    public void nameClashWaitsForOverwriteOrSkipAndEscapingNameIsRefused() throws Exception {
        File mine = new File(aDir, "c.txt");
        File theirs = new File(bDir, "c.txt");
        Files.write(mine.toPath(), "mine".getBytes());
        Files.write(theirs.toPath(), "theirs".getBytes());
        // Another app can neither overwrite nor ask for a transfer.
        Transfer clash = new Transfer();
        clash.transferType = Transfer.TYPE_RECEIVE;
        clash.destinationPath = aDir.getPath();
        clash.filename = "c.txt";
        // A context for the QPair package stands in for another app. Its overwrite broadcast and
        // its fetch request must both change nothing and show no toast.
        Context other = app.createPackageContext(QPairStandIn.PACKAGE, 0);
        other.sendBroadcast(Transfer.transferToIntent(AbstractController.ACTION_CONFLICT_RESOLVE_OVERWRITE, clash));
        other.sendBroadcast(fetchRequest(new File(ext, "a.bin")));
        host.idle();
        assertEquals("mine", new String(Files.readAllBytes(mine.toPath())));
        assertEquals(null, ShadowToast.getLatestToast());
        // The first transfer of a fresh controller
        fetch(theirs);
        host.idleUntil(() -> notification(-1) != null);
        // The first clash posts at id -1, and its action 0 overwrites mine with theirs.
        notification(-1).actions[0].actionIntent.send();
        host.idleUntil(() -> mine.exists() && completed(0));
        assertEquals("theirs", new String(Files.readAllBytes(mine.toPath())));

        Files.write(theirs.toPath(), "newer".getBytes());
        fetch(theirs);
        // The second clash uses id -2; its action 1 removes the notification and leaves the file
        // as it was.
        host.idleUntil(() -> notification(-2) != null);
        notification(-2).actions[1].actionIntent.send();
        host.idleUntil(() -> notification(-2) == null);
        assertEquals("theirs", new String(Files.readAllBytes(mine.toPath())));

        // The name climbs out of aDir, so add refuses it and nothing appears at the top of
        // external storage.
        clash.sourcePath = bDir.getPath();
        clash.filename = "../c.txt";
        assertFalse(a.add(clash));
        assertFalse(new File(ext, "c.txt").exists());
    }

    @Test
    public void changedBytesAreAnsweredSoTheSenderDoesNotWait() throws Exception {
        // The test is the sending master and B the receiving slave; one byte arrives changed.
        try (ServerSocket master = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            bContext.sendBroadcast(new Intent(AbstractController.ACTION_INIT_REMOTE_SLAVE)
                    .putExtra(AbstractController.EXTRA_TRANSFER_METHOD, Transfer.METHOD_WIFI)
                    .putExtra(AbstractController.EXTRA_SERVER_ADDRESS,
                            InetAddress.getLoopbackAddress().getHostAddress())
                    .putExtra(AbstractController.EXTRA_SERVER_PORT, master.getLocalPort()));
            host.idle();
            // The ten-second timeouts make a hung controller fail the test instead of blocking it.
            master.setSoTimeout(10000);
            Socket slave = master.accept();
            Transfer put = new Transfer();
            put.filename = "n.txt";
            put.destinationPath = bDir.getPath();
            // PUT_FILE tells B that n.txt is coming into bDir before any bytes are written.
            bContext.sendBroadcast(Transfer.transferToIntent(AbstractController.ACTION_PUT_FILE, put));
            host.idle();
            // The digest is of "data" while the body sent is "dat4": the same length of 4 but the
            // last byte differs. B must still answer with 16 bytes, and those must not match the
            // digest that was sent.
            byte[] sent = Utils.getDigest("data".getBytes());
            OutputStream out = slave.getOutputStream();
            out.write(new byte[] {0x10, 0x55});
            out.write(Utils.longToByteArray(4));
            out.write(sent);
            out.write("dat4".getBytes());
            byte[] answer = new byte[16];
            slave.setSoTimeout(10000);
            new DataInputStream(slave.getInputStream()).readFully(answer);
            assertFalse(Arrays.equals(sent, answer));
        }
    }

    @Test
    @Config(shadows = PostedNotifications.class)
    public void failedTransfersNotifyTransferFailed() throws Exception {
        File theirs = new File(bDir, "ledger.csv");
        Files.write(theirs.toPath(), "theirs".getBytes());
        // With ext/download removed, the first fetch fails with result 101.
        File partFolder = new File(ext, "download");
        partFolder.delete();
        fetch(theirs);
        host.idleUntil(() -> failed("Failed to receive ledger.csv (result 101)") != null);

        partFolder.mkdirs();
        // Once ext/download exists again and aDir is gone, the fetch fails with result 199, and
        // that failure notification has no content intent.
        aDir.delete();
        fetch(theirs);
        host.idleUntil(() -> failed("Failed to receive ledger.csv (result 199)") != null);
        assertEquals(null, failed("Failed to receive ledger.csv (result 199)").contentIntent);

        // B's put request can't be sent: B's send fails instead of waiting for A's answer.
        b.unregister();
        // The proxy forwards every call to devB's peer context except one whose first argument is
        // a PUT_FILE PeerIntent; that call throws RemoteException.
        b = new QPairTransferController(bContext, (IPeerContext) Proxy.newProxyInstance(
                IPeerContext.class.getClassLoader(), new Class<?>[] {IPeerContext.class}, (link, call, args) -> {
                    if (args != null && args[0] instanceof PeerIntent && AbstractController.ACTION_PUT_FILE
                            .equals(((PeerIntent) args[0]).getIntent().getAction())) {
                        throw new RemoteException();
                    }
                    return call.invoke(devB.peerContext(), args);
                }));
        // The method is set to Wi-Fi on B directly, since this controller is new.
        b.setTransferMethod(Transfer.METHOD_WIFI);
        Transfer send = new Transfer();
        send.transferType = Transfer.TYPE_SEND;
        send.sourcePath = ext.getPath();
        send.destinationPath = aDir.getPath();
        send.filename = "a.bin";
        b.add(send);
        host.idleUntil(() -> failed("Failed to send a.bin (result 101)") != null);
    }

    /** The "Transfer failed" notification with this text, from all posted so far. */
    private Notification failed(String text) {
        // Every posted notification is searched, because a later notification from B can replace
        // A's notification under the same id.
        for (Notification n : PostedNotifications.posted) {
            if ("Transfer failed".equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return n;
            }
        }
        return null;
    }

    /** Keeps every posted notification: B's share A's ids, so a later one may replace A's. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * The CopyOnWriteArrayList lets failed() iterate while controller threads add to it.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Recorded first, then passed on, so the id lookups in notification() keep working.
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    @Test
    public void peerConnectFailureNotifiesAndItsTapReconnects() throws Exception {
        // A's request reaches no one; then B is sent to a port nobody listens on.
        b.unregister();
        clickSend("a.bin");
        b = new QPairTransferController(bContext, devB.peerContext());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        bContext.sendBroadcast(new Intent(AbstractController.ACTION_INIT_REMOTE_SLAVE)
                .putExtra(AbstractController.EXTRA_TRANSFER_METHOD, Transfer.METHOD_WIFI)
                .putExtra(AbstractController.EXTRA_SERVER_ADDRESS,
                        InetAddress.getLoopbackAddress().getHostAddress())
                .putExtra(AbstractController.EXTRA_SERVER_PORT, closed.getLocalPort()));
        // The connect failure is posted at Integer.MIN_VALUE. Tapping its content intent starts
        // the send again, and that send completes at id 0.
        host.idleUntil(() -> notification(Integer.MIN_VALUE) != null);

        notification(Integer.MIN_VALUE).contentIntent.send();
        File sent = new File(bDir, "a.bin");
        host.idleUntil(() -> sent.exists() && completed(0));
        assertArrayEquals(data, Files.readAllBytes(sent.toPath()));
    }
}
