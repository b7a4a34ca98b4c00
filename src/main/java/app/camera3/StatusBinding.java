/*
 * A single-method interface taking two OrderItem values, two DecodeResult values and a Map.Entry;
 * only the signature is fixed here.
 */
package app.camera3;

import java.util.Map;

import app.camera.OrderItem;
import app.decode.DecodeResult;

/**
 * CameraX's UseCaseAttachState as WorkerTask kind 0 (a camera-camera2 lambda the app never
 * creates) holds it: bindEntry is updateUseCase(id, sessionConfig, useCaseConfig, streamSpec,
 * captureTypes). Not the status tab's view binding (app.camera.StatusBinding).
 */
public interface StatusBinding {
    void bindEntry(OrderItem useCaseId, OrderItem sessionConfig, DecodeResult useCaseConfig, DecodeResult streamSpec, Map.Entry captureTypes);
}
