package com.valteza.comm.lowlevel.videoviewcompat;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * MediaController that shows a title line above its controls.
 */
public class MediaController extends android.widget.MediaController {

    private TextView titleView;

    public MediaController(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // 8 dp in pixels, truncated: density 1.5 gives 12 and density 2.625 gives 21.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, 0);
    }

    /**
     * The controls are rebuilt on every call, so the title is moved into the new ones.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // A view can have only one parent, and adding it while still attached throws
        // IllegalStateException. The cast below assumes the first child is a ViewGroup.
        if (titleView.getParent() != null) {
            ((ViewGroup) titleView.getParent()).removeView(titleView);
        }
        ((ViewGroup) getChildAt(0)).addView(titleView, 0);
    }

    /**
     * May be called before setAnchorView; the text stays on the view when the view moves.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
