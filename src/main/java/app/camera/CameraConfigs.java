/*
 * Stores config options in a TreeMap sorted by option id, so lookup and listing depend only on
 * OrderSelection.compareTo, never on object identity. Every stored option reports OPTIONAL
 * priority, and the priority argument of collectWithTransform is ignored. The lookups split into
 * two groups: collectLatest, collectWithTransform and mapFlow throw on a missing option, while
 * valueFor and retrieveValue fall back to the caller's default.
 */
package app.camera;


import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

/**
 * CameraX's OptionsBundle: options and their values. instance is the empty bundle
 * (OptionsBundle.emptyBundle()); valueFor is retrieveOption(option, valueIfMissing).
 */
public class CameraConfigs implements ConfigSource {
    public static final CameraConfigs instance = new CameraConfigs();

    /**
     * Two OrderSelection keys with the same id are one entry here, so a later put replaces the
     * earlier value.
     */
    public final TreeMap<OrderSelection, Object> options = new TreeMap<>();

    /** OptionsBundle.from: a bundle of the options config holds (config itself if it is a plain bundle). */
    public static CameraConfigs from(ConfigSource config) {
        // This is an exact class check: a subclass of CameraConfigs is copied into a new bundle
        // rather than returned as it is.
        if (config.getClass() == CameraConfigs.class) {
            return (CameraConfigs) config;
        }
        CameraConfigs bundle = new CameraConfigs();
        for (Object option : config.getSubscribers()) {
            bundle.options.put((OrderSelection) option, config.collectLatest((OrderSelection) option));
        }
        return bundle;
    }

    public Object valueFor(OrderSelection option, Object valueIfMissing) {
        // containsKey decides, so an option stored with a null value returns null, not
        // valueIfMissing.
        return options.containsKey(option) ? options.get(option) : valueIfMissing;
    }

    @Override
    public Set collectFlow(OrderSelection option) {
        return options.containsKey(option) ? Collections.singleton(Transformation.OPTIONAL) : Collections.emptySet();
    }

    @Override
    public boolean collectState(OrderSelection option) {
        return options.containsKey(option);
    }

    @Override
    public Object collectLatest(OrderSelection option) {
        if (!options.containsKey(option)) {
            throw new IllegalArgumentException("Option does not exist: " + option.id);
        }
        return options.get(option);
    }

    @Override
    public Object retrieveValue(OrderSelection option, Object valueIfMissing) {
        return valueFor(option, valueIfMissing);
    }

    @Override
    public Object collectWithTransform(OrderSelection option, Transformation priority) {
        return collectLatest(option);
    }

    @Override
    public Transformation mapFlow(OrderSelection option) {
        // Called only for its exception: a missing option throws, and a present one is always
        // OPTIONAL.
        collectLatest(option);
        return Transformation.OPTIONAL;
    }

    @Override
    public Set getSubscribers() {
        return Collections.unmodifiableSet(options.keySet());
    }

    @Override
    public void onCameraTask(Object matcher) {
    }
}
