// Stands in for the app's API server: prize draws ("activities") - lists, detail, join, follow,
// booking, past issues, records, winners, win notices and the share reward.
package apiserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class DrawRoutes {
    /** Beans a user earns for the first share of a day, and the growth (energy) that comes with it. */
    static final int SHARE_BEANS = 5;
    static final int SHARE_GROWTH = 2;
    /** Growth (energy) a join earns. */
    static final int JOIN_GROWTH = 5;
    /** A running draw whose end is nearer than this shows the countdown (detail status "3"). */
    static final long COUNTDOWN_MILLIS = 24 * 3600 * 1000L;
    /** A scene draw (visual_status "1") can be joined within this many metres of its shop. */
    static final double SCENE_RANGE = 1000;

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/activity/list/", r -> list(r, state));
        server.route("/v1/activity/info/", r -> info(r, state));
        server.route("/v1/activity/part/", r -> part(r, state));
        server.route("/v1/activity/follow/", r -> follow(r, state));
        server.route("/v1/activity/schedule/", r -> schedule(r, state));
        server.route("/v1/activity/history/", r -> history(r, state));
        server.route("/v1/activity/part/record/", r -> records(r, state));
        server.route("/v1/win/user/", r -> winners(r, state));
        server.route("/v1/activity/affiche/", r -> affiche(r, state));
        server.route("/v1/share/callback/", r -> shareCallback(r, state));
    }

    // ---- shared by the other route classes ----

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    static String timeMillis(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(millis));
    }

    /** Metres from the request's latitude/longitude to the shop, or 0 when either is unknown. */
    static double range(Request r, State.Shop shop) {
        try {
            double lat1 = Double.parseDouble(r.param("latitude"));
            double lon1 = Double.parseDouble(r.param("longitude"));
            double lat2 = Double.parseDouble(shop.lat);
            double lon2 = Double.parseDouble(shop.lon);
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return Math.floor(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A draw as the list beans read it (ProtocolClassifyFilter.Data.Classify). */
    static Map<String, Object> item(Request r, State state, State.Draw d, long now) {
        State.User viewer = r.user();
        State.Join own = viewer == null ? null : d.joinOf(viewer.id);
        return Reply.obj(
                "id", d.id,
                "activity_id", d.id,
                "shop_id", d.shop_id,
                "name", d.name,
                "img_little", r.image(d.img),
                "price", String.valueOf(d.price),
                "visual_status", d.visual_status,
                "category", d.category,
                "part_number", String.valueOf(d.joins.size()),
                "attend_number", String.valueOf(d.attend_number),
                "activity_status", d.status(now),
                "win_status", d.drawn() ? "1" : "0",
                "win_num", String.valueOf(d.winners.size()),
                "is_win", own != null && d.winners.contains(own.take_no) ? "1" : "0",
                "range", range(r, state.shop(d.shop_id)),
                "system_time", time(now),
                "start_time", time(d.startMillis),
                "end_time", time(d.endMillis));
    }

    /** The draws in the request's city (city_id, city_level). */
    static List<State.Draw> inCity(Request r, State state) {
        List<State.Draw> list = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (state.shopIn(state.shop(d.shop_id), r.param("city_id"), r.param("city_level"))) {
                list.add(d);
            }
        }
        return list;
    }

    /** Running first, then not started, then ended; within each the one ending soonest first. */
    static Comparator<State.Draw> general(long now) {
        return Comparator.comparingInt((State.Draw d) -> "1".equals(d.status(now)) ? 0 : "0".equals(d.status(now)) ? 1 : 2)
                .thenComparingLong(d -> "2".equals(d.status(now)) ? -d.endMillis : d.endMillis);
    }

    static List<Object> items(Request r, State state, List<State.Draw> draws, long now) {
        List<Object> list = new ArrayList<>();
        for (State.Draw d : draws) {
            list.add(item(r, state, d, now));
        }
        return list;
    }

    /** Answers 90001 (log in again) when the request carries no valid session. */
    static Reply needLogin() {
        return Reply.error("90001", "请重新登录");
    }

    // ---- endpoints ----

    /**
     * Draw list with filters: keyword, type ("1" = the lottery tab: running draws ending soonest
     * first), classify_id, category, brand_id and auth_id (comma lists), status ("1" running,
     * "2" ended; others no filter), city, order_type (0 general, 1 most joined, 2 most followed,
     * 3 most needed, 4 price high to low, 5 newest, 6 progress), paged by start.
     */
    static Reply list(Request r, State state) {
        long now = System.currentTimeMillis();
        String keyword = r.param("keyword").trim();
        List<State.Draw> base = new ArrayList<>();
        for (State.Draw d : inCity(r, state)) {
            State.Shop shop = state.shop(d.shop_id);
            if (!keyword.isEmpty() && !d.name.contains(keyword) && !shop.shop_name.contains(keyword)) {
                continue;
            }
            if (!r.param("classify_id").isEmpty() && !r.param("classify_id").equals(d.classify_id)) {
                continue;
            }
            if (!r.param("category").isEmpty() && !r.param("category").equals(d.category)) {
                continue;
            }
            String status = r.param("status");
            if ("1".equals(r.param("type")) && !"1".equals(d.status(now))) {
                continue;
            }
            if (("1".equals(status) || "2".equals(status)) && !status.equals(d.status(now))) {
                continue;
            }
            base.add(d);
        }
        // the filter choices come from the draws before the brand and auth filters
        Set<String> brandIds = new LinkedHashSet<>();
        Set<String> authIds = new LinkedHashSet<>();
        List<State.Draw> matched = new ArrayList<>();
        List<String> brandFilter = ids(r.param("brand_id"));
        List<String> authFilter = ids(r.param("auth_id"));
        for (State.Draw d : base) {
            List<String> shopAuths = state.shop(d.shop_id).auth_ids;
            if (!d.brand_id.isEmpty()) {
                brandIds.add(d.brand_id);
            }
            authIds.addAll(shopAuths);
            if (!brandFilter.isEmpty() && !brandFilter.contains(d.brand_id)) {
                continue;
            }
            if (!authFilter.isEmpty() && Collections.disjoint(authFilter, shopAuths)) {
                continue;
            }
            matched.add(d);
        }
        matched.sort(order(r.param("order_type"), r.param("type"), state, now));
        Map<String, Object> data = Reply.page(items(r, state, matched, now), r.intParam("start", 0), State.PAGE_SIZE);
        List<Object> brandList = new ArrayList<>();
        for (String id : brandIds) {
            State.Named brand = state.brand(id);
            brandList.add(Reply.obj("id", brand.id, "name", brand.name));
        }
        List<Object> authList = new ArrayList<>();
        for (String id : authIds) {
            State.Named auth = state.auth(id);
            authList.add(Reply.obj("id", auth.id, "name", auth.name));
        }
        data.put("brand_list", brandList);
        data.put("auth_list", authList);
        return Reply.ok(data);
    }

    private static List<String> ids(String commaList) {
        List<String> ids = new ArrayList<>();
        for (String id : commaList.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Comparator<State.Draw> order(String orderType, String type, State state, long now) {
        if ("1".equals(type) && (orderType.isEmpty() || "0".equals(orderType))) {
            return Comparator.comparingLong(d -> d.endMillis);
        }
        switch (orderType) {
            case "1":
                return Comparator.comparingInt((State.Draw d) -> -d.joins.size());
            case "2":
                return Comparator.comparingInt((State.Draw d) -> -followers(state, d.id)).thenComparingInt(d -> -d.joins.size());
            case "3":
                return Comparator.comparingInt((State.Draw d) -> -d.attend_number);
            case "4":
                return Comparator.comparingInt((State.Draw d) -> -d.price);
            case "5":
                return Comparator.comparingLong((State.Draw d) -> -d.startMillis);
            case "6":
                return Comparator.comparingDouble((State.Draw d) -> -(double) d.joins.size() / Math.max(1, d.attend_number));
            default:
                return general(now);
        }
    }

    static int followers(State state, String drawId) {
        int count = 0;
        for (Set<String> ids : state.followedDraws.values()) {
            if (ids.contains(drawId)) {
                count++;
            }
        }
        return count;
    }

    /** A draw's detail (ProtocolDetail.Info), as the viewer (token) sees it. */
    static Reply info(Request r, State state) {
        long now = System.currentTimeMillis();
        State.Draw d = state.draw(r.param("activity_id"));
        if (d == null) {
            return Reply.error("20001", "活动不存在");
        }
        State.Shop shop = state.shop(d.shop_id);
        State.User viewer = r.user();
        State.Join own = viewer == null ? null : d.joinOf(viewer.id);
        String status = d.status(now);
        if ("1".equals(status) && d.endMillis - now < COUNTDOWN_MILLIS) {
            status = "3";
        }
        String partStatus = own != null ? "2" : viewer != null && d.bookedUserIds.contains(viewer.id) ? "1" : "0";
        String orderId = "";
        if (viewer != null) {
            for (State.Order order : state.orders) {
                if (order.userId.equals(viewer.id) && order.drawId.equals(d.id)) {
                    orderId = order.id;
                }
            }
        }
        List<Object> records = new ArrayList<>();
        for (int i = d.joins.size() - 1; i >= 0 && records.size() < 5; i--) {
            records.add(record(r, d, d.joins.get(i)));
        }
        List<Object> history = new ArrayList<>();
        for (State.Draw other : state.draws) {
            if (other != d && other.product_id.equals(d.product_id) && "2".equals(other.status(now))) {
                history.add(Reply.obj("id", other.id, "period_number", other.period_number, "name", other.name,
                        "img_little", r.image(other.img)));
            }
        }
        List<Object> shows = new ArrayList<>();
        for (State.Show show : state.shows) {
            if (show.drawId.equals(d.id) && shows.size() < 2) {
                shows.add(show(r, state, show));
            }
        }
        List<Object> winUsers = new ArrayList<>();
        for (State.Join join : d.joins) {
            if (d.winners.contains(join.take_no)) {
                winUsers.add(Reply.obj("nick_name", join.nick_name, "address", join.address,
                        "head_little", r.image(join.head)));
            }
        }
        List<String> images = new ArrayList<>();
        images.add(r.image(d.img));
        for (String image : shop.images) {
            images.add(r.image(image));
        }
        return Reply.ok(Reply.obj(
                "id", d.id,
                "product_id", d.product_id,
                "shop_id", d.shop_id,
                "name", d.name,
                "period_number", d.period_number,
                "category", d.category,
                "visual_status", d.visual_status,
                "img_little", r.images(d.img),
                "img_middling", images,
                "price", String.valueOf(d.price),
                "lat", shop.lat,
                "lon", shop.lon,
                "location", shop.location,
                "system_time", time(now),
                "start_time", time(d.startMillis),
                "end_time", time(d.endMillis),
                "activity_status", status,
                "win_status", d.drawn() ? "1" : "0",
                "part_status", partStatus,
                "part_number", String.valueOf(d.joins.size()),
                "attend_number", String.valueOf(d.attend_number),
                "is_win", own != null && d.winners.contains(own.take_no) ? "1" : "0",
                "is_energy_full", "0",
                "trybean_number", String.valueOf(d.trybean),
                "is_follow", viewer != null && state.followsDraw(viewer.id, d.id) ? "1" : "0",
                "win_number", String.valueOf(d.product_number - d.winners.size()),
                "product_number", String.valueOf(d.product_number),
                "ticket_way_name", d.ticket_way_name,
                "is_limit", d.is_limit,
                "limit_content", d.limit_content,
                "need_content", d.need_content,
                "order_id", orderId,
                "share_url", r.base + "/v1/h5/share/?activity_id=" + d.id,
                "part_record", records,
                "history_record", history,
                "show_record", shows,
                "win_user", winUsers));
    }

    /** One participation record (ProtocolRecored.Data.Recored / ProtocolDetail.Info.Recored). */
    static Map<String, Object> record(Request r, State.Draw d, State.Join join) {
        return Reply.obj("nick_name", join.nick_name, "address", join.address, "ip", join.ip,
                "take_no", join.take_no, "create_time", timeMillis(join.time), "head_little", r.image(join.head),
                "is_win", d.winners.contains(join.take_no) ? "1" : "0");
    }

    /** A show of a won prize (ProtocolDetail.Info.Bask / ProtocolBask.Data.Bask). */
    static Map<String, Object> show(Request r, State state, State.Show show) {
        State.User author = state.user(show.userId);
        State.Draw d = state.draw(show.drawId);
        State.User viewer = r.user();
        List<String> images = new ArrayList<>();
        for (String image : show.images) {
            images.add(r.image(image));
        }
        // the last five likers, newest first (the list's avatar row holds five)
        List<String> likerIds = new ArrayList<>(show.lauds.keySet());
        Collections.reverse(likerIds);
        List<Object> likers = new ArrayList<>();
        for (String id : likerIds.subList(0, Math.min(5, likerIds.size()))) {
            State.User liker = state.user(id);
            likers.add(Reply.obj("id", liker.id, "head_little", r.image(liker.head), "show_id", show.id));
        }
        return Reply.obj(
                "id", show.id,
                "activity_id", show.drawId,
                "comment", show.comment,
                "create_time", time(show.time),
                "status", "1",
                "img_little", images,
                "img_middling", images,
                "img_large", images,
                "is_laud", viewer != null && show.lauds.containsKey(viewer.id) ? "1" : "0",
                "laud_num", String.valueOf(show.lauds.size()),
                "user_list", likers,
                "user_info", Reply.obj("nick_name", author.nick_name, "head_little", r.image(author.head)),
                "activity", Reply.obj("name", d.name, "img_little", r.image(d.img)));
    }

    /** What ProtocolPart carries; the app reads data on every code. */
    private static Map<String, Object> partData(String url, int growth, int beans) {
        return Reply.obj("url", url, "growth_val", String.valueOf(growth), "trybean_number", String.valueOf(beans));
    }

    /**
     * Joins a running draw. Codes as DetailsFragmentActivity.handleJoinResult reads them: 90001 no
     * session, 20003 already drawn or ended, 20020 not started yet, 20037 no phone bound, 20025 too
     * few beans, 20013 a scene draw joined away from its shop (url: the shop's page), 20045 pay
     * password needed (a draw that costs beans), 20046 wrong pay password (a user without one sets
     * it so), 20030 already joined, 20031 full; 0 joined (growth_val earned, trybean_number spent).
     */
    static Reply part(Request r, State state) {
        long now = System.currentTimeMillis();
        State.User user = r.user();
        if (user == null) {
            return Reply.error("90001", "请重新登录", partData("", 0, 0));
        }
        State.Draw d = state.draw(r.param("activity_id"));
        if (d == null) {
            return Reply.error("20001", "活动不存在", partData("", 0, 0));
        }
        String status = d.status(now);
        if ("2".equals(status) || d.drawn()) {
            return Reply.error("20003", "活动已揭晓", partData("", 0, 0));
        }
        if ("0".equals(status)) {
            return Reply.error("20020", "活动尚未开始", partData("", 0, 0));
        }
        if (d.joinOf(user.id) != null) {
            return Reply.error("20030", "您已参与该活动", partData("", 0, 0));
        }
        if (d.joins.size() >= d.attend_number) {
            return Reply.error("20031", "参与人数已满", partData("", 0, 0));
        }
        if (user.phone == null || user.phone.isEmpty()) {
            return Reply.error("20037", "请先绑定手机号", partData("", 0, 0));
        }
        if (user.beans < d.trybean) {
            return Reply.error("20025", "踹豆不足", partData("", 0, user.beans));
        }
        State.Shop shop = state.shop(d.shop_id);
        if ("1".equals(d.visual_status)) {
            double range = range(r, shop);
            if (range <= 0 || range > SCENE_RANGE) {
                return Reply.error("20013", "请到店扫码参与", partData(r.base + "/v1/h5/share/?shop_id=" + shop.id, 0, 0));
            }
        }
        if (d.trybean > 0) {
            String password = r.param("password");
            if (password.isEmpty()) {
                return Reply.error("20045", "请输入支付密码", partData("", 0, 0));
            }
            String hash = com.cynodor.crypto.PasswordHasher.hash(password);
            if (user.pay_password == null) {
                user.pay_password = hash;
            } else if (!user.pay_password.equals(hash)) {
                return Reply.error("20046", "支付密码错误", partData("", 0, 0));
            }
        }
        State.Join join = new State.Join();
        join.userId = user.id;
        join.nick_name = user.nick_name;
        join.head = user.head;
        join.ip = r.ip;
        join.address = r.param("address").isEmpty() ? user.location : r.param("address");
        join.time = now;
        join.take_no = String.valueOf(10000001 + d.joins.size());
        d.joins.add(join);
        user.beans -= d.trybean;
        user.energy += JOIN_GROWTH;
        d.bookedUserIds.remove(user.id);
        if (d.joins.size() >= d.attend_number) {
            // full: drawn at once
            d.endMillis = now;
            state.drawWinners(d, now);
        }
        return Reply.ok("参与成功", partData("", JOIN_GROWTH, d.trybean));
    }

    /** type "1" follows the draw, "0" unfollows it. */
    static Reply follow(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return needLogin();
        }
        if (state.draw(r.param("activity_id")) == null) {
            return Reply.error("20001", "活动不存在");
        }
        Set<String> follows = state.followed(state.followedDraws, user.id);
        if ("1".equals(r.param("type"))) {
            follows.add(r.param("activity_id"));
            return Reply.ok("收藏成功", null);
        }
        follows.remove(r.param("activity_id"));
        return Reply.ok("已取消收藏", null);
    }

    /** Books a draw that hasn't started: 20020 once it runs (join instead), 20003 once ended. */
    static Reply schedule(Request r, State state) {
        long now = System.currentTimeMillis();
        State.User user = r.user();
        if (user == null) {
            return Reply.error("90001", "请重新登录", partData("", 0, 0));
        }
        State.Draw d = state.draw(r.param("activity_id"));
        if (d == null) {
            return Reply.error("20001", "活动不存在", partData("", 0, 0));
        }
        String status = d.status(now);
        if ("1".equals(status)) {
            return Reply.error("20020", "活动已开始，请立即参与", partData("", 0, 0));
        }
        if ("2".equals(status)) {
            return Reply.error("20003", "活动已揭晓", partData("", 0, 0));
        }
        if (!d.bookedUserIds.add(user.id)) {
            return Reply.error("20021", "您已预约该活动", partData("", 0, 0));
        }
        return Reply.ok("预约成功", partData("", 0, 0));
    }

    /** The ended periods of a product, newest period first, paged by start. */
    static Reply history(Request r, State state) {
        long now = System.currentTimeMillis();
        List<State.Draw> periods = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (d.product_id.equals(r.param("product_id")) && "2".equals(d.status(now))) {
                periods.add(d);
            }
        }
        periods.sort(Comparator.comparingInt((State.Draw d) -> -Integer.parseInt(d.period_number)));
        List<Object> list = new ArrayList<>();
        for (State.Draw d : periods) {
            list.add(Reply.obj("id", d.id, "period_number", d.period_number, "name", d.name, "img_little", r.image(d.img)));
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** A draw's participation records, newest first, paged by start. */
    static Reply records(Request r, State state) {
        State.Draw d = state.draw(r.param("activity_id"));
        if (d == null) {
            return Reply.error("20001", "活动不存在");
        }
        List<Object> list = new ArrayList<>();
        for (int i = d.joins.size() - 1; i >= 0; i--) {
            list.add(record(r, d, d.joins.get(i)));
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** A drawn draw's winners (ProtocolTheWinners). */
    static Reply winners(Request r, State state) {
        State.Draw d = state.draw(r.param("activity_id"));
        if (d == null) {
            return Reply.error("20001", "活动不存在");
        }
        List<Object> list = new ArrayList<>();
        for (String takeNo : d.winners) {
            for (State.Join join : d.joins) {
                if (join.take_no.equals(takeNo)) {
                    list.add(Reply.obj("nick_name", join.nick_name, "address", join.address, "ip", join.ip,
                            "take_no", join.take_no, "take_time", timeMillis(join.time),
                            "head_little", r.image(join.head)));
                }
            }
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** One win notice: a drawn draw with its winners (ProtocolWinAccount / ProtocolHomeWIn). */
    static Map<String, Object> notice(Request r, State.Draw d) {
        List<Object> users = new ArrayList<>();
        for (String takeNo : d.winners) {
            for (State.Join join : d.joins) {
                if (join.take_no.equals(takeNo)) {
                    users.add(Reply.obj("nick_name", join.nick_name, "head_little", r.image(join.head)));
                }
            }
        }
        return Reply.obj("activity_id", d.id, "name", d.name, "img_little", r.images(d.img),
                "win_total", String.valueOf(users.size()), "user_list", users, "open_win_time", time(d.openWinMillis));
    }

    /** Drawn draws that have winners, latest first. */
    static List<State.Draw> drawnWithWinners(State state) {
        List<State.Draw> list = new ArrayList<>();
        for (State.Draw d : state.draws) {
            if (d.drawn() && !d.winners.isEmpty()) {
                list.add(d);
            }
        }
        list.sort(Comparator.comparingLong((State.Draw d) -> -d.openWinMillis));
        return list;
    }

    /** The win notices page (WinAnnouncementActivity), paged by start. */
    static Reply affiche(Request r, State state) {
        List<Object> list = new ArrayList<>();
        for (State.Draw d : drawnWithWinners(state)) {
            list.add(notice(r, d));
        }
        return Reply.ok(Reply.page(list, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The first share of a day earns beans and growth; later ones answer "-1" for both. */
    static Reply shareCallback(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return Reply.error("90001", "请重新登录", Reply.obj("trybean_number", "-1", "growth_val", "-1"));
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (today.equals(user.lastShareDay)) {
            return Reply.ok("分享成功", Reply.obj("trybean_number", "-1", "growth_val", "-1"));
        }
        user.lastShareDay = today;
        user.beans += SHARE_BEANS;
        user.energy += SHARE_GROWTH;
        return Reply.ok("分享成功", Reply.obj("trybean_number", String.valueOf(SHARE_BEANS),
                "growth_val", String.valueOf(SHARE_GROWTH)));
    }
}
