/*
 * One method, so a hosting activity only has to refresh its USB device display.
 */
package galneto;

/** The activity that hosts the camera tab: refreshes what it shows of the USB camera. */
public interface CameraHost {
    void refreshUsbDevice();
}
