/*
 * A one-method listener, so a lambda can serve as the delegate.
 */
package app.font;

/** Material's TextDrawableHelper.TextDrawableDelegate: onFontReady is onTextSizeChange. */
public interface FontCallbackListener {
    void onFontReady();
}
