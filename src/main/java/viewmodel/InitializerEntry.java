/*
 * Carries one Class value, set once in the constructor and exposed as a public final field.
 */
package viewmodel;

/** lifecycle-viewmodel's ViewModelInitializer: the model class an initializer builds. */
public final class InitializerEntry {
    public final Class clazz;

    public InitializerEntry(Class clazz) {
        this.clazz = clazz;
    }
}
