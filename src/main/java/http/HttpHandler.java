/*
 * Adapts NanoHTTPD to a serve(Session) contract for subclasses. The constructor builds an
 * anonymous NanoHTTPD whose serve wraps each request in a Session and delegates to the abstract
 * serve, passing the returned Response back unchanged. The socket factory records each socket it
 * creates in b, so b stays null until start first binds. Callers run f to start and g to stop, and
 * newResponse builds fixed-length text bodies.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * NanoHTTPD (org.nanohttpd:nanohttpd 2.3.1) under its renamed name: serve(Session) answers each
 * request, f() = start(), g() = stop(), b = the listening ServerSocket (myServerSocket, taken from
 * the socket factory), newResponse = newFixedLengthResponse(status, mime, text). It holds the
 * NanoHTTPD rather than extending it, so that the subclasses' "Response" stays http.Response.
 */
public abstract class HttpHandler {
    /** myServerSocket: the socket start() binds. */
    public volatile ServerSocket b;
    public final NanoHTTPD server;

    public HttpHandler(int port) {
        server = new NanoHTTPD(port) {
            @Override
            public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
                return HttpHandler.this.serve(new Session(session));
            }
        };
        // The factory runs when start binds, so b holds the most recently created socket; it is
        // volatile because the starting thread writes it and other threads may read it.
        server.setServerSocketFactory(() -> b = new ServerSocket());
    }

    public abstract Response serve(Session session);

    /** start() */
    public final void f() throws IOException {
        server.start();
    }

    /** stop() */
    public final void g() {
        server.stop();
    }

    /** newFixedLengthResponse(status, mime, text), the text sent as UTF-8. */
    public static Response newResponse(ChoiceListener status, String mimeType, String text) {
        // A null text becomes an empty body, and the length is the UTF-8 byte count rather than
        // the character count, so "é" sends 2 bytes.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }
}
