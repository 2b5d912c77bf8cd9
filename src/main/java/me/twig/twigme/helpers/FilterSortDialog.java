/*
 * Builds a filter and sort form in code from a SearchFilterSortModel, and writes the choices back
 * into that same model only when Apply is pressed. Every check box and radio button is mapped to
 * the ValueModel it stands for. That lets apply() copy each isChecked state into setSelected in
 * one pass, then hand the changed model to the callback. Closing the dialog any other way leaves
 * the model as it was.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.twig.twigme.R;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.util.Utils;

/**
 * Dialog with the page's filter values as check boxes and its sort values as radio buttons; Apply writes them into the model.
 */
public class FilterSortDialog extends Dialog {

    /** Told the model once Apply has written the choices into it. */
    public interface FilterSortDialogListener {
        void onApplyFilterPressed(SearchFilterSortModel m);
    }

    private final SearchFilterSortModel searchFilterSortModel;
    /**
     * Insertion-ordered map from each widget to its value. Filter check boxes and sort radio
     * buttons both go in, so apply() needs no separate handling for the two kinds.
     */
    private final Map<CompoundButton, SearchFilterSortModel.ValueModel> choices = new LinkedHashMap<>();
    /**
     * Optional, and it may be set after construction, because it is read only when Apply is
     * pressed.
     */
    private FilterSortDialogListener callback;

    public FilterSortDialog(Activity activity, SearchFilterSortModel searchFilterSortModel) {
        super(activity);
        this.searchFilterSortModel = searchFilterSortModel;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * Utils.getPixelDensity(activity));

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(header(activity, activity.getString(R.string.filter_and_sort), 18));

        // A null model or null filter list gives a dialog with just the heading, the sort section
        // if there is one, and Apply.
        List<SearchFilterSortModel.FilterModel> filters = searchFilterSortModel != null ? searchFilterSortModel.getFilterModel() : null;
        if (filters != null) {
            for (SearchFilterSortModel.FilterModel filter : filters) {
                list.addView(header(activity, filter.getTitle(), 16));
                // A filter without values still shows its title but adds no check boxes.
                if (filter.getValues() == null) {
                    continue;
                }
                // Each check box starts from the value's current isSelected, so opening the dialog
                // again on the same model shows the earlier choices.
                for (SearchFilterSortModel.ValueModel value : filter.getValues()) {
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(value.getLabel());
                    checkBox.setChecked(value.isSelected());
                    choices.put(checkBox, value);
                    list.addView(checkBox);
                }
            }
        }

        List<SearchFilterSortModel.ValueModel> sorts = searchFilterSortModel != null ? searchFilterSortModel.getSortModel() : null;
        // The sort heading and radio group appear only when at least one sort value exists.
        if (sorts != null && !sorts.isEmpty()) {
            list.addView(header(activity, activity.getString(R.string.sort), 16));
            RadioGroup radioGroup = new RadioGroup(activity);
            for (SearchFilterSortModel.ValueModel value : sorts) {
                RadioButton radioButton = new RadioButton(activity);
                radioButton.setText(value.getLabel());
                choices.put(radioButton, value);
                // added first: the group gives the button its id, which check() needs
                radioGroup.addView(radioButton);
                // If several sort values are marked selected, each check() replaces the one
                // before, so the last one wins and at most one stays checked.
                if (value.isSelected()) {
                    radioGroup.check(radioButton.getId());
                }
            }
            list.addView(radioGroup);
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(list);

        Button btnApply = new Button(activity);
        btnApply.setText(R.string.apply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Apply sits outside the scroll view, so it stays visible however many values the list
        // holds.
        root.addView(btnApply, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setCallback(FilterSortDialogListener callback) {
        this.callback = callback;
    }

    /**
     * Every mapped widget is written back, so unchecked values are set to false as well as checked
     * ones to true. The callback runs before dismiss and receives the same model instance, which
     * is null if the dialog was built with null.
     */
    private void apply() {
        for (Map.Entry<CompoundButton, SearchFilterSortModel.ValueModel> choice : choices.entrySet()) {
            choice.getValue().setSelected(choice.getKey().isChecked());
        }
        if (callback != null) {
            callback.onApplyFilterPressed(searchFilterSortModel);
        }
        dismiss();
    }

    /**
     * Shared bold heading style; the 8dp top padding separates each section from the one above it.
     */
    private TextView header(Activity activity, String text, int sizeSp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setPadding(0, (int) (8 * Utils.getPixelDensity(activity)), 0, 0);
        return textView;
    }
}
