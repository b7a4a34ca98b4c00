// Stand-in for the library listener interface that app.camera3.BaseFrameCallback (an empty abstract
// copy) implements; the copy names none of its members, so it declares none.
package app.common;

public interface Listener {
}
