/*
 * Delivers callback events on the thread of a Handler taken from DispatcherConfig, posting one
 * Runnable per event so that calls arrive in the order they were posted.
 */
package ui;

import android.os.Handler;

import dispatch.DispatcherConfig;
import dispatch.UiCallbacks;

class UiCallbackDispatcher {

  private final UiCallbacks callbacks;

  private final Handler handler;

  /**
   * Handler and callbacks are read from the config once, here, and kept for the dispatcher's
   * lifetime.
   */
  UiCallbackDispatcher(DispatcherConfig config) {
    this.handler = config.getHandler();
    this.callbacks = config.getCallbacks();
  }

  /**
   * If the handler's looper has quit, post returns false and the event is dropped without notice.
   */
  void postCompleted() {
    handler.post(
        new Runnable() {
          public void run() {
            callbacks.onCompleted();
          }
        });
  }

  /**
   * t is captured by the Runnable and delivered later on the handler's thread, not on the caller's
   * thread.
   */
  void postError(Throwable t) {
    handler.post(
        new Runnable() {
          public void run() {
            callbacks.onError(t);
          }
        });
  }

  void postProgress(double progress) {
    handler.post(
        new Runnable() {
          public void run() {
            callbacks.onProgress(progress);
          }
        });
  }

  void postStatus(int code) {
    handler.post(
        new Runnable() {
          public void run() {
            callbacks.onStatus(code);
          }
        });
  }
}
