// Stand-in for CameraX (not served): the empty list constant the audio resolver reads.
package defaults;

import java.util.Collections;
import java.util.List;

public final class DefaultValues {
    public static final List emptyList = Collections.emptyList();

    private DefaultValues() {}
}
