/*
 * Wraps a fixed set of NanoHTTPD response statuses as an IStatus enum. Handlers pick one of these,
 * and Response hands it to NanoHTTPD, which reads getRequestStatus and getDescription when it
 * writes the status line.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD's Response.Status (org.nanohttpd:nanohttpd 2.3.1) under its renamed name: the statuses
 * the tree answers with. code is getRequestStatus().
 */
public enum ChoiceListener implements NanoHTTPD.Response.IStatus {
    OK(NanoHTTPD.Response.Status.OK),
    PARTIAL_CONTENT(NanoHTTPD.Response.Status.PARTIAL_CONTENT),
    BAD_REQUEST(NanoHTTPD.Response.Status.BAD_REQUEST),
    FORBIDDEN(NanoHTTPD.Response.Status.FORBIDDEN),
    NOT_FOUND(NanoHTTPD.Response.Status.NOT_FOUND),
    RANGE_NOT_SATISFIABLE(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE),
    INTERNAL_ERROR(NanoHTTPD.Response.Status.INTERNAL_ERROR);

    public final NanoHTTPD.Response.Status status;
    public final int code;

    /**
     * The numeric code is read once at construction, so OK stores 200, and getRequestStatus
     * returns that int without asking the wrapped status again.
     */
    ChoiceListener(NanoHTTPD.Response.Status status) {
        this.status = status;
        this.code = status.getRequestStatus();
    }

    @Override
    public String getDescription() {
        return status.getDescription();
    }

    @Override
    public int getRequestStatus() {
        return code;
    }
}
