// Stand-in for CameraX (not served): the stand-in recorder's video encoder. It writes H.264 Baseline where every
// frame is an IDR picture of I_PCM macroblocks (the raw samples), which any H.264 decoder plays.
package androidx.camera.video.internal;

import androidx.camera.core.impl.TestPatternFrame;

import java.io.ByteArrayOutputStream;

/**
 * CameraX compresses with the device's MediaCodec at the target bit rate, but every frame here is
 * raw I_PCM. For example, a 320x180 frame is 20x12 macroblocks of 384 sample bytes each, about 92
 * KB per frame or about 1.4 MB per second at 15 fps.
 */
public final class PcmH264Encoder {
    private final int width;
    private final int height;
    private final int mbWidth;
    private final int mbHeight;
    private int idrPicId;

    /** Width and height must be even. */
    public PcmH264Encoder(int width, int height) {
        this.width = width;
        this.height = height;
        this.mbWidth = (width + 15) / 16;
        this.mbHeight = (height + 15) / 16;
    }

    /** Sequence parameter set NAL unit (no start code). */
    public byte[] sps() {
        BitWriter w = new BitWriter();
        w.bits(0x67, 8);            // nal_ref_idc 3, nal_unit_type 7
        w.bits(66, 8);              // profile_idc: Baseline
        w.bits(0xC0, 8);            // constraint_set0/1
        w.bits(31, 8);              // level_idc 3.1
        w.ue(0);                    // seq_parameter_set_id
        w.ue(0);                    // log2_max_frame_num_minus4
        w.ue(2);                    // pic_order_cnt_type
        w.ue(1);                    // max_num_ref_frames
        w.bits(0, 1);               // gaps_in_frame_num_value_allowed_flag
        w.ue(mbWidth - 1);
        w.ue(mbHeight - 1);
        w.bits(1, 1);               // frame_mbs_only_flag
        w.bits(1, 1);               // direct_8x8_inference_flag
        int cropRight = (mbWidth * 16 - width) / 2;
        int cropBottom = (mbHeight * 16 - height) / 2;
        if (cropRight != 0 || cropBottom != 0) {
            w.bits(1, 1);
            w.ue(0);
            w.ue(cropRight);
            w.ue(0);
            w.ue(cropBottom);
        } else {
            w.bits(0, 1);
        }
        w.bits(0, 1);               // vui_parameters_present_flag
        w.trailing();
        return w.nal();
    }

    /** Picture parameter set NAL unit (no start code). */
    public byte[] pps() {
        BitWriter w = new BitWriter();
        w.bits(0x68, 8);            // nal_ref_idc 3, nal_unit_type 8
        w.ue(0);                    // pic_parameter_set_id
        w.ue(0);                    // seq_parameter_set_id
        w.bits(0, 1);               // entropy_coding_mode_flag: CAVLC
        w.bits(0, 1);               // bottom_field_pic_order_in_frame_present_flag
        w.ue(0);                    // num_slice_groups_minus1
        w.ue(0);                    // num_ref_idx_l0_default_active_minus1
        w.ue(0);                    // num_ref_idx_l1_default_active_minus1
        w.bits(0, 1);               // weighted_pred_flag
        w.bits(0, 2);               // weighted_bipred_idc
        w.se(0);                    // pic_init_qp_minus26
        w.se(0);                    // pic_init_qs_minus26
        w.se(0);                    // chroma_qp_index_offset
        w.bits(0, 1);               // deblocking_filter_control_present_flag
        w.bits(0, 1);               // constrained_intra_pred_flag
        w.bits(0, 1);               // redundant_pic_cnt_present_flag
        w.trailing();
        return w.nal();
    }

    /** One IDR slice NAL unit (no start code) holding the whole frame; the frame must have this encoder's size. */
    public byte[] encode(TestPatternFrame frame) {
        BitWriter w = new BitWriter();
        w.bits(0x65, 8);            // nal_ref_idc 3, nal_unit_type 5 (IDR)
        w.ue(0);                    // first_mb_in_slice
        w.ue(7);                    // slice_type: I (all slices)
        w.ue(0);                    // pic_parameter_set_id
        w.bits(0, 4);               // frame_num
        w.ue(idrPicId);             // idr_pic_id (differs between neighbouring IDRs)
        idrPicId ^= 1;
        w.bits(0, 1);               // no_output_of_prior_pics_flag
        w.bits(0, 1);               // long_term_reference_flag
        w.se(0);                    // slice_qp_delta
        int cw = width / 2;
        int ch = height / 2;
        for (int my = 0; my < mbHeight; my++) {
            for (int mx = 0; mx < mbWidth; mx++) {
                w.ue(25);           // mb_type: I_PCM
                w.align();          // pcm_alignment_zero_bits
                for (int y = 0; y < 16; y++) {
                    int row = Math.min(my * 16 + y, height - 1);
                    for (int x = 0; x < 16; x++) {
                        int col = Math.min(mx * 16 + x, width - 1);
                        w.byteAligned(frame.y[row * width + col]);
                    }
                }
                for (byte[] plane : new byte[][]{frame.u, frame.v}) {
                    for (int y = 0; y < 8; y++) {
                        int row = Math.min(my * 8 + y, ch - 1);
                        for (int x = 0; x < 8; x++) {
                            int col = Math.min(mx * 8 + x, cw - 1);
                            w.byteAligned(plane[row * cw + col]);
                        }
                    }
                }
            }
        }
        w.trailing();
        return w.nal();
    }

    /** MSB-first bit writer with Exp-Golomb codes; nal() adds emulation prevention bytes. */
    static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void byteAligned(byte b) {
            out.write(b & 0xff);
        }

        void ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            bits(0, len - 1);
            bits(v, len);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            while (count != 0) {
                bits(0, 1);
            }
        }

        void trailing() {
            bits(1, 1);
            align();
        }

        byte[] nal() {
            byte[] raw = out.toByteArray();
            ByteArrayOutputStream escaped = new ByteArrayOutputStream(raw.length + raw.length / 64 + 4);
            int zeros = 0;
            for (int i = 0; i < raw.length; i++) {
                int b = raw[i] & 0xff;
                if (i > 0 && zeros >= 2 && b <= 3) {
                    escaped.write(3);
                    zeros = 0;
                }
                escaped.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return escaped.toByteArray();
        }
    }
}
