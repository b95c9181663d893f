/*
 * Checked exception whose four constructors pass the message and cause straight to Exception, so
 * callers must declare or handle it.
 */
package com.lorroza.android.api;

public class TransientException extends Exception {

  private static final long serialVersionUID = -4867366584123481328L;

  public TransientException() {
    super();
  }

  public TransientException(String message) {
    super(message);
  }

  public TransientException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public TransientException(Throwable throwable) {
    super(throwable);
  }

}
