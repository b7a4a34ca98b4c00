/*
 * Adapts the platform InputContentInfo to InputContentInfoImpl. It either wraps an existing
 * instance or builds one from a content URI, a description and a link URI, then forwards each call
 * to it.
 */
package app.handlers;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoWrapper
    implements InputContentInfoImpl {
  public final InputContentInfo info;

  public InputContentInfoWrapper(Object obj) {
    // Throws ClassCastException if obj is not an InputContentInfo.
    info = (InputContentInfo) obj;
  }

  public InputContentInfoWrapper(Uri uri, ClipDescription clipDescription, Uri uri2) {
    this.info = new InputContentInfo(uri, clipDescription, uri2);
  }

  @Override public Uri getContentUri() {
    return info.getContentUri();
  }

  @Override public ClipDescription getDescription() {
    return info.getDescription();
  }

  @Override public Uri getLinkUri() {
    return info.getLinkUri();
  }

  @Override public void requestPermission() {
    info.requestPermission();
  }

  /**
   * Returns the platform object itself, for callers that need the real InputContentInfo.
   */
  @Override public Object getRawInfo() {
    return info;
  }
}
