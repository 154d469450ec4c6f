/*
 * Plain stand-in for LG's QPair app (a host program, package com.lge.p2p) used by the
 * Robolectric tests and the app's start command. It is not the real QPair.
 */
package com.lge.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of a second device living in the same process. It keeps its own broadcast
 * receivers, so broadcasts sent to it reach only receivers registered on it. Everything else
 * (system services, files, resources, content resolver) is the base context's.
 */
public class DeviceContext extends ContextWrapper {
    private final List<Registration> receivers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeviceContext(Context base) {
        super(base);
    }

    /** Returns this, so code that asks for the application context keeps this device. */
    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return register(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return register(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
            String broadcastPermission, Handler scheduler) {
        return register(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
            String broadcastPermission, Handler scheduler, int flags) {
        return register(receiver, filter);
    }

    private Intent register(BroadcastReceiver receiver, IntentFilter filter) {
        if (receiver != null) {
            synchronized (receivers) {
                receivers.add(new Registration(receiver, filter));
            }
        }
        // Always returns null, unlike Android, which returns the current sticky intent that
        // matches the filter.
        return null;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.removeIf(r -> r.receiver == receiver);
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        List<Registration> targets = new ArrayList<>();
        synchronized (receivers) {
            for (Registration r : receivers) {
                // Matches by action only, unlike Android, which also checks the filter's
                // categories and data.
                if (r.filter.matchAction(intent.getAction())) {
                    targets.add(r);
                }
            }
        }
        for (Registration r : targets) {
            final Intent copy = new Intent(intent);
            mainHandler.post(() -> r.receiver.onReceive(this, copy));
        }
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        sendBroadcast(intent);
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
