/*
 * Shows a dialog for setting up a location-capture form element: a label plus six checkboxes whose
 * states are kept as booleans in a JSON metadata string. newInstance packs the element's index,
 * edit flag, id, required flag, metadata and attributes into the fragment arguments. onViewCreated
 * reads them back, turns known metadata keys into checkbox states and wires the buttons. On OK,
 * with a non-blank label, the checkbox states are merged into the metadata and handed to the
 * listener given through setOnUploadButtonAddedListener, and then the dialog closes.
 */
package me.twig.form.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import me.twig.twigme.R;

import org.json.JSONObject;

public class LocationCaptureFragment  extends DialogFragment {
    Button cancel, okay;
    CheckBox required, chk_is_editable, admin_view_check_box, chkHideThisElement, chkLazyLoad, chkLoadsWidgets, send_location_on_submit_check_box;
    EditText label;
    /**
     * Receives the result of OK. It is called with no null check, so it must be set before the
     * dialog is confirmed.
     */
    private OnLocationCaptureAddedListener onLocationCaptureAddedListener;
    String name, hint, metadata, attributes, id;
    boolean isRequired;
    int index;
    /**
     * Defaults for metadata keys that are absent: a new element starts editable, with every other
     * option off.
     */
    boolean isEditable = true;
    boolean IsAdminOnly = false;
    boolean hideElement = false;
    boolean isEdit;
    boolean isLazyLoad = false;
    boolean isLoadsWidget = false;
    boolean sendLocationOnFormSubmit = false;

    TextInputLayout labelLayout;


    public LocationCaptureFragment() {
    }

    public void setOnUploadButtonAddedListener(OnLocationCaptureAddedListener onLocationCaptureAddedListener) {
        this.onLocationCaptureAddedListener = onLocationCaptureAddedListener;
    }

    /**
     * Callback for a confirmed dialog. name and hint both carry the label text, metadata is the
     * merged JSON string, and attributes is returned exactly as it was passed in.
     */
    public interface OnLocationCaptureAddedListener {
        void onLocationCaptureAdded(int index, boolean isEdit, String name, String hint, boolean required, String metadata, String attributes);

    }

    /**
     * Values go into the arguments Bundle, which the framework restores with the fragment, rather
     * than into fields that would be lost on recreation. index and isEdit are only echoed back to
     * the listener.
     */
    public static LocationCaptureFragment newInstance(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        LocationCaptureFragment frag = new LocationCaptureFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", name);
        args.putBoolean("required", required);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_location_capture_attributes, container);
    }


    /**
     * This runs after super.onStart so that the dialog's window exists; the width fills the parent
     * and the height wraps the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = (TextInputLayout) view.findViewById(R.id.label_upload_text_layout);
        label = (EditText) view.findViewById(R.id.label_upload_text);

        // Multi-line text with no enter action, so the enter key adds a line break to the label
        // instead of submitting it.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        required = (CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad = (CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox) view.findViewById(R.id.chkLoadsWidgets);
        send_location_on_submit_check_box = (CheckBox) view.findViewById(R.id.send_location_on_submit_check_box);

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);
        // The handler reads index, isEdit, metadata and attributes only when clicked, so it sees
        // the values loaded from the arguments further down in this method.
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A whitespace-only label counts as empty: the error shows on its layout and the
                // dialog stays open. The text passed on later is not trimmed.
                if (!(label.getText().toString().trim().length() > 0)) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                } else {

                    try {
                        JSONObject metadataObj = null;
                        // Existing metadata is used as the base, so keys this dialog does not
                        // touch are kept. Null, blank or "null" metadata starts from an empty object.
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null")) {
                            metadataObj = new JSONObject(metadata);
                        } else {
                            metadataObj = new JSONObject();
                        }
                        // Each of these six keys is overwritten from its checkbox, so an unchecked
                        // box is stored as false rather than removed.
                        metadataObj.put("IsEditable", chk_is_editable.isChecked());
                        metadataObj.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metadataObj.put("HideElement", chkHideThisElement.isChecked());
                        metadataObj.put("LazyLoad", chkLazyLoad.isChecked());
                        metadataObj.put("LoadsWidgets", chkLoadsWidgets.isChecked());
                        metadataObj.put("GetLocationOnSubmit", send_location_on_submit_check_box.isChecked());

                        // If building the JSON or the listener call throws, dismiss is skipped and
                        // the dialog stays open after the stack trace is printed.
                        onLocationCaptureAddedListener.onLocationCaptureAdded(index, isEdit, label.getText().toString(), label.getText().toString(), required.isChecked(), metadataObj.toString(), attributes);
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Any missing argument falls back to 0, null or false.
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            index = mArgs.getInt("index");
            id = mArgs.getString("id");
            name = mArgs.getString("name");
            hint = mArgs.getString("hint");
            isRequired = mArgs.getBoolean("required", false);
            isEdit = mArgs.getBoolean("isEdit", false);
            metadata = mArgs.getString("metadata");
            attributes = mArgs.getString("attributes");
            // A blank string is not excluded here. It fails to parse, the exception is printed,
            // and all flags keep their defaults. If a later key holds a non-boolean, the flags
            // read before it keep their parsed values and the rest stay at their defaults.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject metadataObj = new JSONObject(metadata);
                    if (metadataObj.has("IsEditable"))
                        isEditable = metadataObj.getBoolean("IsEditable");
                    if (metadataObj.has("IsAdminOnly"))
                        IsAdminOnly = metadataObj.getBoolean("IsAdminOnly");
                    if (metadataObj.has("HideElement"))
                        hideElement = metadataObj.getBoolean("HideElement");
                    if (metadataObj.has("LazyLoad"))
                        isLazyLoad = metadataObj.getBoolean("LazyLoad");
                    if (metadataObj.has("LoadsWidgets"))
                        isLoadsWidget = metadataObj.getBoolean("LoadsWidgets");
                    if (metadataObj.has("GetLocationOnSubmit"))
                        sendLocationOnFormSubmit = metadataObj.getBoolean("GetLocationOnSubmit");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // The label starts out with the id argument, not with name.
        label.setText(id);
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        send_location_on_submit_check_box.setChecked(sendLocationOnFormSubmit);

        // Focus combined with a visible soft-input mode opens the keyboard on the label when the
        // dialog appears.
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
