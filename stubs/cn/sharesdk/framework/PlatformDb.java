// Stands in for PlatformDb of ShareSDK: the signed-in account of one platform.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class PlatformDb {
    private final Map<String, String> values = new HashMap<>();
    private long expiresIn;

    void put(String key, String value) {
        values.put(key, value);
    }

    void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    void clear() {
        values.clear();
        expiresIn = 0;
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getToken() {
        return values.get("token");
    }

    /** Seconds the token stays valid. */
    public long getExpiresIn() {
        return expiresIn;
    }

    public String getUserId() {
        return values.get("userID");
    }

    public String getUserName() {
        return values.get("nickname");
    }

    public String getUserIcon() {
        return values.get("icon");
    }
}
