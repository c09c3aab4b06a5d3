// Stands in for the app's API server: the "mine" area - profile save, invites, messages and their
// settings, the user's H5 pages, feedback, complaints, followed draws and shops, and the APK download.
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each route handler takes the signed-in user from the request and returns the shared
 * login-required reply when there is none. Otherwise it reads or changes the one State that every
 * route captured at registration. Lists are always built whole and sorted, and only then cut into
 * a page at start.
 */
class MineRoutes {
    /** The message types the app counts: 1 win, 2 participation, 3 start-buy, 4 message, 5 system. */
    private static final Pattern TYPE_KEY = Pattern.compile("(\\w+)=");

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/user/save/", r -> save(r, state));
        server.route("/v1/user/invite/", r -> invite(r, state));
        server.route("/v1/invite/list/", r -> invited(r, state));
        server.route("/v1/message/num/", r -> messageCounts(r, state));
        server.route("/v1/message/list/", r -> messages(r, state));
        server.route("/v1/message/set/", r -> messageSetting(r));
        server.route("/v1/user/feedback/", r -> feedback(r, state));
        server.route("/v1/user/complaint/", r -> complaint(r, state));
        server.route("/v1/user/follow/activity/", r -> followedDraws(r, state));
        server.route("/v1/user/follow/shop/", r -> followedShops(r, state));
        server.route("/v1/h5/user/beans/", r -> beansPage(r));
        // home's 领试豆 opens the same page
        server.route("/v1/h5/pick/beans/", r -> beansPage(r));
        server.route("/v1/h5/user/energy/", r -> energyPage(r));
        server.route("/v1/h5/level/explain/", r -> levelPage());
        server.route("/v1/h5/app/about/", r -> aboutPage(state));
        server.route("/v1/h5/business/cooperation/", r -> cooperationPage());
        server.route("/v1/h5/invite/", r -> invitePage(r));
        server.route("/download/app.apk", r -> apk(state));
    }

    /** A user's invite code, made from the user id. */
    static String inviteCode(State.User user) {
        return "CY" + user.id;
    }

    /**
     * Saves the profile fields that are not empty; the three area ids set the location to the
     * areas' names. 10014 a nickname or name shorter than two characters.
     */
    static Reply save(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        String nickname = r.param("nick_name").trim();
        String name = r.param("name").trim();
        if ((!r.param("nick_name").isEmpty() && nickname.length() < 2) || (!r.param("name").isEmpty() && name.length() < 2)) {
            return Reply.error("10014", "至少输入2个字符");
        }
        if (!r.param("profile_img").isEmpty()) {
            user.head = r.param("profile_img");
        }
        if (!nickname.isEmpty()) {
            user.nick_name = nickname;
        }
        if (!name.isEmpty()) {
            user.name = name;
        }
        if (!r.param("sex").isEmpty()) {
            user.sex = r.param("sex");
        }
        if (!r.param("birthday").isEmpty()) {
            user.birthday = r.param("birthday");
        }
        if (!r.param("district_id").isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String id : new String[] {r.param("province_id"), r.param("city_id"), r.param("district_id")}) {
                State.Area area = state.area(id);
                if (area != null) {
                    names.add(area.name);
                }
            }
            user.location = String.join(" ", names);
        }
        return Reply.ok("保存成功", null);
    }

    /** The users who registered with this user's invite code, latest first. */
    static List<State.User> invitedBy(State state, State.User user) {
        List<State.User> list = new ArrayList<>();
        for (State.User other : state.users.values()) {
            if (user.id.equals(other.inviter_id)) {
                list.add(other);
            }
        }
        list.sort(Comparator.comparing((State.User u) -> u.register_time).reversed());
        return list;
    }

    /** The invite code, how many it brought, and the shared invite page (ProtocolInvate). */
    static Reply invite(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        return Reply.ok(Reply.obj("invite_code", inviteCode(user),
                "invite_num", String.valueOf(invitedBy(state, user).size()),
                "cynodor_icon", r.image("app_icon"),
                "invite_url", r.base + "/v1/h5/invite/?invite_code=" + inviteCode(user)));
    }

    /** The invited users, paged by start (ProtocolInvateList). */
    static Reply invited(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<Object> list = new ArrayList<>();
        for (State.User other : invitedBy(state, user)) {
            list.add(Reply.obj("nick_name", other.nick_name, "head_little", r.image(other.head),
                    "create_time", other.register_time));
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The user's messages of a type ("" or "0": every type), newest first. */
    static List<State.Message> messagesOf(State state, State.User user, String type) {
        List<State.Message> list = new ArrayList<>();
        for (State.Message message : state.messages) {
            if (user.id.equals(message.userId) && (type.isEmpty() || "0".equals(type) || type.equals(message.type))) {
                list.add(message);
            }
        }
        list.sort(Comparator.comparingLong((State.Message m) -> -m.time));
        return list;
    }

    /**
     * The unread count of each type the app asks about; type_info comes as the app's map printed,
     * e.g. "{1=, 2=, 3=}".
     */
    static Reply messageCounts(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<Object> list = new ArrayList<>();
        Matcher keys = TYPE_KEY.matcher(r.param("type_info"));
        while (keys.find()) {
            int unread = 0;
            for (State.Message message : messagesOf(state, user, keys.group(1))) {
                if (!message.read) {
                    unread++;
                }
            }
            list.add(Reply.obj("type", keys.group(1), "count", String.valueOf(unread)));
        }
        return Reply.ok(list);
    }

    /** A page of the user's messages of a type, paged by start; listed messages count as read. */
    static Reply messages(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<Object> list = new ArrayList<>();
        List<State.Message> all = messagesOf(state, user, r.param("type"));
        int start = r.intParam("start", 0);
        for (int i = start; i < all.size() && i < start + State.PAGE_SIZE; i++) {
            all.get(i).read = true;
        }
        for (State.Message m : all) {
            list.add(Reply.obj("id", m.id, "user_id", m.userId, "type", m.type, "join_id", m.join_id,
                    "redirect_type", m.redirect_type, "title", m.title, "content", m.content, "url", m.url,
                    "create_time", DrawRoutes.time(m.time)));
        }
        return Reply.ok(Reply.page(list, start, State.PAGE_SIZE));
    }

    /** Keeps a message setting: type ("0" all), is_recive as the app's switch sends it. */
    static Reply messageSetting(Request r) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        if (r.param("type").isEmpty() || r.param("is_recive").isEmpty()) {
            return Reply.error("10002", "请求格式错误");
        }
        user.messageSettings.put(r.param("type"), r.param("is_recive"));
        return Reply.ok("设置成功", null);
    }

    private static State.Feedback note(Request r, State.User user) {
        State.Feedback note = new State.Feedback();
        note.userId = user.id;
        note.content = r.param("content").trim();
        note.img = r.param("img");
        note.phone = r.param("phone");
        return note;
    }

    /** Keeps a feedback (content, img as comma-joined URLs, phone); 10015 no content. */
    static Reply feedback(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Feedback note = note(r, user);
        if (note.content.isEmpty()) {
            return Reply.error("10015", "请输入反馈内容");
        }
        state.feedbacks.add(note);
        return Reply.ok("感谢您的反馈", null);
    }

    /** Keeps a complaint: type 1 shop, 2 draw, 3 order, 4 other, join_id the one complained of. */
    static Reply complaint(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Feedback note = note(r, user);
        if (note.content.isEmpty()) {
            return Reply.error("10015", "请输入投诉内容");
        }
        note.type = r.param("type");
        note.join_id = r.param("join_id");
        state.complaints.add(note);
        return Reply.ok("投诉已提交", null);
    }

    /** The draws the user follows, as the draw lists show them, ending soonest first; paged by start. */
    static Reply followedDraws(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        long now = System.currentTimeMillis();
        List<State.Draw> draws = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (state.followsDraw(user.id, d.id)) {
                draws.add(d);
            }
        }
        draws.sort(DrawRoutes.general(now));
        return Reply.ok(Reply.page(DrawRoutes.items(r, state, draws, now), r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The shops the user follows, with how many of their draws have not ended; paged by start. */
    static Reply followedShops(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (State.Shop shop : state.shops) {
            if (state.followsShop(user.id, shop.id)) {
                int open = 0;
                for (State.Draw d : state.draws) {
                    if (d.shop_id.equals(shop.id) && !"2".equals(d.status(now))) {
                        open++;
                    }
                }
                list.add(Reply.obj("shop_id", shop.id, "shop_name", shop.shop_name,
                        "head_img_little", r.image(shop.img), "activity_size", String.valueOf(open)));
            }
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The user's beans and how to earn them (the token comes in the query). */
    static Reply beansPage(Request r) {
        State.User user = r.user();
        String have = user == null ? "<p>请先登录</p>" : "<p>我的踹豆：" + user.beans + "</p>";
        return H5Routes.page("我的踹豆", have + "<p>新用户注册赠送" + AccountRoutes.NEW_USER_BEANS + "个踹豆；每天首次分享活动获得"
                + DrawRoutes.SHARE_BEANS + "个踹豆。参与活动消耗活动所需的踹豆。</p>");
    }

    static Reply energyPage(Request r) {
        State.User user = r.user();
        String have = user == null ? "<p>请先登录</p>" : "<p>我的能量：" + user.energy + "</p>";
        return H5Routes.page("我的能量", have + "<p>每参与一次活动获得" + DrawRoutes.JOIN_GROWTH + "点能量；每天首次分享获得"
                + DrawRoutes.SHARE_GROWTH + "点能量。</p>");
    }

    /** The shared invite: the code to enter when registering. */
    static Reply invitePage(Request r) {
        return H5Routes.page("邀请好友", "<p>注册时填写邀请码 " + H5Routes.escape(r.param("invite_code")) + "，新用户获赠"
                + AccountRoutes.NEW_USER_BEANS + "个踹豆。</p>");
    }

    static Reply levelPage() {
        return H5Routes.page("等级说明", "<p>能量越多，等级越高。等级显示在“我的”页面头像下方。</p>");
    }

    static Reply aboutPage(State state) {
        return H5Routes.page("关于我们", "<p>本地好店的奖品活动，用踹豆参与，开奖公开透明。</p><p>最新版本："
                + H5Routes.escape(state.appVersion.version_name) + "</p>");
    }

    static Reply cooperationPage() {
        return H5Routes.page("商务合作", "<p>欢迎本地商家入驻发布活动，请在“意见反馈”中留下您的联系方式。</p>");
    }

    /** The published version's APK: here a small zip holding its version name. */
    static Reply apk(State state) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(state.appVersion.version_name.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Reply.file(bytes.toByteArray());
    }
}
