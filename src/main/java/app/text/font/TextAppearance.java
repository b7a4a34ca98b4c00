/*
 * Reads text styling from a style resource and applies it to a TextPaint: size, color, shadow,
 * letter spacing, font variation and a resolved Typeface. Typeface resolution runs in three steps.
 * tryLoadCachedFont tries a cached font resource or the default family named in the font XML.
 * ensureTypeface supplies a fallback from the family name or generic family. fetchFont then starts
 * an asynchronous load through TextAppearanceFontCallback. fontLoaded and fontLookupAttempted are
 * shared state that stop repeated work; once fontLoaded is true, later requests answer at once
 * with the stored typeface. applyFont paints the fallback immediately and wraps the caller's
 * callback in TextAppearancePaintCallback, so the paint is updated again when the real font
 * arrives.
 */
package app.text.font;

import app.camera.util.CameraUiUtils;

import D.j_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.NonNull;

import org.xmlpull.v1.XmlPullParser;

import q0.k_2;

public final class TextAppearance {
    private static final String TAG = "TextAppearance";

    public final ColorStateList textColor;
    public final int textStyle;
    /**
     * Generic family used when no font name resolves: 1 is sans serif (the default), 2 serif, 3
     * monospace, and any other value Typeface.DEFAULT.
     */
    public final int fontFamilyType;

    /**
     * Set only on API 26 and up; it stays null below that.
     */
    public String fontVariationSettings;
    /**
     * 0 means the style names no font resource, which makes fetchFont treat the font as already
     * loaded.
     */
    public final int fontResId;
    public final String fontFamilyName;

    public final ColorStateList shadowColor;
    public final float shadowDx, shadowDy, shadowRadius;

    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    /**
     * Null until tryLoadCachedFont, ensureTypeface or the font callback fills it.
     */
    public Typeface typeface;
    /**
     * fontLoaded blocks further loading once a typeface is settled or loading has failed.
     * fontLookupAttempted limits the font XML scan to one try per instance.
     */
    public boolean fontLoaded = false, fontLookupAttempted = false;
    /**
     * In pixels, from getDimension; 0 when the style sets no size.
     */
    public float textSize;

    public TextAppearance(final int id, @NonNull final Context context) {
        // The indices are positions in R.styleable.TextAppearance, not attribute IDs, and must match that array's
        // order.
        final TypedArray res = context.obtainStyledAttributes(id, com.google.android.material.R.styleable.TextAppearance);
        textSize = res.getDimension(0, 0f);
        textColor = CameraUiUtils.getColorStateList(context, res, 3);
        CameraUiUtils.getColorStateList(context, res, 4);
        CameraUiUtils.getColorStateList(context, res, 5);
        textStyle = res.getInt(2, Typeface.NORMAL);
        fontFamilyType = res.getInt(1, 1);
        // Index 12 is preferred, and 10 is used only when 12 is absent. The same index feeds both
        // fontResId and fontFamilyName, so a style can yield a resource id, a family name, or
        // both.
        int i = 12;
        if (!res.hasValue(i)) i = 10;
        fontResId = res.getResourceId(i, 0);
        fontFamilyName = res.getString(i);
        res.getBoolean(14, false);
        shadowColor = CameraUiUtils.getColorStateList(context, res, 6);
        shadowDx = res.getFloat(7, 0f);
        shadowDy = res.getFloat(8, 0f);
        shadowRadius = res.getFloat(9, 0f);
        // Recycled before the second obtain, so this TypedArray must not be read afterwards.
        res.recycle();

        // These indices are positions in R.styleable.MaterialTextAppearance.
        final TypedArray res2 = context.obtainStyledAttributes(id, com.google.android.material.R.styleable.MaterialTextAppearance);
        // Records whether the style sets letter spacing. When it does not, applyTypefaceToPaint
        // leaves the paint's spacing alone.
        hasLetterSpacing = res2.hasValue(0);
        letterSpacing = res2.getFloat(0, 0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Index 3 is preferred, and 1 is used when 3 is absent.
            i = res2.hasValue(3) ? 3 : 1;
            fontVariationSettings = res2.getString(i);
        }
        res2.recycle();
    }

