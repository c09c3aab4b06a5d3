// Stands in for the app's API server: one parsed request (path, params, uploaded files).
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {
    public final String path;
    /** Signed body members (minus "sign"), form fields and query params. */
    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<Upload> files = new ArrayList<>();
    /** "http://host:port" as the client addressed this server; image URLs are built on it. */
    public final String base;
    final State state;
    /** The part of the path after a prefix route's prefix, e.g. the id in ".../formula/12". */
    public String rest = "";
    /** The client's address. */
    public String ip = "";

    Request(String path, String base, State state) {
        this.path = path;
        this.base = base;
        this.state = state;
    }

    /** The param, or "" when absent. */
    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The user whose session token came with the request, or null. */
    public State.User user() {
        return state.userByToken(param("token"));
    }

    /** The URL of a seed image name, served by this server; a URL (an uploaded or third-party image) as it is. */
    public String image(String name) {
        if (name.startsWith("http")) {
            return name;
        }
        return base + "/static/" + name + ".png";
    }

    public List<String> images(String name) {
        List<String> list = new ArrayList<>();
        list.add(image(name));
        return list;
    }

    /** One uploaded file of a multipart form. */
    public static class Upload {
        public final String field;
        public final String filename;
        public final byte[] content;

        Upload(String field, String filename, byte[] content) {
            this.field = field;
            this.filename = filename;
            this.content = content;
        }
    }
}
