/*
 * Checked exception for a failed backend call, so callers must catch or declare it; its four
 * constructors pass an optional message and cause straight to Exception.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class BackendCallFailedException extends Exception {

  public BackendCallFailedException() {
  }

  public BackendCallFailedException(Throwable throwable) {
    super(throwable);
  }

  public BackendCallFailedException(String detailMessage) {
    super(detailMessage);
  }


  public BackendCallFailedException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  private static final long serialVersionUID = 5048564935645417988L;

}
