/*
 * Drives the location-capture settings dialog in a real AppCompat activity under Robolectric. Each
 * test builds the dialog with fixed factory arguments plus a chosen id and metadata JSON, shows
 * it, clicks its buttons, and then checks either the seven values the listener hands back or the
 * check-box state. show and press idle the main looper after acting, so the fragment transaction
 * and the click handlers have run before anything is asserted. Both are static so that the
 * progress-bar dialog test can reuse them. The got field is written only by the listener, so null
 * after an action means the dialog never reported.
 */
package me.twig.form.dialogfragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import me.twig.twigme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The location-capture settings dialog, shown in an AppCompat host. */
@RunWith(RobolectricTestRunner.class)
public class LocationCaptureFragmentTest {

    /**
     * setup() takes the activity through create, start and resume, so it can host a dialog at
     * once; JUnit makes a new test instance per test, so each test gets its own host.
     */
    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private List<Object> got;

    /**
     * DialogFragment.show only schedules its transaction; idling the main looper runs it, and
     * without that getView would still be null.
     */
    static View show(AppCompatActivity host, DialogFragment f) {
        f.show(host.getSupportFragmentManager(), "tag");
        shadowOf(getMainLooper()).idle();
        return f.getView();
    }

    /**
     * Idling after the click lets work the handler posts, such as a dismissal, finish before the
     * caller asserts.
     */
    static void press(View v, int id) {
        v.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Every argument except the id and metadata is fixed, so a changed value in the listener's
     * list can only come from the dialog. The id also prefills the label box, and on OK the label
     * takes the place of "name" in the fourth slot.
     */
    private LocationCaptureFragment dialog(String id, String metadata) {
        LocationCaptureFragment f = LocationCaptureFragment.newInstance(3, true, id, "name", true, metadata, "attrs");
        // Records all seven callback arguments in call order, so one list comparison checks them
        // all.
        f.setOnUploadButtonAddedListener((i, e, n, h, r, m, a) -> got = Arrays.asList(i, e, n, h, r, m, a));
        return f;
    }

    /** Check boxes after "required" as 0/1: editable, admin, hide, lazy, widgets, location. */
    private static String flags(View v) {
        // Builds one digit per box in the order listed, e.g. "011111" means editable off and the
        // other five on.
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.editable_check_box, R.id.admin_view_check_box, R.id.chkHideThisElement,
                R.id.chkLazyLoad, R.id.chkLoadsWidgets, R.id.send_location_on_submit_check_box}) {
            s.append(((CheckBox) v.findViewById(id)).isChecked() ? 1 : 0);
        }
        return s.toString();
    }

    @Test
    public void okHandsBackTheSettingsAndCancelDismisses() {
        // "Keep" is a key the dialog does not manage; the expected output shows it survives the
        // round trip.
        LocationCaptureFragment f = dialog("Where", "{\"Keep\":\"x\",\"IsEditable\":false,\"GetLocationOnSubmit\":true}");
        View v = show(host, f);
        // Turns admin-only on, so the saved JSON must differ from the input in that key.
        press(v, R.id.admin_view_check_box);
        press(v, R.id.okay);
        // Keys already in the metadata keep their place and value, and the keys the dialog adds
        // are appended in a fixed order, with IsAdminOnly true from the tap above.
        assertEquals(Arrays.asList(3, true, "Where", "Where", true, "{\"Keep\":\"x\",\"IsEditable\":false,\"GetLocationOnSubmit\":true,"
                + "\"IsAdminOnly\":true,\"HideElement\":false,\"LazyLoad\":false,\"LoadsWidgets\":false}", "attrs"), got);
        assertFalse(f.isAdded());

        // "null" metadata, which the load treats as none, saves from an empty object
        f = dialog("Where", "null");
        press(show(host, f), R.id.okay);
        assertFalse(f.isAdded());
        // With no usable metadata the editable box defaults to on, so IsEditable leads the saved
        // object.
        assertTrue(((String) got.get(5)).startsWith("{\"IsEditable\":true,"));

        // Cleared so the null check below proves that Cancel never calls the listener.
        got = null;
        f = dialog("Where", null);
        press(show(host, f), R.id.cancel);
        assertFalse(f.isAdded());
        assertNull(got);
    }

    @Test
    public void metadataSetsTheCheckBoxesElseDefaults() {
        // Every flag is set to the opposite of its default, so each box proves it reads its own
        // key.
        View v = show(host, dialog("Where", "{\"IsEditable\":false,\"IsAdminOnly\":true,\"HideElement\":true,"
                + "\"LazyLoad\":true,\"LoadsWidgets\":true,\"GetLocationOnSubmit\":true}"));
        assertEquals("Where", ((EditText) v.findViewById(R.id.label_upload_text)).getText().toString());
        assertTrue(((CheckBox) v.findViewById(R.id.required_check_box)).isChecked());
        assertEquals("011111", flags(v));
        // Only LazyLoad is given; the other five boxes take their defaults, editable on and the
        // rest off, which gives "100100".
        assertEquals("100100", flags(show(host, dialog("Where", "{\"LazyLoad\":true}"))));
        // A missing value, the literal "null" and malformed JSON all fall back to the defaults; m
        // is the assertion message, so a failure names the case.
        for (String m : new String[] {null, "null", "{bad"}) {
            assertEquals(m, "100000", flags(show(host, dialog("Where", m))));
        }
    }

    @Test
    public void blankLabelShowsErrorAndStaysOpen() {
        // A label of a single space counts as blank.
        LocationCaptureFragment f = dialog(" ", null);
        View v = show(host, f);
        press(v, R.id.okay);
        assertEquals("Label can not be empty", ((TextInputLayout) v.findViewById(R.id.label_upload_text_layout)).getError());
        // The dialog stays added after a failed OK and the listener is not called.
        assertTrue(f.isAdded());
        assertNull(got);
    }
}
