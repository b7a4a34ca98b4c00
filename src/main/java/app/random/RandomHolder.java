package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** kotlin.random.Random.Default on the JVM: the current thread's ThreadLocalRandom. */
public final class RandomHolder extends RandomProvider {
    public static final RandomHolder INSTANCE = new RandomHolder();

    private RandomHolder() {}

    @Override
    public Random get() {
        return ThreadLocalRandom.current();
    }
}
