/*
 * Abstract base type that implements Listener and adds no members of its own.
 */
package app.camera3;

import app.common.Listener;

public abstract class BaseFrameCallback implements Listener {
}
