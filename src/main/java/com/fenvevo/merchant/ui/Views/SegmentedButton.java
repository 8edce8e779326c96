package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of segments of which one at a time is selected, like a radio group of buttons. Tapping a
 * segment selects it.
 */
public class SegmentedButton extends LinearLayout {

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Appends a segment taking an equal share of the width.
     *
     * @param id      identifies the segment; it becomes the view's id
     * @param segment the view shown for it
     * @param enabled whether the segment can be tapped
     */
    public void addSegment(int id, View segment, boolean enabled) {
        segment.setId(id);
        segment.setEnabled(enabled);
        segment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(v);
            }
        });
        addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void select(View selectedSegment) {
        for (int i = 0; i < getChildCount(); i++) {
            View segment = getChildAt(i);
            segment.setSelected(segment == selectedSegment);
        }
    }
}
