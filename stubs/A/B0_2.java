// Stand-in for CameraX (not served): androidx.camera.core.impl.OptionsBundle under its short name (c = from).
package A;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class B0_2 {
    private final Map<Object, Object> options;

    protected B0_2(Map<Object, Object> options) {
        this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
    }

    /** from(config): an unchangeable copy. */
    public static B0_2 c(v0_2 config) {
        return new B0_2(config.options);
    }

    public Object retrieveOption(Object option, Object valueIfMissing) {
        return options.containsKey(option) ? options.get(option) : valueIfMissing;
    }
}
