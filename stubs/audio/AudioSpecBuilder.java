// Stand-in for CameraX (not served): androidx.camera.video.internal.audio.AudioSettings.Builder.
package audio;

public final class AudioSpecBuilder {
    public int bitRate;
    public int sampleRate;
    public int channelCount;
    public int sampleFormat;

    public AudioSettings build() {
        // Unset fields give 0, while the library builder throws for a missing property.
        return new AudioSettings(bitRate, sampleRate, channelCount, sampleFormat);
    }

    public static final class AudioSettings {
        public final int bitRate;
        public final int sampleRate;
        public final int channelCount;
        public final int sampleFormat;

        AudioSettings(int bitRate, int sampleRate, int channelCount, int sampleFormat) {
            this.bitRate = bitRate;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.sampleFormat = sampleFormat;
        }
    }
}
