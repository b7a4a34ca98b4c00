/*
 * Lets handlers build a NanoHTTPD response from a ChoiceListener status, a MIME type, a body
 * stream and its byte length.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

/**
 * NanoHTTPD.Response under its renamed name. The constructor is NanoHTTPD's: a length of -1 sends
 * the body chunked (as newChunkedResponse does).
 */
public class Response extends NanoHTTPD.Response {
    public Response(ChoiceListener status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }
}
