/*
 * Fills a list with browsed media items, one row per item, showing its name beside a left-hand
 * icon chosen from its type: a music symbol for playable items, a playlist icon, or a folder icon.
 * Each row view is inflated once and then reused, with its TextView kept in a ViewHolder stored as
 * the view's tag so rebinding skips the lookup.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.utility.LogUtils;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.models.JBABrowsedItem;

import java.util.ArrayList;

public class BrowsedItemAdapter extends BaseAdapter {
    private static final String TAG = BrowsedItemAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<JBABrowsedItem> browsedList;

    public BrowsedItemAdapter(Context context, ArrayList<JBABrowsedItem> list) {
        mContext = context;
        browsedList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return browsedList == null ? 0 : browsedList.size();
    }

    @Override
    public JBABrowsedItem getItem(int i) {
        return browsedList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the list contents change.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a brand-new row is inflated and given a holder; a recycled row already carries one
        // in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_media_source, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtMediaSourceName = (TextView) convertView.findViewById(R.id.txt_media_source_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LogUtils.v(TAG, "getView["+position+"] name:", browsedList.get(position).getName(), ", type:",browsedList.get(position).getType());

        viewHolder.txtMediaSourceName.setText(browsedList.get(position).getName());
        // Gap in pixels between the icon and the name.
        viewHolder.txtMediaSourceName.setCompoundDrawablePadding(10);
        switch (browsedList.get(position).getType()) {
            case JBASpeakerConstants.TYPE_PLAYABLE:
                // The zeros clear the top, right and bottom drawables, leaving just the left icon.
                viewHolder.txtMediaSourceName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.music_symbol_icon, 0, 0, 0);
                break;
            case JBASpeakerConstants.TYPE_PLAYLIST:
                viewHolder.txtMediaSourceName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.playlist, 0, 0, 0);
                break;
            case JBASpeakerConstants.TYPE_DIRECTORY:
                viewHolder.txtMediaSourceName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_icon, 0, 0, 0);
                break;
            default:
                break;
        }
        return convertView;
    }

    class ViewHolder {
        TextView txtMediaSourceName;
    }
}
