// Stand-in for CameraX (not served): androidx.camera.core.impl.MutableOptionsBundle under its short name
// (t = insertOption).
package A;

import java.util.LinkedHashMap;
import java.util.Map;

public class v0_2 {
    protected final Map<Object, Object> options = new LinkedHashMap<>();

    /** insertOption(option, value) */
    public void t(Object option, Object value) {
        options.put(option, value);
    }

    /** retrieveOption(option, valueIfMissing) */
    public Object retrieveOption(Object option, Object valueIfMissing) {
        return options.containsKey(option) ? options.get(option) : valueIfMissing;
    }
}
