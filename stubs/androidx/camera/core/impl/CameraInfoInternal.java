// Stand-in for CameraX's androidx.camera.core.impl.CameraInfoInternal: a camera's info as use cases
// read it, with the camera's quirks.
package androidx.camera.core.impl;

import androidx.camera.core.CameraInfo;

import app.camera.QuirkProvider;

public interface CameraInfoInternal extends CameraInfo {
    /** The camera's quirks (CameraX's Quirks is app.camera.QuirkProvider here). */
    QuirkProvider getCameraQuirks();
}
