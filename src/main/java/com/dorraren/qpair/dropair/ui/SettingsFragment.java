/*
 * Shows the app's settings screen from an XML preference resource and lets the user change the
 * local folder and download folder through a text dialog. onCreate reads four stored folder paths,
 * falling back to external-storage defaults, and shows each as its preference's summary. The
 * folder dialog takes its starting text from that summary; on a valid directory it commits the new
 * path, updates the summary and mirrors the value to a content provider through an
 * update-then-insert. Other entries open licence dialogs, and nested preference screens get an
 * action-bar up button that dismisses them.
 */
package com.dorraren.qpair.dropair.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.dorraren.qpair.dropair.R;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.License;
import de.psdev.licensesdialog.model.Notice;

import java.io.File;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Folder paths read in onCreate; only used to fill the initial summaries, and not refreshed
     * when the dialog saves a new value.
     */
    String defaultLocalFolder;
    String defaultRemoteFolder;
    String downloadFolder;
    String remoteDownloadFolder;
    SharedPreferences preferences;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be fetched before the getString calls below, which read from it.
        preferences = getPreferenceManager().getSharedPreferences();
        addPreferencesFromResource(R.xml.preferences);
        // If the key has never been saved, the external storage root is shown instead.
        defaultLocalFolder = preferences
                .getString("prefDefaultLocalFolder", Environment.getExternalStorageDirectory().getAbsolutePath());
        // Default download path is the storage root plus DIRECTORY_DOWNLOADS, e.g. /sdcard becomes
        // /sdcard/Download.
        downloadFolder = preferences
                .getString("prefDownloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS);
        defaultRemoteFolder = preferences
                .getString("prefDefaultRemoteFolder", Environment.getExternalStorageDirectory().getAbsolutePath());
        remoteDownloadFolder = preferences
                .getString("prefRemoteDownloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS);

        Preference defaultLocalFolderPref = findPreference("prefDefaultLocalFolder");
        Preference downloadFolderPref = findPreference("prefDownloadFolder");
        Preference defaultRemoteFolderPref = findPreference("prefDefaultRemoteFolder");
        Preference remoteDownloadFolderPref = findPreference("prefRemoteDownloadFolder");

        // The summary is also the dialog's starting text, so it must be set before any click can
        // open the dialog.
        defaultLocalFolderPref.setSummary(defaultLocalFolder);
        downloadFolderPref.setSummary(downloadFolder);

        defaultRemoteFolderPref.setSummary(defaultRemoteFolder);
        remoteDownloadFolderPref.setSummary(remoteDownloadFolder);

        defaultLocalFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setFolderSelectionDialog(preference);
                // Returning false leaves the click unconsumed, so default preference handling
                // still runs after the dialog opens.
                return false;
            }
        });

        downloadFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setFolderSelectionDialog(preference);
                return false;
            }
        });

        // Returning true here marks the click as handled once the dialog is shown.
        Preference openSourceLicenses = findPreference("prefOpenSourceLicenses");
        openSourceLicenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                generateOpenSourceDialog(getView());
                return true;
            }
        });

        Preference eula = findPreference("prefEULA");
        eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                generateEULADialog();
                return true;
            }
        });

    }

    /**
     * Builds and shows an edit dialog for one folder preference; the saved value only changes when
     * OK is pressed with a path that passes validation.
     */
    public void setFolderSelectionDialog(final Preference preference) {
        // Relies on a summary already being set (onCreate does this); a null summary would throw
        // here.
        String currentValue = preference.getSummary().toString();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(preference.getTitle());
        final EditText input = new EditText(getActivity());
        input.setText(currentValue);
        // Puts the cursor after the last character so the user can append to the path.
        input.setSelection(input.getText().length());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setIcon(R.drawable.filetype_dir);

        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File fileToValidate = new File(input.getText()
                                .toString());
                        // The path must both exist and be a directory; a missing path or a plain
                        // file only shows a toast and leaves everything unchanged.
                        if (!fileToValidate.exists()
                                || !fileToValidate.isDirectory()) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.invalid_folder,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // commit writes synchronously, so the new value is stored before the
                            // summary and provider are updated.
                            preference
                                    .getEditor()
                                    .putString(preference.getKey(),
                                            input.getText().toString())
                                    .commit();
                            // Updating the summary makes the next dialog open with the newly saved
                            // path.
                            preference.setSummary(input.getText());
                            setQPairRemoteProperty(preference.getKey(),
                                    input.getText().toString());
                        }
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    /**
     * Copies a saved folder to a content provider using an upsert: update first, and insert only
     * when the update touched zero rows. Keys other than the two handled here are ignored.
     */
    @SuppressWarnings("deprecation")
    private void setQPairRemoteProperty(String key, String value) {
        if (key.equals("prefDefaultLocalFolder")) {
            ContentValues defaultLocalFolder = new ContentValues();
            defaultLocalFolder.put("", value);
            Uri defaultLocalFolderUri = Uri
                    .parse("content://com.lge.qpair.property/local/com.dorraren.qpair.dropair/default_remote_folder");
            if (getActivity().getContentResolver().update(
                    defaultLocalFolderUri, defaultLocalFolder, null, null) == 0) {
                getActivity().getContentResolver().insert(
                        defaultLocalFolderUri, defaultLocalFolder);
            }

        } else if (key.equals("prefDownloadFolder")) {
            ContentValues defaultLocalDownloadFolder = new ContentValues();
            defaultLocalDownloadFolder.put("", value);
            Uri defaultLocalDownloadFolderUri = Uri.parse(
                    "content://com.lge.qpair.property/local/com.dorraren.qpair.dropair/remote_download_folder");
            if (getActivity().getContentResolver().update(
                    defaultLocalDownloadFolderUri,
                    defaultLocalDownloadFolder, null, null) == 0) {
                getActivity().getContentResolver().insert(
                        defaultLocalDownloadFolderUri,
                        defaultLocalDownloadFolder);
            }
        }
    }

    /**
     * Shows the app's licence agreement in a licences dialog, wrapping the fixed text in an ad-hoc
     * License object.
     */
    public void generateEULADialog() {
        String name = getString(R.string.app_name);

        License license = new License() {
            @Override
            public String getName() {
                return "End User License Agreement";
            }

            @Override
            public String readSummaryTextFromResources(Context context) {
                // Summary and full text are the same string, so the dialog shows the whole
                // agreement either way.
                return getEULA_en();

            }

            @Override
            public String readFullTextFromResources(Context context) {
                return getEULA_en();

            }

            @Override
            public String getVersion() {
                return "1.0";
            }

            @Override
            public String getUrl() {
                // No URL is supplied for this licence.
                return null;
            }
        };

        // Pairs the app name with the licence so the dialog has a single notice to list.
        Notice notice = new Notice(name, "http://www.app-maker.example",
                "Copyright 2014 Example Developer <developer@app-maker.example>", license);
        new LicensesDialog.Builder(getActivity()).setNotices(notice).build()
                .show();
    }

    public void generateOpenSourceDialog(View openSources) {
        // Notices come from a raw resource rather than being built in code.
        new LicensesDialog.Builder(getActivity())
                .setNotices(R.raw.opensource_notices).build().show();
    }

    /**
     * Static and free of context, so the anonymous License can call it without a fragment
     * reference.
     */
    public static String getEULA_en() {

        return "This license agreement is a binding agreement between the user of the software (an individual person or a company described as a user) and Example Developer, which own all rights to the software, documentation and online available material.\nIn this agreement \"SOFTWARE\" is defined as the application files, application components and all files that enclosed with the application.\n\n"
                + "The software is delivered as is, and there is no guarantee of any sort. All use of the software or parts of the software is one the users own responsibility. Errors in the software or errors in the enclosed files there is taken NO responsibility for. Loss of data or loss of money or other consequences caused by the software or a part of the software, Example Developer have no responsibility for, and is thereby the users own responsibility.\n\n";
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        // Default handling runs first, so a nested PreferenceScreen's dialog exists before its
        // action bar is set up.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            initializeActionBar((PreferenceScreen) preference);
        }

        // Always returns false, whatever the superclass returned.
        return false;
    }

    /**
     * Adds an up arrow to a nested screen's dialog and makes pressing it dismiss the dialog; does
     * nothing if there is no dialog or no action bar.
     */
    public static void initializeActionBar(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog != null && dialog.getActionBar() != null) {
            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

            // Get the Preference ActionBar's Home button
            View homeBtn = dialog.findViewById(android.R.id.home);
            if (homeBtn != null) {
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };

                // The listener goes on the outermost matching container: a LinearLayout holding a
                // FrameLayout that wraps the home view, otherwise that FrameLayout, otherwise the
                // home view itself.
                ViewParent homeBtnContainer = homeBtn.getParent();
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer
                            .getParent();
                    if (containerParent instanceof LinearLayout) {
                        containerParent.setOnClickListener(dismissDialogClickListener);
                    } else {
                        ((FrameLayout) homeBtnContainer)
                                .setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }
}
