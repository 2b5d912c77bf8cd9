/*
 * Stand-in for SlideInUpAnimator of jp.wasabeef:recyclerview-animators, which no registry here
 * serves. Only what this app uses: added items fade in (DefaultItemAnimator) while sliding up
 * from one item height below into place.
 */
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;
import java.util.Map;

/**
 * DefaultItemAnimator whose added items slide up into place.
 */
public class SlideInUpAnimator extends DefaultItemAnimator {

    private final Map<RecyclerView.ViewHolder, Animator> slides = new HashMap<>();

    /**
     * Only adds are overridden here, so removed items just fade out as in DefaultItemAnimator,
     * unlike the library's SlideInUpAnimator, which also slides them down by their height while
     * they fade.
     */
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // super ends any earlier animation of the holder, so the start offset is set after it
        boolean queued = super.animateAdd(holder);
        View view = holder.itemView;
        view.setTranslationY(view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight());
        return queued;
    }

    @Override
    public void onAddStarting(RecyclerView.ViewHolder holder) {
        ObjectAnimator slide = ObjectAnimator.ofFloat(holder.itemView, View.TRANSLATION_Y, holder.itemView.getTranslationY(), 0f);
        slide.setDuration(getAddDuration());
        slide.setInterpolator(new DecelerateInterpolator());
        slides.put(holder, slide);
        slide.start();
    }

    @Override
    public void onAddFinished(RecyclerView.ViewHolder holder) {
        Animator slide = slides.remove(holder);
        if (slide != null) {
            slide.cancel();
        }
        holder.itemView.setTranslationY(0f);
    }
}
