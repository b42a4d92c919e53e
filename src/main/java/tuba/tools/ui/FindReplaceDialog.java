/*
 * Extends the find dialog with a replacement field and a replace-all box, and keeps the last
 * entries in a static Bundle so that they reappear the next time the dialog opens in the same
 * process. bindViews restores the format before the base wiring and the texts after it. A text
 * watcher relabels the OK button between find and replace as the replacement field empties or
 * fills. submit parses both fields in the checked format and passes null replacement bytes when
 * the replacement is blank, and onDestroy writes the current fields back into the shared state.
 */
package tuba.tools.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;


import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;

public class FindReplaceDialog extends FindDialog {
    public static final String prefix = "e";
    public static final String directionKey = prefix + ".direction_key";
    public static final String replaceAllKey = prefix + ".search_all";
    public static final String inputKey = prefix + ".sv_key";
    public static final String replaceKey = prefix + ".rp_key";
    public static final String formatKey = prefix + ".dt_key";
    /**
     * Static, so it outlives each fragment and is shared by every instance, but it is lost when
     * the process ends.
     */
    private static final Bundle state = new Bundle();
    private CheckBox replaceAllBox;
    private EditText replaceEdit;

    /**
     * Offers all three formats and gives no title_res, so titleRes stays -1 and no title is set.
     */
    public static FindReplaceDialog newInstance() {
        Bundle args = new Bundle();
        args.putInt("input_type", FindDialog.INPUT_ALL);
        FindReplaceDialog fragment = new FindReplaceDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.find_replace_dialog, null, false);
    }

    @Override
    protected View bindViews(View contentView) {
        // Found before super.bindViews, because the base calls onClick, and the override here
        // reads and writes replaceEdit.
        replaceAllBox = contentView.findViewById(R.id.replace_all_box);
        replaceEdit = contentView.findViewById(R.id.replace_edit);

        // Assigned before super.bindViews so that the base preselects the saved option.
        String v = state.getString(formatKey);
        if (v != null)
            format = InputFormat.valueOf(v);
        else
            format = InputFormat.BINARY;
        View view = super.bindViews(contentView);
        // Sets replaceEdit's key listener or numeric input type to match the restored format.
        applyKeyListener();
        replaceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // getDialog() is null while bindViews runs inside onCreateDialog, so restoring the
                // text below does not relabel the button; onCreateDialog picks the first label
                // from the saved replacement instead.
                if (getDialog() != null)
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                            .setText(getString(s.length() == 0 ? R.string.find_string : R.string.replace));
            }
        });
        // The texts are restored after super.bindViews, so the initial onClick found empty fields
        // and converted nothing.
        input.setText(state.getString(inputKey));
        replaceEdit.setText(state.getString(replaceKey));
        backwardBox.setChecked(state.getBoolean(directionKey));
        replaceAllBox.setChecked(state.getBoolean(replaceAllKey));
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first label follows the watcher's rule, applied to the saved replacement text.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(bindViews(createContentView()))
                .setPositiveButton(
                        TextUtils.isEmpty(state.getString(replaceKey)) ? R.string.find_string : R.string.replace,
                        this::onPositiveClick)
                .setNegativeButton(android.R.string.cancel, FindReplaceDialog::onNegativeClick);
        if (titleRes > 0)
            builder.setTitle(titleRes);
        return builder.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        submit();
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // super.onClick overwrites format, so the old format is kept in f and replaceEdit is
        // converted from it.
        FindDialog.InputFormat f = format;
        super.onClick(v);
        switch (v.getId()) {
            case R.id.find_binary_option:
                replaceEdit.setKeyListener(new HexKeyListener());
                if (replaceEdit.getText().length() > 0)
                    replaceEdit.setText(convert(replaceEdit.getText().toString(), f, InputFormat.BINARY));
                format = InputFormat.BINARY;
                break;
            case R.id.find_ascii_option:
                replaceEdit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                if (replaceEdit.getText().length() > 0)
                    replaceEdit.setText(convert(replaceEdit.getText().toString(), f, InputFormat.ASCII));
                format = InputFormat.ASCII;
                break;
            case R.id.find_dec_option:
                replaceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (replaceEdit.getText().length() > 0)
                    replaceEdit.setText(convert(replaceEdit.getText().toString(), f, InputFormat.DECIMAL));
                format = InputFormat.DECIMAL;
                break;
        }
        // Saved at once, so the chosen format is kept even before onDestroy runs.
        state.putString(formatKey, format.name());
    }

    private void applyKeyListener() {
        switch (format) {
            case BINARY:
                replaceEdit.setKeyListener(new HexKeyListener());
                break;
            case ASCII:
                replaceEdit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                break;
            case DECIMAL:
                replaceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    @Override
    protected void submit() {
        // out stays null when the replacement field is blank, which the listener receives as a
        // plain find.
        byte[] in, out = null;
        String inStr = input.getText().toString().trim();
        if (TextUtils.isEmpty(inStr)) {
            Toast.makeText(getActivity(), R.string.wrong_input, Toast.LENGTH_SHORT).show();
            return;
        }
        String outStr = replaceEdit.getText().toString().trim();
        RadioGroup group = getDialog().findViewById(R.id.find_radio_group);
        // Both fields are parsed with the same checked format.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.find_binary_option:
                in = ByteUtils.hexStringToBytes(inStr);
                if (!TextUtils.isEmpty(outStr)) out = ByteUtils.hexStringToBytes(outStr);
                break;
            case R.id.find_ascii_option:
                in = inStr.getBytes();
                if (!TextUtils.isEmpty(outStr)) out = outStr.getBytes();
                break;
            case R.id.find_dec_option:
                in = decimalToBytes(inStr);
                if (!TextUtils.isEmpty(outStr))
                    out = decimalToBytes(outStr);
                break;
            default:
                throw new IllegalStateException("No handle for radiogroup");
        }
        if (listener != null) {
            listener.onAction(in, out, backwardBox.isChecked(), replaceAllBox.isChecked());
        }
    }

    @Override
    public void onDestroy() {
        // The texts are saved trimmed, and bindViews reads these keys back on the next open.
        state.putBoolean(directionKey, backwardBox.isChecked());
        state.putBoolean(replaceAllKey, replaceAllBox.isChecked());
        state.putString(inputKey, input.getText().toString().trim());
        state.putString(formatKey, format.name());
        state.putString(replaceKey, replaceEdit.getText().toString().trim());
        super.onDestroy();
    }
}
