// Stand-in for CameraX's androidx.camera.core.impl.TagBundle: the tags attached to a capture.
package androidx.camera.core.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no create or from factory, unlike CameraX's, so a bundle here stays empty unless a
 * subclass fills tagMap.
 */
public class TagBundle {
    private static final TagBundle EMPTY_TAGBUNDLE = new TagBundle();

    protected final Map<String, Object> tagMap = new HashMap<>();

    /** The tag stored under key, or null. */
    public Object getTag(String key) {
        return tagMap.get(key);
    }

    /** A bundle with no tags. */
    public static TagBundle emptyBundle() {
        return EMPTY_TAGBUNDLE;
    }
}
