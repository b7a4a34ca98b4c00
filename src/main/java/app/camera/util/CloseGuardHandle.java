/*
 * Implements Guard by forwarding open, close and warnIfOpen to a platform CloseGuard, with one
 * CloseGuard created per handle, so each tracked resource needs its own handle.
 */
package app.camera.util;

import android.util.CloseGuard;

public final class CloseGuardHandle implements Guard {
  public final CloseGuard guard;
  public CloseGuardHandle() {
    guard = new CloseGuard();
  }

  @Override public void open(String methodName) {
    guard.open(methodName);
  }

  @Override public void close() {
    guard.close();
  }

  @Override public void warnIfOpen() {
    guard.warnIfOpen();
  }
}
