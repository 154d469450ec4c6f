package com.dorraren.qpair.dropair;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dorraren.qpair.dropair.service.QPairSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for the app under Robolectric, and no more: it creates the sync service
 * when the app starts it (Robolectric only records startService), runs the main looper, and has
 * external storage's download folder, as a phone has it.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<QPairSyncService> service;

    public AppHost() {
        // Created up front so the download folder exists before the app looks for it.
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
    }

    /** Launches Dropair as the launcher does, with intent (null for the launcher's). */
    public ActivityController<Dropair> launch(Intent intent) {
        ActivityController<Dropair> controller = Robolectric.buildActivity(Dropair.class, intent);
        controller.create();
        // Services started in onCreate run before onStart, as on a phone.
        runStartedServices();
        controller.start().postCreate(null).resume().visible();
        // And those started from onStart or onResume run after them.
        runStartedServices();
        return controller;
    }

    /** Creates the sync service on its first start (or after it stopped itself), as Android does. */
    public void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            // Starts of any other service are taken off the queue and dropped.
            if (started.getComponent() == null
                    || !started.getComponent().getClassName().equals(QPairSyncService.class.getName())) {
                continue;
            }
            // A service that stopped itself is destroyed and a fresh one is created for the new
            // start.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(QPairSyncService.class, started).create();
            }
            // Every start is delivered with startId 1 and flags 0.
            service.withIntent(started).startCommand(0, 1);
            // Work the service posts runs before the next queued start is handled.
            idle();
        }
        idle();
    }

    public QPairSyncService service() {
        return service == null ? null : service.get();
    }

    /** The EULA popup shown last (the remote tab's loading dialog may have come after it). */
    public AlertDialog eula() {
        AlertDialog eula = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getTitle gives a CharSequence, so it is turned into a String before comparing.
            if (dialog instanceof AlertDialog && app.getString(R.string.eula_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                // Overwritten on each match, so the last shown EULA popup wins.
                eula = (AlertDialog) dialog;
            }
        }
        return eula;
    }

    /** Presses the EULA popup's accept button, as a user does. */
    public void acceptEula() {
        // Throws NullPointerException when no EULA popup has been shown.
        eula().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    public void idleUntil(BooleanSupplier condition) {
        // Wall-clock limit of 10 s; the loop polls about every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            // Each round runs started services and idles the main looper, so posted task results
            // can arrive.
            runStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
