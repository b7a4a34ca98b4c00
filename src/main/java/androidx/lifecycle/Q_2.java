package androidx.lifecycle;

/** lifecycle-viewmodel's ViewModel under its shrunk name. */
public abstract class Q_2 extends ViewModel {
}
