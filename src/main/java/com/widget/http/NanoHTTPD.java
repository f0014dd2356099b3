package com.widget.http;

import com.widget.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local HTTP server (on 127.0.0.1, through fi.iki.elonen.NanoHTTPD) that hands each request to
 * serve(). start() returns the url for the player; when the port cannot be opened it returns
 * getServUrl(), the remote url, instead. stop() then calls onDestroyPost().
 */
public abstract class NanoHTTPD {

    public enum Status {
        OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
        PARTIAL_CONTENT(fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT);

        final fi.iki.elonen.NanoHTTPD.Response.Status status;

        Status(fi.iki.elonen.NanoHTTPD.Response.Status status) {
            this.status = status;
        }
    }

    public interface IHTTPSession {
        /** {start, end} from the Range header, end -1 when open; null without a Range header. */
        int[] getRange();
    }

    public static class Response {
        final Status status;
        final String mimeType;
        final InputStream data;
        /**
         * Insertion order is kept, so headers go out in the order they were added.
         */
        final Map<String, String> headers = new LinkedHashMap<>();

        public Response(Status status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    private final int port;
    private Server server;

    public NanoHTTPD(int port) {
        this.port = port;
    }

    /** null answers 500. */
    public abstract Response serve(IHTTPSession session);

    public abstract String getServUrl();

    public void onDestroyPost() {
    }

    public String start() {
        try {
            server = new Server(port);
            server.start();
            // The path is fixed as /video.mp4 whatever the port.
            return "http://127.0.0.1:" + port + "/video.mp4";
        } catch (IOException e) {
            Logger.e(e);
            server = null;
            // server is cleared so stop does not try to stop a server that failed to start.
            return getServUrl();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        onDestroyPost();
    }

    static int[] parseRange(String range) {
        if (range == null || !range.startsWith("bytes=")) return null;
        try {
            // Limit -1 keeps a trailing empty part, so "bytes=100-" gives {100, -1} and
            // "bytes=100-199" gives {100, 199}. "bytes=-500" or a list of several ranges fails to
            // parse and gives null.
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0].trim());
            int end = se.length > 1 && se[1].trim().length() > 0 ? Integer.parseInt(se[1].trim()) : -1;
            return new int[]{start, end};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private class Server extends fi.iki.elonen.NanoHTTPD {
        Server(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            NanoHTTPD.Response r = NanoHTTPD.this.serve(new com.widget.http.NanoHTTPD.IHTTPSession() {
                @Override
                public int[] getRange() {
                    // Lower-case key, since the library stores request header names in lower case;
                    // the header is parsed again on each call.
                    return parseRange(session.getHeaders().get("range"));
                }
            });
            if (r == null) {
                return newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
            }
            String len = r.headers.get("Content-Length");
            // With a Content-Length header the body is sent at that fixed length, otherwise
            // chunked.
            fi.iki.elonen.NanoHTTPD.Response out = len != null
                    ? newFixedLengthResponse(r.status.status, r.mimeType, r.data, Long.parseLong(len))
                    : newChunkedResponse(r.status.status, r.mimeType, r.data);
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                // Content-Length is not copied, because the library response writes its own from
                // the length passed above.
                if (!"Content-Length".equalsIgnoreCase(h.getKey())) out.addHeader(h.getKey(), h.getValue());
            }
            out.addHeader("Accept-Ranges", "bytes");
            return out;
        }
    }
}
