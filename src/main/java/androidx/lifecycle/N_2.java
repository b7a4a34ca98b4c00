package androidx.lifecycle;

/** The view model TaggedHandler kind 16's initializer creates (lifecycle's SavedStateHandlesVM). */
public class N_2 extends ViewModel {
}
