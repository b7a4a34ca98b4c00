package app.callbacks;

/** Marker for objects that hand out services by class (see {@link app.components.ServiceLocator}). */
public interface LookupProvider {
}
