package app.camera.callback;

/** androidx.core's Supplier: get gives the value (TaggedHandler: the resolved audio settings). */
public interface ViewModelFactory {
    Object get();
}
