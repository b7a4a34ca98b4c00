/*
 * Registers one H.264 encoder with Robolectric's codec list and binds a shadow codec to it under
 * the same name. Code that looks up an AVC encoder by format and then creates it by name therefore
 * finds one. Call it before the code under test queries the list. By default each 1920*1080*3/2 =
 * 3,110,400-byte input frame is cut to its first 4096 bytes or fewer. That matches the 4096-byte
 * output buffer, so the put never overflows it.
 */
package app.galneto

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Lists the phone's H.264 encoder, as a device does; config says what it makes of each frame (by
 * default it passes a slice of it through).
 */
fun addPhoneEncoder(config: ShadowMediaCodec.CodecConfig = ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 4096) { input, output ->
    input.limit(input.position() + minOf(4096, input.remaining())); output.put(input)
}) {
    // Both registrations below must use this one string, so the listed capabilities and the
    // shadow's behaviour belong to the same codec.
    val name = "c2.test.avc.encoder"
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
            .build()).build())
    ShadowMediaCodec.addEncoder(name, config)
}
