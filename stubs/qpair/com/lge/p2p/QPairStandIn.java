/*
 * Plain stand-in for LG's QPair app (a host program, package com.lge.p2p) used by the
 * Robolectric tests and the app's start command. It is not the real QPair.
 */
package com.lge.p2p;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lge.qpair.api.r1.IPeerContext;
import com.lge.qpair.api.r1.IPeerIntent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the stand-in. install() makes QPair look present on this device: the package
 * with a launcher activity, the property provider and the bindable IPeerContext service. By
 * default this device is paired with itself (loopback).
 */
public final class QPairStandIn {
    public static final String PACKAGE = "com.lge.p2p";
    public static final String AUTHORITY = "com.lge.qpair.property";
    public static final String ACTION_SERVICE = "com.lge.qpair.api.r2.action_service";

    private static volatile QPairStandIn installed;

    private final Application app;
    private final Device thisDevice;

    private QPairStandIn(Application app) {
        this.app = app;
        this.thisDevice = new Device(app, app, "this device", "00:11:22:33:44:55");
        thisDevice.peer = thisDevice;
    }

    /** Installs a fresh stand-in into the given application, replacing any earlier one. */
    public static QPairStandIn install(Application app) {
        QPairStandIn standIn = new QPairStandIn(app);
        installed = standIn;

        ShadowPackageManager packageManager = Shadows.shadowOf(app.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.versionName = "4.2.0";
        packageInfo.setLongVersionCode(4200251);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".QPairActivity");
        packageManager.addActivityIfNotPresent(launcher);
        if (packageManager.getIntentFiltersForActivity(launcher).isEmpty()) {
            IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
            launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(launcher, launcherFilter);
        }

        Robolectric.setupContentProvider(QPairPropertyProvider.class, AUTHORITY);

        // Robolectric matches the bind intent with Intent.filterEquals: action and package here.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_SERVICE).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".QPairService"),
                standIn.thisDevice.peerContext().asBinder());
        return standIn;
    }

    /** The stand-in installed last, or null. */
    static QPairStandIn installed() {
        return installed;
    }

    public Device thisDevice() {
        return thisDevice;
    }

    /**
     * Makes a second device whose broadcasts go to deviceContext (normally a DeviceContext) and
     * pairs it with this device both ways.
     */
    public Device pairWithNewDevice(Context deviceContext) {
        Device other = new Device(app, deviceContext, "peer device", "00:11:22:33:44:66");
        unpair();
        thisDevice.peer = other;
        other.peer = thisDevice;
        return other;
    }

    /** Leaves this device without a peer. */
    public void unpair() {
        Device old = thisDevice.peer;
        thisDevice.peer = null;
        if (old != null && old.peer == thisDevice) {
            old.peer = null;
        }
    }

    /** One device: its /local values, the context its broadcasts go to, and its peer. */
    public static final class Device {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Application app;
        private final Context context;
        private final IPeerContext peerContext = new PeerContext();
        private volatile Device peer;

        Device(Application app, Context context, String name, String bluetoothAddress) {
            this.app = app;
            this.context = context;
            values.put("/qpair/is_on", "true");
            values.put("/qpair/is_connected", "true");
            values.put("/qpair/version", "4200251");
            values.put("/qpair/device_type", "phone");
            values.put("/qpair/device_name", name);
            values.put("/qpair/bluetooth_address", bluetoothAddress);
        }

        /** Returns the value at a path like "/qpair/is_on", or null. */
        public String get(String path) {
            return values.get(path);
        }

        /** Sets (null removes) the value at path and notifies observers of /local and /peer. */
        public void set(String path, String value) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            app.getContentResolver().notifyChange(
                    Uri.parse("content://" + AUTHORITY + "/local" + path), null);
            app.getContentResolver().notifyChange(
                    Uri.parse("content://" + AUTHORITY + "/peer" + path), null);
        }

        /** The paired device, or null. */
        public Device peer() {
            return peer;
        }

        /** This device's IPeerContext: what it asks for is done on its peer. */
        public IPeerContext peerContext() {
            return peerContext;
        }

        /** Delivers broadcasts on the peer; the app asks for nothing else. */
        private final class PeerContext extends IPeerContext.Stub {
            private void broadcast(IPeerIntent peerIntent) {
                Device to = peer;
                if (to != null && peerIntent instanceof PeerIntent) {
                    to.context.sendBroadcast(((PeerIntent) peerIntent).getIntent());
                }
            }

            @Override
            public IPeerIntent newPeerIntent() {
                return new PeerIntent();
            }

            @Override
            public void sendBroadcastOnPeer(IPeerIntent intent, IPeerIntent errorCallback) {
                broadcast(intent);
            }

            @Override
            public void sendBroadcastOnPeer2(IPeerIntent intent, IPeerIntent successCallback,
                    IPeerIntent errorCallback) {
                broadcast(intent);
            }

            @Override
            public void startActivityOnPeer(IPeerIntent intent, IPeerIntent errorCallback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void startActivityOnPeer2(IPeerIntent intent, IPeerIntent successCallback,
                    IPeerIntent errorCallback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void startServiceOnPeer(IPeerIntent intent, IPeerIntent errorCallback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void startServiceOnPeer2(IPeerIntent intent, IPeerIntent successCallback,
                    IPeerIntent errorCallback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void startServiceOnPeerWithFile(IPeerIntent intent, String destinationFileName,
                    IPeerIntent errorCallback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void startServiceOnPeerWithFile2(IPeerIntent intent, String destinationFileName,
                    IPeerIntent successCallback, IPeerIntent errorCallback) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
