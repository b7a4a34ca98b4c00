/*
 * Adds only a constructor that passes its int argument straight to the superclass.
 */
package app.refs;

/** The Ref.ObjectRef that holds the contact image; DialogClickListener reads it as a g3.n_2. */
public final class BitmapHolder extends g3.n_2 {
    public BitmapHolder(int unused) {
        super(unused);
    }
}
