package app.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The /live body: an endless multipart/x-mixed-replace stream (boundary "frame") of the JPEGs that
 * arrive on one viewer's queue. Closing it removes the viewer.
 */
public final class MjpegStream extends InputStream {
    public final LinkedBlockingQueue<byte[]> queue;
    private byte[] part = new byte[0];
    private int pos;
    private volatile boolean closed;

    public MjpegStream(LinkedBlockingQueue<byte[]> queue) {
        this.queue = queue;
    }

    /** Waits for the next frame and makes it the current part; false once closed. */
    private boolean nextPart() throws IOException {
        if (closed) return false;
        byte[] jpeg;
        try {
            jpeg = queue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        byte[] head = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[head.length + jpeg.length + 2];
        System.arraycopy(head, 0, p, 0, head.length);
        System.arraycopy(jpeg, 0, p, head.length, jpeg.length);
        p[p.length - 2] = '\r';
        p[p.length - 1] = '\n';
        part = p;
        pos = 0;
        return true;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (pos >= part.length && !nextPart()) return -1;
        int n = Math.min(len, part.length - pos);
        System.arraycopy(part, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        FrameBroadcaster.clients.remove(queue);
        FrameBroadcaster.viewerCount.set(FrameBroadcaster.clients.size());
    }
}
