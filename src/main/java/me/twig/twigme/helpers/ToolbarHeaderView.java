/*
 * Builds the toolbar's title row in code. It holds a white bold title that takes all free width
 * and ends in an ellipsis when too long, followed by a small percentage label that is hidden by
 * default. Callers set the title, show or hide the label, and push whole-number percentages into
 * it.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.twig.twigme.util.Utils;

/**
 * Title area of the toolbar: the page title and the offline download progress percentage.
 */
public class ToolbarHeaderView extends LinearLayout {

    private TextView txtTitle;
    private TextView txtToolBarProgressPercentage;

    public ToolbarHeaderView(Context context) {
        super(context);
        init(context);
    }

    public ToolbarHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from both constructors, so the two child views exist before any setter can run.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        txtTitle = new TextView(context);
        txtTitle.setTextColor(Color.WHITE);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        txtTitle.setSingleLine(true);
        txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title whatever the label leaves, so a long title is cut
        // with an ellipsis instead of pushing the label out of view.
        addView(txtTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        txtToolBarProgressPercentage = new TextView(context);
        txtToolBarProgressPercentage.setTextColor(Color.WHITE);
        txtToolBarProgressPercentage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) (8 * Utils.getPixelDensity(context));
        txtToolBarProgressPercentage.setPadding(pad, 0, pad, 0);
        // GONE rather than INVISIBLE, so the hidden label takes no room and the title gets the
        // full width.
        txtToolBarProgressPercentage.setVisibility(View.GONE);
        addView(txtToolBarProgressPercentage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(CharSequence title) {
        txtTitle.setText(title);
    }

    public void setVisibilityOfTxtToolBarProgressPercentage(boolean visible) {
        txtToolBarProgressPercentage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTxtToolBarProgressPercentage(int percent) {
        // No clamping is applied: 42 shows as 42%, and values outside 0 to 100 are shown as given.
        txtToolBarProgressPercentage.setText(percent + "%");
    }

    public TextView getTxtToolBarProgressPercentage() {
        return txtToolBarProgressPercentage;
    }
}
