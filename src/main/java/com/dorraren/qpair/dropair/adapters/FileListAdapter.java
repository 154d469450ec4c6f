/*
 * Binds a list of FileEntry objects to list-view rows, showing each entry's name, icon and
 * metadata and, for anything that is not a directory, a send button. Tapping that button
 * broadcasts a transfer request. The request's direction depends on whether the file's parent path
 * starts with the remote root. The button is then locked for a fixed delay. The transferring flag
 * set from outside overrides the button's enabled state on every bind, so rows only follow a
 * change to it once they are bound again.
 */
package com.dorraren.qpair.dropair.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorraren.qpair.dropair.DropairApp;
import com.dorraren.qpair.dropair.R;
import com.dorraren.qpair.dropair.entities.FileEntry;
import com.dorraren.qpair.dropair.entities.RemoteFile;
import com.dorraren.qpair.dropair.util.Utils;

import java.util.List;

public class FileListAdapter extends BaseAdapter {

    private static final String TAG = FileListAdapter.class.getName();

    private Activity mActivity;
    private Context mContext;
    /**
     * Held by reference, not copied, so changes made by the caller or through getItems show up
     * once the list is redrawn.
     */
    private List<FileEntry> files;
    /**
     * Read only in getView, so a change takes effect on rows as they are next bound.
     */
    private boolean isTransferring = false;

    private LayoutInflater mInflater;

    public FileListAdapter(Activity activity, List<FileEntry> files) {
        this.mActivity = activity;
        this.mContext = mActivity.getApplicationContext();
        this.files = files;
        this.mInflater = LayoutInflater.from(this.mContext);
    }

    public void setIsTransferring(boolean value) {
        isTransferring = value;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which keeps the list view from asking getView, which
        // indexes files without a null check, for any row.
        return (files == null) ? 0 : files.size();
    }

    @Override
    public Object getItem(int i) {
        return (files == null) ? null : files.get(i);
    }

    public List<FileEntry> getItems() {
        return files;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever entries are added or removed ahead
        // of a row.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // Rows are recycled: a fresh row caches its child views in a ViewHolder tag, so later
        // binds skip the findViewById lookups.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.file_list_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.resName = (TextView) rowView.findViewById(R.id.list_resName);
            viewHolder.resMeta = (TextView) rowView.findViewById(R.id.list_resMeta);
            viewHolder.resIcon = (ImageView) rowView.findViewById(R.id.list_resIcon);
            viewHolder.resSend = (ImageView) rowView.findViewById(R.id.send_button);

            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Every field and the click listener are set on each bind, because a recycled row still
        // carries the previous entry's values.
        final FileEntry currentFile = files.get(i);
        viewHolder.resName.setText(currentFile.getName());
        viewHolder.resIcon.setImageDrawable(Utils.getIcon(mContext, currentFile.getPath()));

        String meta = Utils.prepareMeta(currentFile, mContext);
        viewHolder.resMeta.setText(meta);


        if (!currentFile.getPath().isDirectory()) {
            viewHolder.resSend.setVisibility(View.VISIBLE);

            final ImageView clickLimiter = viewHolder.resSend;
            // A new listener per bind captures this row's currentFile; keeping the old one would
            // send whatever file the row showed before.
            viewHolder.resSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RemoteFile paths are REMOTE_ROOT_URI plus a slash plus the name, so for
                    // "<remote>/docs/a.txt" the parent "<remote>/docs" matches and the request is
                    // a receive; any other parent gives a send.
                    boolean isRemoteFile = currentFile.getPath().getParent().startsWith(RemoteFile.REMOTE_ROOT_URI);

                    Intent fileTransferIntent = new Intent(DropairApp.ACTION_REQUEST_REMOTE_FILE_TRANSFER);
                    if (isRemoteFile) {
                        fileTransferIntent.putExtra(DropairApp.EXTRA_TRANSFER_TYPE, DropairApp.REQ_RECEIVE);
                    }
                    else {
                        fileTransferIntent.putExtra(DropairApp.EXTRA_TRANSFER_TYPE, DropairApp.REQ_SEND);
                    }
                    fileTransferIntent.putExtra(DropairApp.EXTRA_SOURCE_PATH, currentFile.getPath().getPath());

                    // The button is disabled and shows the direction's status icon, so repeated
                    // taps cannot fire duplicate broadcasts during the delay.
                    clickLimiter.setEnabled(false);
                    if (isRemoteFile) {
                        clickLimiter.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.stat_sys_download));
                    }
                    else {
                        clickLimiter.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.stat_sys_upload));
                    }
                    // The Handler binds to the thread running onClick, the UI thread, so the
                    // delayed restore runs where view changes are allowed.
                    final Handler h = new Handler();
                    // After 8000 ms the button is enabled and given the plain send icon again,
                    // whatever state the transfer is in.
                    final int delay = 8000; // milliseconds
                    h.postDelayed(new Runnable() {
                        public void run() {
                            clickLimiter.setEnabled(true);
                            clickLimiter.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.ic_menu_send));
                        }
                    }, delay);

                    mContext.sendBroadcast(fileTransferIntent);
                }
            });
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space, so directory rows line up with
            // file rows.
            viewHolder.resSend.setVisibility(View.INVISIBLE);
        }

        // Applied after the listener setup, so a running transfer disables the button on every
        // row, including those bound during the delay.
        if (isTransferring) {
            viewHolder.resSend.setEnabled(false);
        }
        else {
            viewHolder.resSend.setEnabled(true);
        }

        return rowView;
    }

    /**
     * Holds a row's child views; stored as the row's tag so recycled rows reuse them.
     */
    public static class ViewHolder {
        public ImageView resIcon;
        public TextView resName;
        public ImageView resSend;
        public TextView resMeta;
    }
}
