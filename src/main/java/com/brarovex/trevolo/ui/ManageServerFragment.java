/*
 * Lists the media servers saved in DLNAServerDB and lets the user remove them. A database cursor
 * feeds MediaServerAdapter, and each row carries a remove icon. Tapping the icon opens a
 * confirmation dialog; confirming runs DeleteServerCallback, which calls deleteServer to delete
 * the row, query the database again and redraw the list. The adapter owns the current cursor,
 * closing each one when it is replaced and the last one when the view is torn down.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.db.DLNAServerDB;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.models.JBASpeaker;

public class ManageServerFragment extends Fragment {

    private static final String TAG = ManageServerFragment.class.getSimpleName();
    private ListView mListView;
    private MediaServerAdapter mAdapter;
    /**
     * The listener does nothing, so tapping a row itself has no effect; only the remove icon in
     * the row acts.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    /**
     * Passed along with the analytics event sent on removal; it stays null unless setSpeaker is
     * called first.
     */
    private JBASpeaker mJbaSpeaker;

    static ManageServerFragment newInstance() {
        return new ManageServerFragment();
    }

    public void setSpeaker(JBASpeaker speaker) {
        mJbaSpeaker = speaker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach the view, so none is built and
        // onViewCreated is not called, which leaves mAdapter null.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_media_server, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogUtils.v(TAG, "onViewCreated");

        getActivity().setTitle(R.string.settings_manage_server);
        mListView = (ListView) view.findViewById(R.id.list_media_servers);
        // The adapter takes the cursor from the database and owns it from then on; setCursor
        // closes it when a new one comes in, and onDestroyView closes the last one.
        mAdapter = new MediaServerAdapter(getActivity(), DLNAServerDB.getServerCursor(getActivity()));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // No adapter when no view was built
        if (mAdapter != null)
            mAdapter.setCursor(null);
        super.onDestroyView();
    }

    class MediaServerAdapter extends BaseAdapter {
        Context mContext;
        Cursor mCursor;

        public MediaServerAdapter(Context ctx, Cursor cur) {
            mContext = ctx;
            mCursor = cur;
        }

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The boxed position stands in for the row, since the row data lives in the cursor;
            // negative positions give null.
            return position < 0 ? null : Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_manage_server_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.serverImage = (ImageView) convertView.findViewById(R.id.server_icon);
                viewHolder.serverName = (TextView) convertView.findViewById(R.id.server_name);
                viewHolder.manageImage = (ImageView) convertView.findViewById(R.id.server_remove_icon);
                // The listener is attached once per inflated row but reads the name from the
                // TextView at click time, so a recycled row removes whichever server it currently
                // shows.
                viewHolder.manageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverName = viewHolder.serverName.getText().toString();
                        // let user confirm again
                        TreVoloUtility.showAlertDialog(ManageServerFragment.this.getActivity(), String.format(getString(R.string.delete_server_confirm), serverName), getString(R.string.delete_server_confirm_title), getString(R.string.confirm), getString(android.R.string.cancel), TreVoloUtility.getDialogBtnClickListener(new DeleteServerCallback(serverName)), "tag_confirm", false);
                    }
                });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (mCursor != null) {
                // Every row shares one cursor, so it must be moved to this row before the name
                // column is read.
                mCursor.moveToPosition(position);
                viewHolder.serverName.setText(mCursor.getString(mCursor.getColumnIndex("name")));
            }

            return convertView;
        }

        public void setCursor(Cursor cur) {
            // The old cursor is closed before it is replaced; passing null just releases it and
            // leaves getCount at 0.
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = cur;
        }

        class ViewHolder {
            ImageView serverImage;
            TextView serverName;
            ImageView manageImage;
        }
    }

    private void deleteServer(String name) {
        // Order matters: delete first, then query again, because a cursor holds only the rows
        // present when it was queried. setCursor closes the old cursor, and notifyDataSetChanged
        // redraws the rows from the new one.
        TreVoloUtility.sendGAData(mJbaSpeaker, "Settings_Server_Remove");

        DLNAServerDB.deleteServerByName(getActivity(), name);
        mAdapter.setCursor(DLNAServerDB.getServerCursor(getActivity()));
        mAdapter.notifyDataSetChanged();
    }

    class DeleteServerCallback implements DialogCallback {
        /**
         * The name is captured when the dialog opens, so the server deleted is the one named in
         * the confirmation.
         */
        private String serverName;

        public DeleteServerCallback(String name) {
            serverName = name;
        }

        @Override
        public void positiveCallback() {
            deleteServer(serverName);
        }

        @Override
        public void negativeCallback() {
            // do nothing
        }
    }
}
