/*
 * Declares an empty final class with no fields or methods.
 */
package com.serenegiant.encoder;

public final class MediaAudioEncoder_IA {
}
