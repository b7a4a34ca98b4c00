// Stand-in for CameraX (not served): the stand-in recorder's MP4 muxer: one H.264 video track (avc1/avcC),
// samples streamed into mdat, moov written at the end.
package androidx.camera.video.internal;

import androidx.camera.core.impl.TestPatternFrame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a single H.264 video track and never an audio track, whereas CameraX's Recorder also
 * muxes an audio track when a recording has audio enabled.
 */
public final class Mp4Writer {
    private static final int TIMESCALE = 90000;

    private final RandomAccessFile file;
    private final PcmH264Encoder encoder;
    private final int width;
    private final int height;
    private final byte[] sps;
    private final byte[] pps;
    private final long mdatStart;
    private final List<Integer> sizes = new ArrayList<>();
    private final List<Long> timestamps = new ArrayList<>();
    private boolean closed;

    public Mp4Writer(File output, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        this.encoder = new PcmH264Encoder(width, height);
        this.sps = encoder.sps();
        this.pps = encoder.pps();
        File parent = output.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file = new RandomAccessFile(output, "rw");
        file.setLength(0);
        ByteArrayOutputStream ftyp = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ftyp);
        d.writeBytes("isom");
        d.writeInt(512);
        d.writeBytes("isom");
        d.writeBytes("iso2");
        d.writeBytes("avc1");
        d.writeBytes("mp41");
        file.write(box("ftyp", ftyp.toByteArray()));
        mdatStart = file.getFilePointer();
        file.writeInt(8);
        file.writeBytes("mdat");
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public synchronized int sampleCount() {
        return sizes.size();
    }

    /** Encodes and appends one frame (scaled to this writer's size) at its timestamp. */
    public synchronized void writeFrame(TestPatternFrame frame) throws IOException {
        if (closed) {
            return;
        }
        long ts = frame.timestampNanos;
        if (!timestamps.isEmpty() && ts <= timestamps.get(timestamps.size() - 1)) {
            return;
        }
        // Frames are encoded in software through PcmH264Encoder, whereas CameraX's Recorder
        // encodes through the platform's MediaCodec encoders.
        byte[] nal = encoder.encode(frame.scaled(width, height));
        file.writeInt(nal.length);
        file.write(nal);
        sizes.add(nal.length + 4);
        timestamps.add(ts);
    }

