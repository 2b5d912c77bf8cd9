/*
 * Builds a read-only grid from a TableModal as bordered TextViews in a TableLayout: an optional
 * bold header row, an optional bold first column, and plain data cells. The layout sits in a
 * vertical ScrollView inside this HorizontalScrollView, so both wide and tall tables scroll.
 * Missing arrays and short rows are padded with blank cells, so every row lines up.
 */
package me.twig.libs.table;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.util.Utils;

/**
 * Table report view: right headers as the header row, a left header at the start of each row,
 * and the cell texts; scrolls sideways (and down when tall).
 */
public class Table extends HorizontalScrollView {

    public Table(Context context, TableModal tableModal) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Null arrays from the model become empty ones, so the loops below never see null. With no
        // left headers, the first column is left out entirely.
        String[] leftHeaders = tableModal.getLeftHeaders() != null ? tableModal.getLeftHeaders() : new String[0];
        String[] rightHeaders = tableModal.getRightHeaders() != null ? tableModal.getRightHeaders() : new String[0];
        String[][] cells = tableModal.getRightCellsData() != null ? tableModal.getRightCellsData() : new String[0][];
        boolean hasLeft = leftHeaders.length > 0;

        TableLayout tableLayout = new TableLayout(context);
        if (rightHeaders.length > 0) {
            TableRow headerRow = new TableRow(context);
            if (hasLeft) {
                // A blank corner cell sits above the left-header column, so the right headers line
                // up over the data columns.
                headerRow.addView(cell(context, "", true));
            }
            for (String header : rightHeaders) {
                headerRow.addView(cell(context, header, true));
            }
            tableLayout.addView(headerRow);
        }

        // The row count is the larger of the two arrays. With 3 left headers and 2 cell rows, the
        // third row gets its left header and only blank data cells.
        int rows = Math.max(leftHeaders.length, cells.length);
        for (int row = 0; row < rows; row++) {
            TableRow tableRow = new TableRow(context);
            if (hasLeft) {
                tableRow.addView(cell(context, row < leftHeaders.length ? leftHeaders[row] : "", true));
            }
            String[] rowData = row < cells.length && cells[row] != null ? cells[row] : new String[0];
            // Each row is as wide as the header row or its own data, whichever is longer. With 2
            // headers, a row of 3 values gives 3 cells and a null row gives 2 blank cells.
            int columns = Math.max(rightHeaders.length, rowData.length);
            for (int column = 0; column < columns; column++) {
                tableRow.addView(cell(context, column < rowData.length ? rowData[column] : "", false));
            }
            tableLayout.addView(tableRow);
        }

        ScrollView verticalScroll = new ScrollView(context);
        verticalScroll.addView(tableLayout);
        addView(verticalScroll);
    }

    private TextView cell(Context context, String text, boolean header) {
        // Padding is 8 times the value from Utils.getPixelDensity, halved above and below; at 2.0
        // that is 16 px at the sides and 8 px vertically.
        int pad = (int) (8 * Utils.getPixelDensity(context));
        GradientDrawable border = new GradientDrawable();
        // Header cells are filled with the divider color and data cells with white; both get a 1
        // px stroke in the divider color.
        border.setColor(ContextCompat.getColor(context, header ? R.color.divider : R.color.md_white_1000));
        border.setStroke(1, ContextCompat.getColor(context, R.color.divider));

        TextView textView = new TextView(context);
        textView.setText(text != null ? text : "");
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        textView.setBackground(border);
        textView.setTextColor(ContextCompat.getColor(context, R.color.black));
        if (header) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }
}
