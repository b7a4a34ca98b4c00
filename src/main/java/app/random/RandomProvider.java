package app.random;

/** kotlin.random.internal.PlatformImplementations: hands out the java.util.Random to use. */
public abstract class RandomProvider {
    public abstract java.util.Random get();
}
