// Stands in for the app's API server: one answer, JSON {"code","msg","data"} or an HTML page.
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Reply {
    final String code;
    final String msg;
    final Object data;
    final String html;
    /** Members beside code, msg and data, e.g. the slider's "preset". */
    final Map<String, Object> extra = new LinkedHashMap<>();

    private Reply(String code, String msg, Object data, String html) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.html = html;
    }

    public static Reply ok(Object data) {
        return new Reply("0", "成功", data, null);
    }

    public static Reply ok(String msg, Object data) {
        return new Reply("0", msg, data, null);
    }

    /** A failure answer; data may be null or what the caller still reads on failure. */
    public static Reply error(String code, String msg, Object data) {
        return new Reply(code, msg, data, null);
    }

    public static Reply error(String code, String msg) {
        return new Reply(code, msg, null, null);
    }

    public static Reply html(String page) {
        return new Reply(null, null, null, page);
    }

    /** Raw bytes (a download), sent as application/octet-stream. */
    byte[] file;

    public static Reply file(byte[] content) {
        Reply reply = new Reply(null, null, null, null);
        reply.file = content;
        return reply;
    }

    /** Adds a top-level member beside code, msg and data. */
    public Reply with(String key, Object value) {
        extra.put(key, value);
        return this;
    }

    /** An ordered JSON object from key, value pairs. */
    public static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** One page of a list paged by an item offset, as {"list": [...], "hasNextPage": "true"|"false"}. */
    public static Map<String, Object> page(List<?> all, int start, int size) {
        List<Object> list = new ArrayList<>();
        int from = Math.max(0, start);
        for (int i = from; i < all.size() && i < from + size; i++) {
            list.add(all.get(i));
        }
        return obj("list", list, "hasNextPage", String.valueOf(from + size < all.size()));
    }
}
