/*
 * Exposes one piece of committed content through getters for its description, content URI and link
 * URI, plus a permission request.
 */
package app.handlers;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Lets callers use content info without touching the platform type. getRawInfo returns the
 * original.
 */
public interface InputContentInfoImpl {
  ClipDescription getDescription();

  Uri getContentUri();

  void requestPermission();

  Uri getLinkUri();

  Object getRawInfo();
}
