// Stand-in for CameraX (not served): androidx.camera.core.CameraSelector under its short name (b = front, c = back).
package y;

import androidx.camera.core.CameraSelector;

public class q_2 extends CameraSelector {
    public static final q_2 b = new q_2(LENS_FACING_FRONT);
    public static final q_2 c = new q_2(LENS_FACING_BACK);

    public q_2(int lensFacing) {
        super(lensFacing);
    }
}
