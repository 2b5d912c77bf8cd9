/*
 * Exercises the progress-bar settings dialog with the show and press helpers from
 * LocationCaptureFragmentTest. Each test creates the dialog with fixed factory arguments and a
 * chosen id and metadata, then checks how min, max and step are loaded into the text fields, what
 * the nine-value listener receives on OK, and which inputs keep the dialog open. type writes
 * straight into a field without idling, because no handler runs until the next press. got stays
 * null until the listener fires.
 */
package me.twig.form.dialogfragments;

import static me.twig.form.dialogfragments.LocationCaptureFragmentTest.press;
import static me.twig.form.dialogfragments.LocationCaptureFragmentTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import me.twig.twigme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The progress-bar settings dialog, shown in an AppCompat host. */
@RunWith(RobolectricTestRunner.class)
public class ProgressBarDialogFragmentTest {

    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private List<Object> got;

    /**
     * The fixed arguments (2, false, "name", false, true, "attrs") come back in the listener's
     * list, which shows which slots the dialog passes through unchanged.
     */
    private ProgressBarDialogFragment dialog(String id, String metadata) {
        ProgressBarDialogFragment f = ProgressBarDialogFragment.newInstance(2, false, id, "name", false, metadata, true, "attrs");
        // Stores the nine callback arguments in order; the ninth follows the metadata's
        // ShowAsProgress, true here and false when the metadata is "null".
        f.setOnProgressBarAddedListener((i, e, n, h, r, m, lb, a, sp) -> got = Arrays.asList(i, e, n, h, r, m, lb, a, sp));
        return f;
    }

    private static String text(View v, int id) {
        return ((EditText) v.findViewById(id)).getText().toString();
    }

    private static void type(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    @Test
    public void okHandsBackTheSettingsAndCancelDismisses() {
        // ProgressStep is 2.5 here, but the step field shows "2" and the saved metadata has 2, so
        // the step is kept as a whole number.
        ProgressBarDialogFragment f = dialog("Score", "{\"TextFieldMinVal\":\"5\",\"TextFieldMaxVal\":\"50\","
                + "\"ProgressStep\":2.5,\"ShowAsProgress\":true,\"LazyLoad\":true}");
        View v = show(host, f);
        assertEquals(Arrays.asList("5", "50", "2"), Arrays.asList(text(v, R.id.edtTxtMin), text(v, R.id.edtTxtMax), text(v, R.id.edtTxtStep)));
        press(v, R.id.okay);
        // The input keys keep their order, and TextFieldType and the flag keys are appended after
        // them.
        assertEquals(Arrays.asList(2, false, "Score", "Score", false, "{\"TextFieldMinVal\":\"5\",\"TextFieldMaxVal\":\"50\","
                + "\"ProgressStep\":2,\"ShowAsProgress\":true,\"LazyLoad\":false,\"TextFieldType\":\"Number\","
                + "\"IsEditable\":true,\"IsAdminOnly\":false,\"HideElement\":false,\"LoadsWidgets\":false}", true, "attrs", true), got);
        assertFalse(f.isAdded());

        // Reset so that the Cancel path can be shown to leave the listener uncalled.
        got = null;
        f = dialog("Score", null);
        press(show(host, f), R.id.cancel);
        assertFalse(f.isAdded());
        assertNull(got);
    }

    @Test
    public void blankLabelOrStepOverHalfTheMaxStaysOpen() {
        // A null id leaves the label empty, which fails the first check.
        ProgressBarDialogFragment f = dialog(null, null);
        View v = show(host, f);
        press(v, R.id.okay);
        assertEquals("Label is required", ((TextInputLayout) v.findViewById(R.id.label_edit_text_layout)).getError());

        type(v, R.id.label_edit_text, "Score");
        // With max 10, half the maximum is 5, so a step of 5.5 is rejected with a toast and the
        // dialog stays open.
        type(v, R.id.edtTxtMax, "10");
        type(v, R.id.edtTxtStep, "5.5");
        press(v, R.id.okay);
        assertEquals("Step must be at most half of the maximum", ShadowToast.getTextOfLatestToast());
        assertTrue(f.isAdded());
        assertNull(got);

        // A step of exactly half the maximum passes, so the bound is inclusive.
        type(v, R.id.edtTxtStep, "5");
        press(v, R.id.okay);
        assertFalse(f.isAdded());
    }

    @Test
    public void blanksAndStepZeroSaveDefaults() {
        // "null" metadata saves the defaults: min "0", max "100", step 1 and all flags at their
        // defaults.
        press(show(host, dialog("Score", "null")), R.id.okay);
        assertEquals("{\"TextFieldMinVal\":\"0\",\"TextFieldMaxVal\":\"100\",\"ProgressStep\":1,\"IsEditable\":true,"
                + "\"IsAdminOnly\":false,\"HideElement\":false,\"LazyLoad\":false,\"LoadsWidgets\":false}", got.get(5));
        assertEquals(false, got.get(8));

        View v = show(host, dialog("Score", "{}"));
        // A step of 0 is not kept; it is saved as the default of 1.
        type(v, R.id.edtTxtStep, "0");
        press(v, R.id.okay);
        assertTrue(((String) got.get(5)).contains("\"ProgressStep\":1,"));
    }
}
