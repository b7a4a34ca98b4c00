// Stand-in for CameraX (not served): the use-case builders under one short name: N.d_2(7) = Preview.Builder
// (d() = build), N.d_2(6) = ImageCapture.Builder (c() = build), N.d_2(recorder) = VideoCapture.Builder;
// b = its MutableOptionsBundle.
package N;

import A.i0_2;
import A.l0_2;
import A.v0_2;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.video.VideoOutput;

import app.imageanalysis.O_2;
import app.imageanalysis.c0_2;

public class d_2 {
    public final v0_2 b = new v0_2();
    /**
     * The kind is only stored: d() and c() build from any instance, even one made from a
     * VideoOutput.
     */
    public final int a;

    public d_2(int kind) {
        this.a = kind;
    }

    public d_2(VideoOutput videoOutput) {
        this.a = 0;
        b.t(P.a_2.OPTION_VIDEO_OUTPUT, videoOutput);
    }

    private ResolutionSelector selector() {
        Object s = b.retrieveOption(l0_2.u0, null);
        return s instanceof ResolutionSelector ? (ResolutionSelector) s : null;
    }

    private int rotation() {
        Object r = b.retrieveOption(l0_2.n0, 0);
        return r instanceof Integer ? (Integer) r : 0;
    }

    /** Preview.Builder.build() */
    public c0_2 d() {
        return new c0_2(selector(), rotation());
    }

    /** ImageCapture.Builder.build() */
    public O_2 c() {
        Object mode = b.retrieveOption(i0_2.c, ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        return new O_2(selector(), rotation(), mode instanceof Integer ? (Integer) mode : ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
    }
}
