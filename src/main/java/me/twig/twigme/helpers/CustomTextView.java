/*
 * A TextView that carries the HorizontalTopFilterModel of its tab, so a click handler can read the
 * filter straight from the view it receives.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.twig.twigme.models.HorizontalTopFilterModel;

/**
 * TextView of one horizontal top filter tab, holding the filter it stands for.
 */
public class CustomTextView extends TextView {

    /**
     * Null until setHorizontalTopFilterModel is called; the view itself never reads it.
     */
    private HorizontalTopFilterModel horizontalTopFilterModel;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalTopFilterModel getHorizontalTopFilterModel() {
        return horizontalTopFilterModel;
    }

    public void setHorizontalTopFilterModel(HorizontalTopFilterModel horizontalTopFilterModel) {
        this.horizontalTopFilterModel = horizontalTopFilterModel;
    }
}
