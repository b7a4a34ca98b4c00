/*
 * Contract for tracking whether a resource was opened and later closed, so one left open can be
 * reported.
 */
package app.camera.util;

public interface Guard {
  public void open(String methodName);

  public void close();

  public void warnIfOpen();
}