    /** Finishes the file (mdat size, then moov). */
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            long end = file.getFilePointer();
            file.seek(mdatStart);
            file.writeInt((int) (end - mdatStart));
            file.seek(end);
            file.write(moov());
        } finally {
            file.close();
        }
    }

    private long[] durations() {
        int n = timestamps.size();
        long[] d = new long[n];
        long frameTicks = TIMESCALE / 15;
        for (int i = 0; i < n; i++) {
            if (i + 1 < n) {
                d[i] = Math.max(1, (timestamps.get(i + 1) - timestamps.get(i)) * TIMESCALE / 1_000_000_000L);
            } else {
                d[i] = i > 0 ? d[i - 1] : frameTicks;
            }
        }
        return d;
    }

    private byte[] moov() throws IOException {
        long[] durations = durations();
        long total = 0;
        for (long d : durations) {
            total += d;
        }
        long durationMs = total * 1000 / TIMESCALE;
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);                      // version 0, flags
        d.writeInt(0);                      // creation_time
        d.writeInt(0);                      // modification_time
        d.writeInt(1000);                   // timescale
        d.writeInt((int) durationMs);
        d.writeInt(0x00010000);             // rate
        d.writeShort(0x0100);               // volume
        d.write(new byte[10]);
        for (int m : matrix) {
            d.writeInt(m);
        }
        d.write(new byte[24]);              // pre_defined
        d.writeInt(2);                      // next_track_ID
        byte[] mvhd = box("mvhd", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0x00000003);             // version 0, flags enabled|in_movie
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1);                      // track_ID
        d.writeInt(0);
        d.writeInt((int) durationMs);
        d.write(new byte[8]);
        d.writeShort(0);                    // layer
        d.writeShort(0);                    // alternate_group
        d.writeShort(0);                    // volume
        d.writeShort(0);
        for (int m : matrix) {
            d.writeInt(m);
        }
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        byte[] tkhd = box("tkhd", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(TIMESCALE);
        d.writeInt((int) total);
        d.writeShort(0x55C4);               // language "und"
        d.writeShort(0);
        byte[] mdhd = box("mdhd", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(0);                      // pre_defined
        d.writeBytes("vide");
        d.write(new byte[12]);
        d.write("VideoHandle".getBytes(StandardCharsets.US_ASCII));
        d.writeByte(0);
        byte[] hdlr = box("hdlr", b.toByteArray());

        byte[] vmhd = box("vmhd", new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] url = box("url ", new byte[]{0, 0, 0, 1});
        byte[] dref = box("dref", concat(new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, url));
        byte[] dinf = box("dinf", dref);

        // stsd / avc1 / avcC
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeByte(sps[1]);
        d.writeByte(sps[2]);
        d.writeByte(sps[3]);
        d.writeByte(0xFF);                  // lengthSizeMinusOne = 3
        d.writeByte(0xE1);                  // one SPS
        d.writeShort(sps.length);
        d.write(sps);
        d.writeByte(1);                     // one PPS
        d.writeShort(pps.length);
        d.write(pps);
        byte[] avcC = box("avcC", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.write(new byte[6]);
        d.writeShort(1);                    // data_reference_index
        d.write(new byte[16]);
        d.writeShort(width);
        d.writeShort(height);
        d.writeInt(0x00480000);
        d.writeInt(0x00480000);
        d.writeInt(0);
        d.writeShort(1);                    // frame_count
        byte[] name = new byte[32];
        byte[] label = "CameraX stand-in".getBytes(StandardCharsets.US_ASCII);
        name[0] = (byte) label.length;
        System.arraycopy(label, 0, name, 1, label.length);
        d.write(name);
        d.writeShort(0x0018);
        d.writeShort(-1);
        d.write(avcC);
        byte[] avc1 = box("avc1", b.toByteArray());
        byte[] stsd = box("stsd", concat(new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, avc1));

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        List<long[]> runs = new ArrayList<>();
        for (long dur : durations) {
            if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == dur) {
                runs.get(runs.size() - 1)[0]++;
            } else {
                runs.add(new long[]{1, dur});
            }
        }
        d.writeInt(0);
        d.writeInt(runs.size());
        for (long[] r : runs) {
            d.writeInt((int) r[0]);
            d.writeInt((int) r[1]);
        }
        byte[] stts = box("stts", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(sizes.isEmpty() ? 0 : 1);
        if (!sizes.isEmpty()) {
            d.writeInt(1);                  // first_chunk
            d.writeInt(sizes.size());       // samples_per_chunk
            d.writeInt(1);                  // sample_description_index
        }
        byte[] stsc = box("stsc", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(0);                      // sample_size: per sample
        d.writeInt(sizes.size());
        for (int s : sizes) {
            d.writeInt(s);
        }
        byte[] stsz = box("stsz", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(sizes.isEmpty() ? 0 : 1);
        if (!sizes.isEmpty()) {
            d.writeInt((int) (mdatStart + 8));
        }
        byte[] stco = box("stco", b.toByteArray());

        // Every sample is an IDR picture, so no stss (all samples are sync samples).
        byte[] stbl = box("stbl", concat(stsd, stts, stsc, stsz, stco));
        byte[] minf = box("minf", concat(vmhd, dinf, stbl));
        byte[] mdia = box("mdia", concat(mdhd, hdlr, minf));
        byte[] trak = box("trak", concat(tkhd, mdia));
        return box("moov", concat(mvhd, trak));
    }

    private static byte[] box(String type, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(payload.length + 8);
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(payload.length + 8);
        d.writeBytes(type);
        d.write(payload);
        return b.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }
}
