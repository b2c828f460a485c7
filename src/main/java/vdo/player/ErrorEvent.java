/*
 * Immutable, serializable bundle of an error code, a message and its ErrorInfo details, which
 * EventReporter reads when reporting errors.
 */
package vdo.player;

import java.io.Serializable;

public final class ErrorEvent implements Serializable {

  public final int errorCode;
  public final String message;

  public final ErrorInfo errorInfo;

  public ErrorEvent(int errorCode, String message, ErrorInfo errorInfo) {
    this.errorCode = errorCode;
    this.message = message;
    this.errorInfo = errorInfo;
  }
}
