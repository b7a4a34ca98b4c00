/*
 * Holds one mutable completer reference, which stays null until a caller assigns it.
 */
package future;

import app.completer.Completer;

/** CameraX's FutureChain: a future whose completer is attached once (TaggedHandler kind 5). */
public class FutureChain {
    public Completer completer;
}
