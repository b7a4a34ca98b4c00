package viewmodel;

/** lifecycle-viewmodel's CreationExtras (2.5; absent from the served 2.3.1): extras for a factory. */
public abstract class CreationExtras {
}
