/*
 * Static pass-through helpers over ContentInfo.Builder and WindowInsets rounded corners. Each
 * method makes one framework call and passes its arguments on unchanged.
 */
package app.text.font;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

public abstract class ApiHelper {

    @NonNull
    public static ContentInfo.Builder createContentInfoBuilder(@NonNull ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    /**
     * Returns null when the display reports no rounded corner at that position. RoundedCorner also
     * requires API 31.
     */
    public static android.view.RoundedCorner getTopLeftCorner(@NonNull WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_LEFT);
    }

    public static android.view.RoundedCorner getTopRightCorner(@NonNull WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_RIGHT);
    }

    /**
     * These setters change the builder in place and discard its return value, so the caller keeps
     * using its own builder reference.
     */
    public static void setContentFlags(ContentInfo.Builder builder, int flag) {
        builder.setFlags(flag);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }
}
