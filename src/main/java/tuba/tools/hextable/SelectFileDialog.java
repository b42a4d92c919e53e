/*
 * Builds an AlertDialog around a single-line text field. Both listeners must be set before the
 * dialog is created, because onCreateDialog hands their values at that moment to the buttons.
 */
package tuba.tools.hextable;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import tuba.tools.R;

/**
 * Asks for a file path, starting from the "SelectFileDialog.file_name" argument. OK hands the
 * dialog to the positive listener, Browse to the browse listener; getFilePath gives the edited
 * path.
 */
public class SelectFileDialog extends DialogFragment {

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener browseListener;
    private EditText pathField;

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setBrowseListener(DialogInterface.OnClickListener listener) {
        browseListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is made each time the dialog is created, so getFilePath reads the field of
        // the latest dialog.
        pathField = new EditText(getActivity());
        pathField.setSingleLine();
        // Needs arguments to be set. If the key is missing, getString gives null and the field
        // starts empty.
        pathField.setText(getArguments().getString("SelectFileDialog.file_name"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_file)
                .setView(pathField)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNeutralButton(R.string.browse, browseListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public String getFilePath() {
        // Surrounding whitespace is dropped, so " dir/a.bin " gives "dir/a.bin". This only works
        // after onCreateDialog has created pathField.
        return pathField.getText().toString().trim();
    }
}
