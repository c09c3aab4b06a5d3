// Stands in for Platform of ShareSDK. No social app exists here: the account is the one the system
// properties share.user.id, share.user.name, share.user.icon (and share.user.unionid, for WeChat)
// give. Sign-in (showUser) and share complete with it, and fail through onError when share.user.id
// is not set. The listener is called on the main looper.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;

    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;
    /** Lifetime of a token handed out here, in seconds. */
    private static final long TOKEN_LIFETIME = 7200;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** The platform's app counts as installed: the stand-in plays its part. */
    public boolean isClientValid() {
        return true;
    }

    /** Whether an account is signed in. */
    public boolean isAuthValid() {
        return db.getToken() != null;
    }

    /** Signs the account out; removeCookie has nothing to clear here. */
    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    /** Whether to sign in through the app or a web page; both are the same here. */
    public void SSOSetting(boolean disable) {
    }

    /** Signs in the account the settings give and reports its details. */
    public void showUser(String account) {
        // The account argument is ignored in this stub. ShareSDK uses it to name whose details to
        // fetch, with null meaning the signed-in user.
        final String userId = System.getProperty("share.user.id");
        if (userId == null) {
            report(ACTION_USER_INFOR, null);
            return;
        }
        db.clear();
        db.put("userID", userId);
        db.put("nickname", System.getProperty("share.user.name", ""));
        db.put("icon", System.getProperty("share.user.icon", ""));
        db.put("token", UUID.randomUUID().toString().replace("-", ""));
        db.setExpiresIn(TOKEN_LIFETIME);
        String unionId = System.getProperty("share.user.unionid");
        if (unionId != null) {
            db.put("unionid", unionId);
        }
        HashMap<String, Object> res = new HashMap<>();
        res.put("id", userId);
        res.put("nickname", db.getUserName());
        res.put("icon", db.getUserIcon());
        report(ACTION_USER_INFOR, res);
    }

    /** Shares as the account the settings give. */
    public void share(ShareParams params) {
        // The params are ignored in this stub, unlike ShareSDK, which sends their title, text,
        // image and link to the platform. This stub never calls onCancel.
        if (System.getProperty("share.user.id") == null) {
            report(ACTION_SHARE, null);
        } else {
            report(ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /** res null: the action failed for want of an account. */
    private void report(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener target = listener;
        if (target == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (res == null) {
                    target.onError(Platform.this, action, new IllegalStateException("no account set (share.user.id)"));
                } else {
                    target.onComplete(Platform.this, action, res);
                }
            }
        });
    }

    /** What is shared. */
    public static class ShareParams {
        private final Map<String, Object> values = new HashMap<>();

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }
    }
}
