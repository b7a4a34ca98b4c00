// Stand-in for CameraX (not served): androidx.camera.core.UseCase under the name UsbCameraTask/UsbCameraFragment hold the preview as.
package app.imageanalysis;

public interface SizeSupplier extends CameraUseCase {
}
