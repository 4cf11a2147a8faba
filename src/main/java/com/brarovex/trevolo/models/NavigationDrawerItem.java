/*
 * Groups the container layout, icon and label of one navigation drawer entry so they can be
 * handled together. Any of the three can be swapped after construction.
 */
package com.brarovex.trevolo.models;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigationDrawerItem {

    private RelativeLayout mLayout; // used for highlighting the label and icon
    private ImageView mHighlightIcon;
    private TextView mTextView;

    /**
     * The references are stored as given, and null is not rejected.
     */
    public NavigationDrawerItem(RelativeLayout rl, ImageView image, TextView text) {
        mLayout = rl;
        mHighlightIcon = image;
        mTextView = text;
    }

    public RelativeLayout getLayout() {
        return mLayout;
    }

    public void setLayout(RelativeLayout layout) { mLayout = layout; }

    public ImageView getImageView() {
        return mHighlightIcon;
    }

    public void setImageView(ImageView iv) {
        mHighlightIcon = iv;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setTextView(TextView tv) {
        mTextView = tv;
    }
}
