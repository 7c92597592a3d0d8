package com.dalvera.poikilia.map.overlay.google;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvera.poikilia.R;

public class BalloonOverlayView extends FrameLayout {

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private View actionView;

    /**
     * Create a new BalloonOverlayView.
     *
     * @param context               - The activity context.
     * @param balloonBottomOffset       - The bottom padding (in pixels) to be applied
     * when rendering this view.
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        // 10 px padding on each side. The bottom offset lifts the balloon off its anchor point;
        // JourneyOverlay passes half the marker icon height.
        setPadding(10, 0, 10, balloonBottomOffset);

        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a root attaches the layout to it and returns that root, so the lookups
        // below search inside layout.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

        actionView = v.findViewById(R.id.close_img_button);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    /**
     * Returns the close button view. Callers may hide it, as JourneyOverlay does.
     */
    public View getActionButton() {
        return actionView;
    }

    /**
     * Sets the view data.
     *
     * @param aTitle - The title to display, or null to hide it.
     * @param aSnippet - The snippet to display, or null to hide it.
     */
    public void setData(final String aTitle, final String aSnippet) {
        // Also re-shows the container, so setData alone makes the content visible again after a
        // hide. A null argument hides that text view instead of leaving its old text.
        layout.setVisibility(VISIBLE);
        if (aTitle != null) {
            title.setVisibility(VISIBLE);
            title.setText(aTitle);
        }
        else {
            title.setVisibility(GONE);
        }
        if (aSnippet != null) {
            snippet.setVisibility(VISIBLE);
            snippet.setText(aSnippet);
        }
        else {
            snippet.setVisibility(GONE);
        }
    }

}
