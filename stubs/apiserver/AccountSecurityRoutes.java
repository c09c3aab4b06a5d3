// Stands in for the app's API server: account security - binding and changing the phone, password
// reset and change, third-party bindings, the new account's profile, image upload and the
// registration agreement page.
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AccountSecurityRoutes {

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/bind/phone/", r -> bindPhone(r, server));
        server.route("/v1/password/update/", r -> updatePassword(r, server));
        server.route("/v1/change/phone/", r -> changePhone(r, server));
        server.route("/v1/bind/third/list/", r -> thirdList(r));
        server.route("/v1/bind/third/", r -> bindThird(r, state));
        server.route("/v1/unbind/third/", r -> unbindThird(r));
        server.route("/v1/upload/image/", r -> uploadImage(r, state));
        server.route("/v1/user/profile/save/", r -> saveProfile(r));
        server.route("/v1/h5/register/protocol/", r -> protocol());
    }

    /**
     * Binds a phone (code type "2") to the signed-in account, which has none yet (a third-party
     * account): 10006 phone registered, 10008 wrong code; answers the account (ProtocolthreeBind).
     */
    static Reply bindPhone(Request r, ApiServer server) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        String phone = r.param("phone").trim();
        Reply refused = AccountRoutes.newPhoneRefused(server, phone, r.param("verification_code"));
        if (refused != null) {
            return refused;
        }
        user.phone = phone;
        user.area_code = AccountRoutes.areaCode(r.param("code"));
        return Reply.ok("绑定成功", Reply.obj("id", user.id, "phone", user.phone, "area_code", user.area_code));
    }

    /**
     * Sets a new password (PasswordHasher form) for the phone's account with the code sent to it
     * (type "1"): a forgotten password, or a change from the security screen (with a token).
     * 10007 phone not registered, 10008 wrong code.
     */
    static Reply updatePassword(Request r, ApiServer server) {
        String phone = r.param("phone").trim();
        State.User user = phone.isEmpty() ? null : server.state().userByPhone(phone);
        if (user == null) {
            return Reply.error("10007", "该手机号未注册");
        }
        if (!AccountRoutes.codeMatches(server, phone, r.param("verification_code"))) {
            return Reply.error("10008", "验证码错误");
        }
        user.password = r.param("password");
        return Reply.ok("密码修改成功", null);
    }

    /**
     * Moves the signed-in account from its phone to a new one, with the code sent to the new phone
     * (type "3"): 10012 old phone not the account's, 10006 new phone registered, 10008 wrong code.
     */
    static Reply changePhone(Request r, ApiServer server) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        if (!r.param("old_phone").trim().equals(user.phone)) {
            return Reply.error("10012", "原手机号错误");
        }
        String phone = r.param("new_phone").trim();
        Reply refused = AccountRoutes.newPhoneRefused(server, phone, r.param("verification_code"));
        if (refused != null) {
            return refused;
        }
        user.phone = phone;
        user.area_code = AccountRoutes.areaCode(r.param("new_code"));
        return Reply.ok("更换成功", null);
    }

    /** The signed-in account's third-party bindings: [{platform, id}] (id is the binding's). */
    static Reply thirdList(Request r) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> binding : user.thirdBindIds.entrySet()) {
            list.add(Reply.obj("platform", binding.getKey(), "id", binding.getValue()));
        }
        return Reply.ok(list);
    }

    /**
     * Binds a third-party account (auth_platform, openid) to the signed-in account. 20033 when it
     * is bound to another account and is_bind is not "1"; with "1" it moves to this one.
     */
    static Reply bindThird(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        String platform = r.param("auth_platform");
        String openid = r.param("openid");
        if (openid.isEmpty()) {
            return Reply.error("10009", "授权失败");
        }
        State.User holder = state.userByThird(platform, openid);
        if (holder != null && holder != user) {
            if (!"1".equals(r.param("is_bind"))) {
                return Reply.error("20033", "该账号已绑定其他用户");
            }
            holder.third.remove(platform);
            holder.thirdBindIds.remove(platform);
        }
        return Reply.ok("绑定成功", Reply.obj("id", state.bindThird(user, platform, openid)));
    }

    /** Removes the signed-in account's binding auth_id of auth_platform: 20034 no such binding. */
    static Reply unbindThird(Request r) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        String platform = r.param("auth_platform");
        String id = user.thirdBindIds.get(platform);
        if (id == null || !id.equals(r.param("auth_id"))) {
            return Reply.error("20034", "未绑定该账号");
        }
        user.third.remove(platform);
        user.thirdBindIds.remove(platform);
        return Reply.ok("解除绑定成功", null);
    }

    /** Keeps each uploaded file, served under /static/; answers their URLs in order. */
    static Reply uploadImage(Request r, State state) {
        if (r.files.isEmpty()) {
            return Reply.error("10013", "请选择图片");
        }
        List<String> urls = new ArrayList<>();
        for (Request.Upload file : r.files) {
            String name = "upload" + state.newId();
            state.uploads.put("/static/" + name + ".png", file.content);
            urls.add(r.image(name));
        }
        return Reply.ok("上传成功", urls);
    }

    /** Saves a new account's nickname and, when given, its avatar URL ("profile"). */
    static Reply saveProfile(Request r) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        String nickname = r.param("nickname").trim();
        if (nickname.isEmpty()) {
            return Reply.error("10014", "请输入昵称");
        }
        user.nick_name = nickname;
        if (!r.param("profile").isEmpty()) {
            user.head = r.param("profile");
        }
        return Reply.ok("保存成功", null);
    }

    /** The registration agreement, opened from the register screen. */
    static Reply protocol() {
        return H5Routes.page("用户注册协议", "<p>注册即表示您同意本协议。</p>"
                + "<p>一、您需使用本人手机号注册，并妥善保管密码；因密码泄露造成的损失由您自行承担。</p>"
                + "<p>二、新注册用户获赠" + AccountRoutes.NEW_USER_BEANS + "个踹豆，踹豆仅限参与平台活动，不可兑换现金。</p>"
                + "<p>三、请勿发布违法或侵权内容；违者平台有权封禁账号。</p>"
                + "<p>四、平台依法保护您的个人信息，仅用于提供服务。</p>");
    }
}
