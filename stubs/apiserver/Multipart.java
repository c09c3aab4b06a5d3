// Stands in for the app's API server: reads multipart/form-data bodies (form fields and uploads).
package apiserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Takes the boundary from the Content-Type header, then walks the body from one delimiter to the
 * next. Each part is split at its first blank line into headers and content. A part whose headers
 * give a quoted name and filename is kept as an upload. A part with a quoted name only is kept as
 * a UTF-8 form field.
 */
class Multipart {

    /** Puts each text part into request.params and each file part into request.files. */
    static void parse(byte[] body, String contentType, Request request) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return;
            }
            partStart += 2; // CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                return;
            }
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int split = indexOf(body, headerEnd, partStart);
            if (split > 0 && split < next) {
                String headers = new String(body, partStart, split - partStart, StandardCharsets.UTF_8);
                // the part's content ends before the CRLF that precedes the next delimiter
                byte[] content = Arrays.copyOfRange(body, split + 4, Math.max(split + 4, next - 2));
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (name != null) {
                    if (filename != null) {
                        request.files.add(new Request.Upload(name, filename, content));
                    } else {
                        request.params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int start = headers.indexOf(marker);
        if (start < 0) {
            marker = ";" + key + "=\"";
            start = headers.indexOf(marker);
        }
        if (start < 0) {
            return null;
        }
        start += marker.length();
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