    /**
     * A non-null typeface is kept. Otherwise a set fontFamilyName gives create(name, textStyle),
     * and failing that the generic family gets textStyle. For example, type 3 with BOLD yields
     * bold monospace.
     */
    public final void ensureTypeface() {
        if (typeface == null && fontFamilyName != null) {
            typeface = Typeface.create(fontFamilyName, textStyle);
        }

        if (typeface == null) {
            switch (fontFamilyType) {
                case 1 -> typeface = Typeface.SANS_SERIF;
                case 2 -> typeface = Typeface.SERIF;
                case 3 -> typeface = Typeface.MONOSPACE;
                default -> typeface = Typeface.DEFAULT;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    /**
     * Delivers a typeface to callback either at once, with isCached true, or later through
     * TextAppearanceFontCallback.
     */
    public final void fetchFont(@NonNull final Context context, @NonNull final j_2 callback) {
        if (!tryLoadCachedFont(context)) {
            ensureTypeface();
        }

        // With no font resource nothing can be fetched, so the fallback from ensureTypeface is
        // final.
        if (fontResId == 0) {
            fontLoaded = true;
        }

        if (fontLoaded) {
            callback.y(typeface, true);
            return;
        }

        try {
            final q0.b_2 fontCallback = new TextAppearanceFontCallback(this, callback);
            // A restricted context gets -4 through fontCallback.a, and no load is attempted.
            if (context.isRestricted()) {
                fontCallback.a(-4);
                return;
            }
            // fontCallback's i and h store the outcome, set fontLoaded and forward it to callback.
            k_2.b(context, fontResId, new TypedValue(), 0, fontCallback, false, false);
        } catch (final Resources.NotFoundException e) {
            fontLoaded = true;
            callback.x(1);
        } catch (final Exception e) {
            Log.d(TAG, "Error loading font " + fontFamilyName, e);
            fontLoaded = true;
            callback.x(-3);
        }
    }

    /**
     * Returns true when the typeface is already settled or can be settled without waiting: from a
     * cached font resource, or from the default family named in the font XML.
     */
    public final boolean tryLoadCachedFont(@NonNull final Context context) {
        if (fontLoaded) {
            return true;
        }

        if (fontResId != 0) {
            // Queries k_2.b with no callback and the last flag true, and uses a non-null result at
            // once. Restricted contexts skip the query.
            final Typeface cachedTypeface = context.isRestricted()
                    ? null
                    : k_2.b(context, fontResId, new TypedValue(), 0, null, false, true);
            if (cachedTypeface != null) {
                typeface = cachedTypeface;
                fontLoaded = true;
                return true;
            }

            Typeface overrideTypeface = null;
            if (!fontLookupAttempted) {
                // Set before parsing, so a failing parse is not repeated on later calls.
                fontLookupAttempted = true;
                final Resources res = context.getResources();
                String defaultFamilyName = null;
                // Only resources of type font are parsed as XML; other types skip the scan.
                if (fontResId != 0 && res.getResourceTypeName(fontResId).equals("font")) {
                    try (final XmlResourceParser parser = res.getXml(fontResId)) {
                        // Stops at the first font-family start tag and reads index 7 of its
                        // FontFamily attributes. Any parse error leaves the name null.
                        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() == XmlPullParser.START_TAG
                                    && parser.getName().equals("font-family")) {
                                final TypedArray typedArray = res.obtainAttributes(Xml.asAttributeSet(parser), androidx.core.R.styleable.FontFamily);
                                defaultFamilyName = typedArray.getString(7);
                                typedArray.recycle();
                                break;
                            }
                            parser.next();
                        }
                    } catch (final Throwable ignored) {
                    }
                }

                if (defaultFamilyName != null) {
                    final Typeface defaultTypeface = Typeface.create(defaultFamilyName, Typeface.NORMAL);
                    // A result equal to Typeface.DEFAULT is treated as not found. Otherwise
                    // textStyle is applied; for example, ITALIC gives the italic form as the
                    // override, and fontLoaded is set so no fetch follows.
                    if (defaultTypeface != Typeface.DEFAULT) {
                        overrideTypeface = Typeface.create(defaultTypeface, textStyle);
                    }
                }
            }

            if (overrideTypeface != null) {
                typeface = overrideTypeface;
                fontLoaded = true;
                return true;
            }
        }

        // Returning false leaves typeface as it was, possibly null, so callers fall back to
        // ensureTypeface.
        return false;
    }

    /**
     * Color and shadow follow paint.drawableState; for example, a pressed state picks the pressed
     * color from textColor.
     */
    public final void applyToPaint(@NonNull final Context context, @NonNull final TextPaint paint, @NonNull final j_2 callback) {
        applyFont(context, paint, callback);
        paint.setColor(textColor != null
                ? textColor.getColorForState(paint.drawableState, textColor.getDefaultColor())
                : Color.BLACK);
        paint.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(paint.drawableState, shadowColor.getDefaultColor())
                        : Color.TRANSPARENT);
    }


    public void applyFont(@NonNull final Context context, @NonNull final TextPaint paint, @NonNull final j_2 callback) {
        // Fast path: a settled, non-null typeface is applied and the callback is never called.
        if (tryLoadCachedFont(context) && fontLoaded && typeface != null) {
            applyTypefaceToPaint(context, paint, typeface);
            return;
        }

        // Otherwise the fallback is painted now, and TextAppearancePaintCallback repaints when
        // fetchFont finishes, so text has a typeface while the font loads.
        ensureTypeface();
        applyTypefaceToPaint(context, paint, typeface);
        final j_2 wrappedCallback = new TextAppearancePaintCallback(this, context, paint, callback);
        fetchFont(context, wrappedCallback);
    }

    public final void applyTypefaceToPaint(@NonNull final Context context, @NonNull final TextPaint textPaint, @NonNull final Typeface typeface) {
        // When y.d_2.M returns a typeface for the current configuration, that typeface replaces
        // the given one.
        final Typeface boldTypeface = y.d_2.M(context.getResources().getConfiguration(), typeface);
        Typeface tf = typeface;
        if (boldTypeface != null) {
            tf = boldTypeface;
        }

        textPaint.setTypeface(tf);

        // Fake the requested style bits that the typeface itself lacks
        final int fakeStyle = textStyle & ~tf.getStyle();
        // Example: textStyle BOLD_ITALIC (3) on a typeface whose style is BOLD (1) gives fakeStyle
        // 2. That means no fake bold, but a -0.25 skew for italic.
        textPaint.setFakeBoldText((fakeStyle & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((fakeStyle & Typeface.ITALIC) != 0 ? -0.25f : 0f);

        textPaint.setTextSize(textSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textPaint.setFontVariationSettings(fontVariationSettings);
        }

        if (hasLetterSpacing) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }
}
