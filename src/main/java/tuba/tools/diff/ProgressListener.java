/*
 * Receives progress of writing the view, reported in percent.
 */
package tuba.tools.diff;

public interface ProgressListener {
	public void onProgressUpdate(int percent);
}
