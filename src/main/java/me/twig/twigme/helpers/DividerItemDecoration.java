/*
 * Spaces the cards of a grid evenly. getItemOffsets splits the gap between columns so that every
 * cell loses the same width. onDraw can also outline each child. With includeEdge, the outer edges
 * get a full gap too; without it, only the gaps between cells do.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

/**
 * RecyclerView spacing between grid cards; with showBorder it also draws a thin line around each card.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int columns;
    private final boolean showBorder;
    private final boolean includeEdge;
    private final Paint paint = new Paint();

    public DividerItemDecoration(Context context, int spaceDp, int columns, boolean showBorder, boolean includeEdge) {
        float density = Utils.getPixelDensity(context);
        this.space = (int) (spaceDp * density);
        // Zero or negative columns fall back to 1, which keeps position % columns and the
        // divisions below from dividing by zero.
        this.columns = columns > 0 ? columns : 1;
        this.showBorder = showBorder;
        this.includeEdge = includeEdge;
        paint.setColor(ContextCompat.getColor(context, R.color.divider));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is at least one pixel wide, so the border stays visible when the density is
        // below 1.
        paint.setStrokeWidth(Math.max(1f, density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, returns at once without any
        // offsets being set.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % columns;
        int span = 1;
        boolean firstRow = position < columns;
        // With a GridLayoutManager, the span index, span size and row come from the layout itself,
        // because a wide item moves later items off the plain position % columns pattern.
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            column = Math.max(0, lp.getSpanIndex());
            span = Math.max(1, lp.getSpanSize());
            firstRow = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanGroupIndex(position, columns) == 0;
        }
        int lastColumn = column + span - 1;
        if (includeEdge) {
            // Example with includeEdge, space 12 and 3 columns: column 0 gets left 12 and right 4,
            // column 1 gets 8 and 8, and column 2 gets 4 and 12. Each cell loses 16px, so the
            // widths stay equal.
            outRect.left = space - column * space / columns;
            outRect.right = (lastColumn + 1) * space / columns;
            outRect.top = firstRow ? space : 0;
            outRect.bottom = space;
        } else {
            // Same example without edges: column 0 gets left 0 and right 8, column 1 gets 4 and 4,
            // and column 2 gets 8 and 0. bottom is never set in this branch, and only rows after
            // the first get a top gap.
            outRect.left = column * space / columns;
            outRect.right = space - (lastColumn + 1) * space / columns;
            outRect.top = firstRow ? 0 : space;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!showBorder) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding the translation makes the outline follow the cards while item animations move
            // them.
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            c.drawRect(left, top, left + child.getWidth(), top + child.getHeight(), paint);
        }
    }
}
