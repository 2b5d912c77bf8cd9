/*
 * Builds the whole dialog in code without a layout file. It is a vertical column holding a bold
 * title, the converted message inside a scroll view, and an OK button that dismisses the dialog.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

/**
 * Dialog showing a title, an HTML message (lines separated by &lt;br&gt;) and an OK button that closes it.
 */
public class CustomInformationDialog extends Dialog {

    public CustomInformationDialog(Activity activity, String title, String htmlMessage) {
        super(activity);
        // Must be called before setContentView; it removes the window's own title bar, because the
        // title is drawn as a TextView inside the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 16dp to pixels using the screen density; for example, density 2.0 gives 32px of
        // padding, and half of that, 16px, goes under the title.
        int pad = (int) (16 * Utils.getPixelDensity(activity));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView txtTitle = new TextView(activity);
        // A null title is shown as empty text instead of being passed on to setText.
        txtTitle.setText(title == null ? "" : title);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        txtTitle.setPadding(0, 0, 0, pad / 2);
        root.addView(txtTitle);

        TextView txtMessage = new TextView(activity);
        txtMessage.setText(Utils.getValueFromHtml(htmlMessage));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(txtMessage);
        // Weight 1 gives the scroll view whatever height is left, so a long message scrolls while
        // the OK button stays on screen below it.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button btnOk = new Button(activity);
        btnOk.setText(R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(btnOk, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }
}
