/*
 * Checked exception that keeps its message in its own field and returns it from getMessage,
 * ignoring the superclass message. The int constructor resolves a string resource through the
 * application instance, and the Throwable constructor copies the cause's message.
 */
package tuba.tools.filechooser;

import tuba.tools.HexApp_;

public class FileChooserException extends Exception {

  private String message;

  public FileChooserException() {
    this.message = "";
  }

  public FileChooserException(int id) {
        this.message = HexApp_.getInstance().getString(id);
  }

  public FileChooserException(String message, Throwable jniException) {
    super(jniException);
    this.message = message;
  }

  public FileChooserException(String message) {
    super();
    this.message = message;
  }

  public FileChooserException(Throwable jniException) {
    this(jniException.getMessage(), jniException);
  }

  @Override
  public String getMessage() {
    return message;
  }

}
