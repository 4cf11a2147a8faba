package com.brarovex.trevolo.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner that reports a selection again when the row already selected is chosen again.
 */
public class NDSpinner extends Spinner {

    /**
     * Set by the wrapped listener, so setSelection can tell whether the Spinner itself reported
     * the row.
     */
    private boolean mReported;

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // Every report passes through the wrapper, which records it in mReported. A null listener
        // is passed on as null.
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mReported = true;
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    /**
     * Reports the row itself when it is the one already selected and the Spinner did not.
     */
    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        // Cleared just before super.setSelection, so only a report made during that call counts.
        mReported = false;
        super.setSelection(position);
        if (sameSelected && !mReported && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
