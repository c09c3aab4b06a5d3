// Stands in for the app's API server: accounts - phone login, verification codes, registration and
// third-party sign-in.
package apiserver;

import java.util.Map;

class AccountRoutes {
    /** Beans a newly registered account starts with. */
    static final int NEW_USER_BEANS = 100;

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/login/", r -> login(r, state));
        server.route("/v1/verification/code/", r -> verificationCode(r, server));
        server.route("/v1/register/", r -> registerUser(r, server));
        server.route("/v1/third/login/", r -> thirdLogin(r, state));
        server.route("/v1/user/info/", r -> profile(r, state));
    }

    /** "+86" and "86" alike. */
    static String areaCode(String code) {
        return code.startsWith("+") ? code.substring(1) : code;
    }

    /** What a login answers (ProtocolLogin.User): the profile and a new session token. */
    static Map<String, Object> session(Request r, State state, State.User user) {
        String head = r.image(user.head);
        return Reply.obj(
                "user_info", Reply.obj("id", user.id, "phone", user.phone, "nick_name", user.nick_name,
                        "head_large", head, "head_middling", head, "head_little", head, "status", user.status,
                        "area_code", user.area_code),
                "token_info", Reply.obj("token", state.newToken(user)));
    }

    /** Phone and password (PasswordHasher form): 10007 unknown phone, 10004 wrong password. */
    static Reply login(Request r, State state) {
        String phone = r.param("phone").trim();
        State.User user = phone.isEmpty() ? null : state.userByPhone(phone);
        if (user == null) {
            return Reply.error("10007", "该手机号未注册");
        }
        if (!user.password.equals(r.param("password"))) {
            return Reply.error("10004", "密码错误");
        }
        return Reply.ok("登录成功", session(r, state, user));
    }

    /**
     * Sends (keeps and logs) a random code. type "0" register, "2" bind phone and "3" change phone
     * need a phone not yet registered (10006); "1" (password reset) needs a registered one (10007).
     */
    static Reply verificationCode(Request r, ApiServer server) {
        String phone = r.param("phone").trim();
        if (phone.isEmpty()) {
            return Reply.error("10005", "请输入手机号");
        }
        State.User user = server.state().userByPhone(phone);
        if ("1".equals(r.param("type"))) {
            if (user == null) {
                return Reply.error("10007", "该手机号未注册");
            }
        } else if (user != null) {
            return Reply.error("10006", "该手机号已注册");
        }
        server.newVerificationCode(phone);
        return Reply.ok("验证码已发送", null);
    }

    /** Whether the code is the last one sent to the phone. */
    static boolean codeMatches(ApiServer server, String phone, String code) {
        String sent = server.lastVerificationCode(phone);
        return sent != null && sent.equals(code);
    }

    /**
     * Why a phone may not go to an account: 10005 none given, 10006 registered already, 10008 not
     * the code sent to it; null when it may.
     */
    static Reply newPhoneRefused(ApiServer server, String phone, String code) {
        if (phone.isEmpty()) {
            return Reply.error("10005", "请输入手机号");
        }
        if (server.state().userByPhone(phone) != null) {
            return Reply.error("10006", "该手机号已注册");
        }
        if (!codeMatches(server, phone, code)) {
            return Reply.error("10008", "验证码错误");
        }
        return null;
    }

    /** 10006 phone registered, 10008 wrong verification code; else a new account. */
    static Reply registerUser(Request r, ApiServer server) {
        State state = server.state();
        String phone = r.param("phone").trim();
        Reply refused = newPhoneRefused(server, phone, r.param("verification_code"));
        if (refused != null) {
            return refused;
        }
        State.User user = new State.User();
        user.id = state.newId();
        user.phone = phone;
        user.area_code = areaCode(r.param("code"));
        user.password = r.param("password");
        user.nick_name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        user.head = "head_default";
        user.beans = NEW_USER_BEANS;
        user.register_time = DrawRoutes.time(System.currentTimeMillis());
        for (State.User inviter : state.users.values()) {
            if (MineRoutes.inviteCode(inviter).equalsIgnoreCase(r.param("invite_code").trim())) {
                user.inviter_id = inviter.id;
            }
        }
        state.users.put(user.id, user);
        return Reply.ok("注册成功", session(r, state, user));
    }

    /** Signs in by platform and openid, making an account without phone on first use. */
    static Reply thirdLogin(Request r, State state) {
        String platform = r.param("auth_platform");
        String openid = r.param("openid");
        if (openid.isEmpty()) {
            return Reply.error("10009", "授权失败");
        }
        State.User user = state.userByThird(platform, openid);
        if (user == null) {
            user = new State.User();
            user.id = state.newId();
            user.phone = "";
            user.nick_name = r.param("nickname").isEmpty() ? "用户" + user.id : r.param("nickname");
            user.head = r.param("profile_image").isEmpty() ? "head_default" : r.param("profile_image");
            user.beans = NEW_USER_BEANS;
            state.bindThird(user, platform, openid);
            state.users.put(user.id, user);
        }
        return Reply.ok("登录成功", session(r, state, user));
    }

    /** The signed-in user's profile and counts (ProtocolMine.User). */
    static Reply profile(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        return Reply.ok("获取成功", Reply.obj("phone", user.phone, "nick_name", user.nick_name,
                "head_little", r.image(user.head), "name", user.name, "sex", user.sex, "birthday", user.birthday,
                "location", user.location, "trybean_number", String.valueOf(user.beans),
                "energy_val", String.valueOf(user.energy), "level_name", "Lv", "level", String.valueOf(user.level),
                "collect_size", String.valueOf(state.followed(state.followedDraws, user.id).size()),
                "follow_size", String.valueOf(state.followed(state.followedShops, user.id).size())));
    }
}
