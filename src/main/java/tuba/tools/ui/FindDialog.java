/*
 * Shows a dialog where the user types a byte sequence as hex, text or decimal, and hands the
 * parsed bytes to an OnActionListener on OK. onCreateDialog inflates the layout through
 * createContentView and wires it in bindViews. bindViews reads the fragment arguments, hides the
 * format options the input_type bitmask leaves out and preselects the current format. Switching
 * the radio option re-encodes any typed text through convert, which parses the text into bytes and
 * renders them in the new format. Subclasses override createContentView, bindViews, onClick and
 * submit, and the format field holds the format the input text is currently written in.
 */
package tuba.tools.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.Arrays;

import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;

public class FindDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "tuba.tools.ui.a";

    protected EditText input;
    protected CheckBox backwardBox;
    protected OnActionListener listener;

    /**
     * Starts as BINARY; subclasses assign it before calling bindViews so that the matching option
     * is preselected there.
     */
    protected InputFormat format = InputFormat.BINARY;
    /**
     * -1 means no title; bindViews overwrites it from the title_res argument.
     */
    protected int titleRes = -1;

    protected View createContentView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.byte_input_dialog, null, false);
    }

    /**
     * Bitmask of INPUT_* flags; it stays 0 unless the argument is given, and 0 hides every format
     * option.
     */
    private int inputType;

    protected View bindViews(View contentView) {
        // getArguments() must be non-null, so instances need arguments set, as the subclasses'
        // newInstance factories do. Example: INPUT_BINARY | INPUT_DECIMAL = 5 hides only the ASCII
        // option.
        inputType = getArguments().getInt("input_type", inputType);
        titleRes = getArguments().getInt("title_res", titleRes);
        input = contentView.findViewById(R.id.find_edit);
        input.setKeyListener(new HexKeyListener());
        backwardBox = contentView.findViewById(R.id.search_backward_box);
        input.setOnFocusChangeListener(this::onFocusChanged);
        input.requestFocus();
        RadioButton binaryOpt = contentView.findViewById(R.id.find_binary_option);
        RadioButton asciiOpt = contentView.findViewById(R.id.find_ascii_option);
        RadioButton decOpt = contentView.findViewById(R.id.find_dec_option);
        if ((inputType & INPUT_BINARY) == 0)
            binaryOpt.setVisibility(View.GONE);
        if ((inputType & INPUT_ASCII) == 0)
            asciiOpt.setVisibility(View.GONE);
        if ((inputType & INPUT_DECIMAL) == 0)
            decOpt.setVisibility(View.GONE);
        // Calling onClick directly checks the option and installs its key listener or input type.
        // The text is still empty here, so no conversion runs. In a subclass this call reaches the
        // overridden onClick.
        switch (format) {
            case BINARY:
                binaryOpt.setChecked(true);
                onClick(binaryOpt);
                break;
            case DECIMAL:
                decOpt.setChecked(true);
                onClick(decOpt);
                break;
            case ASCII:
                asciiOpt.setChecked(true);
                onClick(asciiOpt);
                break;
        }
        binaryOpt.setOnClickListener(this);
        asciiOpt.setOnClickListener(this);
        decOpt.setOnClickListener(this);
        return contentView;
    }

    private void onFocusChanged(View v, boolean has) {
        // Runs on both gaining and losing focus; posting defers the request until the current
        // focus change has been handled.
        input.post(this::showKeyboard);
    }

    private void showKeyboard() {
        // The posted call may run after the fragment is detached, when getActivity() is null.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setView runs bindViews before the title check below, so titleRes already holds the
        // title_res argument when it is tested.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(bindViews(createContentView()))
                .setPositiveButton(android.R.string.ok, this::onPositiveClick)
                .setNegativeButton(android.R.string.cancel, FindDialog::onNegativeClick);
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

    protected void submit() {
        byte[] out;
        String inStr = input.getText().toString().trim();
        // Blank or all-whitespace input shows a toast and never reaches the listener.
        if (inStr.length() == 0) {
            Toast.makeText(getActivity(), R.string.wrong_input, Toast.LENGTH_SHORT).show();
            return;
        }
        // The checked radio button, not the format field, decides how the text is parsed.
        RadioGroup group = getDialog().findViewById(R.id.find_radio_group);
        // Decimal goes through decimalToBytes, big-endian of minimal length: "255" gives {0xFF}
        // and "256" gives {0x01, 0x00}. Text uses the platform default charset. Unparsable
        // decimal throws NumberFormatException here.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.find_binary_option:
                out = ByteUtils.hexStringToBytes(inStr);
                break;
            case R.id.find_ascii_option:
                out = inStr.getBytes();
                break;
            case R.id.find_dec_option:
                out = decimalToBytes(inStr);
                break;
            default:
                throw new IllegalStateException("No handle for radiogroup");
        }
        // Find passes null replacement bytes and replaceAll false; the backward flag is false when
        // the box is missing.
        if (listener != null) {
            listener.onAction(out, null,
                    backwardBox != null && backwardBox.isChecked(), false);
        }
    }

    @Override
    public void onClick(View v) {
        // format still holds the old format while convert runs and is updated only afterwards.
        // Example: hex "FF" switched to decimal becomes "255".
        switch (v.getId()) {
            case R.id.find_binary_option:
                input.setKeyListener(new HexKeyListener());
                if (input.getText().length() > 0)
                    input.setText(convert(input.getText().toString(), format, InputFormat.BINARY));
                format = InputFormat.BINARY;
                break;
            case R.id.find_ascii_option:
                input.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                if (input.getText().length() > 0)
                    input.setText(convert(input.getText().toString(), format, InputFormat.ASCII));
                format = InputFormat.ASCII;
                break;
            case R.id.find_dec_option:
                // Decimal sets a numeric input type instead of installing a key listener.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (input.getText().length() > 0)
                    input.setText(convert(input.getText().toString(), format, InputFormat.DECIMAL));
                format = InputFormat.DECIMAL;
                break;
        }
    }

    public void setOnActionListener(OnActionListener l) {
        listener = l;
    }

    /**
     * Receives the search bytes, the replacement bytes or null, the backward flag and the
     * replace-all flag.
     */
    public interface OnActionListener {
        void onAction(byte[] searchBytes, byte[] replaceBytes, boolean backward, boolean replaceAll);
    }

    /**
     * Converts in two steps: src is parsed into bytes according to f1, then those bytes are
     * rendered according to f2, so every pair of formats goes through the same byte form.
     */
    protected String convert(String src, InputFormat f1, InputFormat f2) {
        byte[] buf = null;
        switch (f1) {
            case BINARY:
                buf = ByteUtils.hexStringToBytes(src);
                break;
            case DECIMAL:
                buf = decimalToBytes(src);
                break;
            case ASCII:
                buf = src.getBytes();
                break;
        }
        String res = null;
        switch (f2) {
            case BINARY:
                res = ByteUtils.toHexString(buf);
                break;
            case DECIMAL:
                // Signum 1 reads the bytes as unsigned, so {0xC8} gives "200" rather than "-56".
                res = new BigInteger(1, buf).toString(10);
                break;
            case ASCII:
                res = new String(buf);
                break;
        }
        return res;
    }

    /**
     * BigInteger.toByteArray without the zero sign byte that it puts before a set top bit, so
     * "200" gives {0xC8}, as the unsigned decimal shown for those bytes.
     */
    protected static byte[] decimalToBytes(String decimal) {
        byte[] bytes = new BigInteger(decimal, 10).toByteArray();
        // The length check keeps "0" as the single byte {0x00} rather than an empty array.
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * Subclasses save a constant with name() and restore it with valueOf.
     */
    public enum InputFormat {
        ASCII, BINARY, DECIMAL
    }

    /**
     * Bit flags combined in the input_type argument; INPUT_ALL is 7.
     */
    public static final int INPUT_BINARY = 1;
    public static final int INPUT_ASCII = 1 << 1;
    public static final int INPUT_DECIMAL = 1 << 2;
    public static final int INPUT_ALL = INPUT_ASCII | INPUT_BINARY | INPUT_DECIMAL;
}
