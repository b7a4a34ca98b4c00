package recording;

import app.galneto.RecordSession;
import app.galneto.UsbCameraFragment;

/** app.galneto.RecordSession under the name UsbCameraTask builds it by. */
public class EngineRecordCallback extends RecordSession {
    public EngineRecordCallback(UsbCameraFragment fragment, String orderNumber, String sourceName, int tagIndex) {
        super(fragment, orderNumber, sourceName, tagIndex);
    }
}
