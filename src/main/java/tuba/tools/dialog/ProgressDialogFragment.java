/*
 * Retained dialog fragment that shows a progress dialog with a title message, either as a spinner
 * or as a horizontal bar out of 100. The title and the style flag travel in the fragment
 * arguments. setProgress updates the bar only while a dialog exists. An optional dismiss listener
 * is called after the fragment's own dismiss handling.
 */
package tuba.tools.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tuba.tools.R;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "a";
    private boolean indeterminate;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Arguments are stored in a Bundle so that the title and style survive the fragment being
     * recreated.
     */
    public static ProgressDialogFragment newInstance(String title, boolean progress) {
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("is_progress", progress);
        final ProgressDialogFragment f = new ProgressDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its dismiss listener across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());

        final String title = getArguments().getString("title");
        // When is_progress is true, the dialog shows a horizontal bar whose maximum is 100.
        // Otherwise it shows a spinner. With no argument, the current field value is kept.
        this.indeterminate = getArguments().getBoolean("is_progress", this.indeterminate);

        if (title != null) {
            dialog.setMessage(title);
        } else {
            dialog.setMessage(getString(R.string.processing));
        }
        if (this.indeterminate) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
        } else {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Back cancels the dialog, but touches outside it do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, dismissing the old dialog as its view is destroyed would
        // otherwise call onDismiss and remove the fragment. Clearing the listener keeps the
        // fragment across recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public ProgressDialog getProgressDialog() {
        return (ProgressDialog) getDialog();
    }

    /**
     * Calls made before the dialog has been created, or after it is gone, are ignored.
     */
    public void setProgress(final int pr) {
        if (getProgressDialog() != null) {
            getProgressDialog().setProgress(pr);
        }
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The external listener runs after the fragment's own dismiss handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
