/*
 * Base class for background tasks that show a progress dialog fragment while they run.
 * onPreExecute adds the dialog under ProgressDialogFragment.TAG. Progress updates and message
 * changes find it again by that tag in the activity's fragment manager, and onPostExecute
 * dismisses it. The task registers itself as the dialog's dismiss listener, so a dismissal cancels
 * the task with interruption. Progress values are reported as Integers.
 */
package tuba.tools.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import tuba.tools.dialog.ProgressDialogFragment;

public abstract class ProgressDialogTask<Params, Progress, Result> extends AsyncTask<Params, Integer, Result> implements DialogInterface.OnDismissListener {

	protected FragmentActivity activity;
	private String message;
	private boolean cancelable;

	public ProgressDialogTask(FragmentActivity activity, String message, boolean cancelable) {
		this.activity = activity;
		this.cancelable = cancelable;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		showDialog();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	protected void updateProgress(Integer... values) {

		// Uses only the first value. It is ignored when there is no activity or no dialog under
		// the tag.
		ProgressDialogFragment progressDialogFragment = activity == null ? null : (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
		if (progressDialogFragment == null)
			return;
		progressDialogFragment.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Result o) {
		dismissDialog(false);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		cancel(true);
	}

	private void dismissDialog(boolean allowStateLoss) {
		ProgressDialogFragment progressDialogFragment = activity == null ? null : (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
		if (progressDialogFragment != null) {
			progressDialogFragment.dismissAllowingStateLoss();
		}
	}

	private void showDialog() {
		// With no activity, or a finishing one, no dialog is shown, but the task still runs.
		if (this.activity == null || activity.isFinishing()) {
			return;
		}

		final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(message, cancelable);
		progressDialogFragment.setOnDismissListener(this);
		// Added through a commit that allows state loss.
		ByteUtils.showFragment(this.activity.getSupportFragmentManager(), progressDialogFragment, ProgressDialogFragment.TAG);
	}

	public void setMessage(String message) {

		ProgressDialogFragment progressDialogFragment = activity == null ? null : (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
		// If the dialog exists, its text changes right away, which requires the fragment's dialog
		// to be a ProgressDialog. Otherwise the message is stored for the next time the dialog is
		// created.
		if (progressDialogFragment != null && progressDialogFragment.getDialog() != null)
			((ProgressDialog) progressDialogFragment.getDialog()).setMessage(message);
		else
			this.message = message;
	}

}
