/*
 * Declares an empty final class in the widget package with no members.
 */
package com.serenegiant.widget;

public final class ZoomableTextureView_IA {
}
