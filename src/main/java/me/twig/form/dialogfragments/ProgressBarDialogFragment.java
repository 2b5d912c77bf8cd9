/*
 * Shows a dialog for setting up a progress-bar form element: a label, min, max and step fields,
 * and checkboxes for required, editable, admin-only, hide and leaderboard use. newInstance stores
 * the element's values in the fragment arguments. onViewCreated reads them back, fills the fields
 * from known metadata keys and wires the buttons. On OK, a non-blank label and an accepted step
 * produce a merged metadata JSON string, which goes to the listener given through
 * setOnProgressBarAddedListener before the dialog closes. showAsProgress has no control here; it
 * is taken only from the incoming metadata and passed back out.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class ProgressBarDialogFragment extends DialogFragment {
    Button cancel, okay;
    CheckBox required, chk_is_editable, admin_view_check_box, is_for_leader_board_check_box, chkHideThisElement, chkShowAsProgress,chkSendNotification;
    EditText label, edtTxtMin, edtTxtMax, edtTxtStep;
    /**
     * Called on OK with no null check, so it must be set before the dialog is confirmed.
     */
    private OnProgressBarAddedListener onProgressBarAddedListener;
    Spinner spnSelectType;
    RelativeLayout layMinMaxSendNotification;

    String name, metadata, attributes, id;
    boolean isRequired;
    int index;
    /**
     * Defaults for metadata keys that are absent: editable on, the other flags off.
     */
    boolean isEditable = true, IsAdminOnly = false, showAsProgress = false, hideElement = false, isEdit, useForLeadershipBoard;

    TextInputLayout labelLayout;

    public ProgressBarDialogFragment() {
    }

    public void setOnProgressBarAddedListener(OnProgressBarAddedListener onProgressBarAddedListener) {
        this.onProgressBarAddedListener = onProgressBarAddedListener;
    }

    /**
     * Callback for a confirmed dialog. name and hint both carry the label text,
     * useForLeadershipBoard comes from its checkbox, and showAsProgress is the value loaded from
     * metadata.
     */
    public interface OnProgressBarAddedListener {
        void onProgressBarAdded(int index, boolean isEdit, String name, String hint, boolean required, String metadata, boolean useForLeadershipBoard, String attributes, boolean showAsProgress);

    }

    /**
     * Values go into the arguments Bundle so they are restored with the fragment.
     * useForLeadershipBoard is a separate argument, not a metadata key.
     */
    public static ProgressBarDialogFragment newInstance(int index, boolean isEdit, String id, String name, boolean required, String metadata, boolean useForLeadershipBoard, String attributes) {
        ProgressBarDialogFragment frag = new ProgressBarDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", name);
        args.putBoolean("required", required);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        args.putBoolean("useForLeadershipBoard", useForLeadershipBoard);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_progressbar_attributes, container);
    }


    /**
     * Sized after super.onStart, once the dialog window exists, so that it spans the full width
     * and wraps its content.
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
        labelLayout = (TextInputLayout) view.findViewById(R.id.label_edit_text_layout);
        label = (EditText) view.findViewById(R.id.label_edit_text);

        // Enter inserts a line break in the label instead of triggering an editor action.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        required = (CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);
        is_for_leader_board_check_box = (CheckBox) view.findViewById(R.id.is_for_leader_board_check_box);
        edtTxtMin = (EditText) view.findViewById(R.id.edtTxtMin);
        edtTxtMax = (EditText) view.findViewById(R.id.edtTxtMax);
        edtTxtStep = (EditText) view.findViewById(R.id.edtTxtStep);
        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A whitespace-only label shows an error on its layout and sends nothing, so the
                // dialog stays open.
                if (!(label.getText().toString().trim().length() > 0)) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelIsRequired));
                } else {

                    try {
                        JSONObject metadataObj = null;
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null")) {
                            metadataObj = new JSONObject(metadata);
                        } else {
                            metadataObj = new JSONObject();
                        }
                        // The step stays 1 when the field is blank or fails to parse. With max
                        // 100, a step of 60 gives 1.67 and is rejected with a toast that leaves
                        // the dialog open; a step of 50 gives exactly 2 and passes. A negative
                        // step makes the ratio negative, so it is rejected too. If the max field
                        // is blank or not a number, its parse throws inside this try, the
                        // exception is printed, and the parsed step is kept without the ratio
                        // check.
                        double stepValue = 1;
                        if (edtTxtStep.getText().toString().trim().length() != 0) {
                            try {
                                stepValue = Double.valueOf(edtTxtStep.getText().toString().trim());
                                // the step may be at most half of the maximum
                                if (Double.valueOf(edtTxtMax.getText().toString()) / stepValue < 2) {
                                    Utils.showToast(getActivity(), getContext().getResources().getString(R.string.stepHalfThanMax));
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Min and max are stored as trimmed strings rather than numbers, falling
                        // back to "0" and "100" when blank; they are not compared with each other.
                        metadataObj.put("TextFieldMinVal", edtTxtMin.getText().toString().trim().length() > 0 ? edtTxtMin.getText().toString().trim() : "0");
                        metadataObj.put("TextFieldMaxVal", edtTxtMax.getText().toString().trim().length() > 0 ? edtTxtMax.getText().toString().trim() : "100");
                        // Both keys are added only when showAsProgress is true; otherwise whatever
                        // the incoming metadata held for them is left in place.
                        if (showAsProgress) {
                            metadataObj.put("ShowAsProgress", true);
                            metadataObj.put("TextFieldType", "Number");
                        }
                        // A step of 0 passes the ratio check because 100 / 0 is infinite, and it
                        // is stored here as 1. The text in the field itself is not changed.
                        metadataObj.put("ProgressStep", stepValue > 0 ? stepValue : 1);
                        metadataObj.put("IsEditable", chk_is_editable.isChecked());
                        metadataObj.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metadataObj.put("HideElement", chkHideThisElement.isChecked());
                        // These two keys are always written as false, replacing any incoming
                        // values.
                        metadataObj.put("LazyLoad", false);
                        metadataObj.put("LoadsWidgets", false);

                        // The untrimmed label is sent as both name and hint. If anything in this
                        // block throws, dismiss is skipped and the dialog stays open.
                        onProgressBarAddedListener.onProgressBarAdded(index, isEdit, label.getText().toString(), label.getText().toString(), required.isChecked(), metadataObj.toString(), is_for_leader_board_check_box.isChecked(), attributes, showAsProgress);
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

        Bundle mArgs = getArguments();
        if (mArgs != null) {
            index = mArgs.getInt("index");
            id = mArgs.getString("id");
            name = mArgs.getString("name");
            isRequired = mArgs.getBoolean("required", false);
            useForLeadershipBoard = mArgs.getBoolean("useForLeadershipBoard", false);
            isEdit = mArgs.getBoolean("isEdit", false);
            metadata = mArgs.getString("metadata");
            attributes = mArgs.getString("attributes");
            // A blank string fails to parse and its exception is printed. In that case, or when
            // metadata is null, the flags keep their defaults and the min, max and step fields
            // keep the layout's text.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject metadataObj = new JSONObject(metadata);
                    if (metadataObj.has("IsEditable"))
                        isEditable = metadataObj.getBoolean("IsEditable");
                    if (metadataObj.has("IsAdminOnly"))
                        IsAdminOnly = metadataObj.getBoolean("IsAdminOnly");
                    if (metadataObj.has("HideElement"))
                        hideElement = metadataObj.getBoolean("HideElement");
                    if (metadataObj.has("ShowAsProgress"))
                        showAsProgress = metadataObj.getBoolean("ShowAsProgress");

                    // Missing bounds show as "0" and "100", the same defaults that OK writes.
                    edtTxtMin.setText(metadataObj.has("TextFieldMinVal") ? metadataObj.getString("TextFieldMinVal") : "0");
                    edtTxtMax.setText(metadataObj.has("TextFieldMaxVal") ? metadataObj.getString("TextFieldMaxVal") : "100");
                    // ProgressStep is written as a double on OK but read here with getInt, which
                    // truncates a number, so a stored 2.5 shows as 2. A value that can't be read
                    // as an int is printed and shown as 1.
                    if (metadataObj.has("ProgressStep")) {
                        int step = 1;
                        try {
                            step = metadataObj.getInt("ProgressStep");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        edtTxtStep.setText(String.valueOf(step));
                    }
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
        is_for_leader_board_check_box.setChecked(useForLeadershipBoard);
        chkHideThisElement.setChecked(hideElement);

        // Focus combined with a visible soft-input mode brings up the keyboard on the label.
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
