/*
 * Adds two tap behaviours to a text field. An ACTION_UP over the right or left compound drawable
 * is reported to the listener, and the event is then turned into a cancel. A pending first-tap
 * flag makes the next finished tap or click focus the field and select all of its text. The touch
 * path and performClick share that one flag, so the selection happens once for each
 * setFirstTimeTopLevelSearch(true).
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports taps on its compound drawables and can select its whole text on the first tap.
 */
public class CustomEditText extends EditText {

    /** Told which compound drawable was tapped. */
    public interface DrawableClickListener {
        enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

        void onClick(DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;
    private boolean firstTimeTopLevelSearch = false;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener drawableClickListener) {
        this.drawableClickListener = drawableClickListener;
    }

    /** While set, the next tap selects the whole text so that typing replaces it. */
    public void setFirstTimeTopLevelSearch(boolean firstTimeTopLevelSearch) {
        this.firstTimeTopLevelSearch = firstTimeTopLevelSearch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            Drawable[] drawables = getCompoundDrawables();
            float x = event.getX();
            // Index 2 of getCompoundDrawables is the right drawable and index 0 the left, and the
            // right one is tested first, so RIGHT wins where the two zones overlap. Example: width
            // 300, right padding 10 and a drawable 24 wide give a hit zone of x >= 266.
            if (drawables[2] != null && x >= getWidth() - getPaddingRight() - drawables[2].getBounds().width()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                // Rewriting the action to CANCEL means super.onTouchEvent does not handle the
                // gesture as a finished tap on the text.
                event.setAction(MotionEvent.ACTION_CANCEL);
            } else if (drawables[0] != null && x <= getPaddingLeft() + drawables[0].getBounds().width()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        boolean handled = super.onTouchEvent(event);
        // The action is read again after super, and a drawable hit has already rewritten it to
        // CANCEL, so a tap on a drawable never triggers the select-all.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectAllOnFirstTap();
        }
        return handled;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        selectAllOnFirstTap();
        return handled;
    }

    /**
     * The flag is cleared before selecting, which makes it one-shot: if onTouchEvent and
     * performClick both arrive here for the same tap, the second call does nothing.
     */
    private void selectAllOnFirstTap() {
        if (firstTimeTopLevelSearch) {
            firstTimeTopLevelSearch = false;
            requestFocus();
            selectAll();
        }
    }
}
