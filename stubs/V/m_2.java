// Stand-in for CameraX (not served): camera-video's EncoderCallback under its short name, as
// app.scan.TaskRunnable's encoder-output branch hands it on.
package V;

public interface m_2 {
    /** onEncodeStart */
    void a();

    /** onEncodedData */
    void b(j_2 data);

    /** onEncodeStop */
    void c();

    /** onEncodeError */
    void d(Throwable error);
}
