/*
 * Wraps an input connection so that rich content committed by a keyboard is first offered to a
 * CallbackDispatcher. The wrapped connection receives it only when the dispatcher reports it as
 * unhandled.
 */
package app.handlers;

import app.camera.CallbackDispatcher;
import app.camera.TaggedHandler;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

/**
 * 先把 commitContent 交给 handler 处理，未处理时交回被包装的连接。
 */
public final class ContentCommitConnection extends InputConnectionWrapper {
  public final CallbackDispatcher handler;

  public ContentCommitConnection(InputConnection target, CallbackDispatcher handler) {
    // Passing false makes the wrapper immutable, so setTarget cannot swap the wrapped connection
    // later.
    super(target, false);
    this.handler = handler;
  }

  @Override public boolean commitContent(InputContentInfo contentInfo,
      int flags, Bundle opts) {
    TaggedHandler wrapped = null;
    // Below API 25, or with null content, the dispatcher is still called but receives null instead
    // of a wrapped info.
    if (contentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      wrapped = new TaggedHandler(new InputContentInfoWrapper(contentInfo), 2);
    }
    if (handler.onCommitContent(wrapped, flags, opts)) return true;
    return super.commitContent(contentInfo, flags, opts);
  }
}
