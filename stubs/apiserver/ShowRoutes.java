// Stands in for the app's API server: shows of won prizes - lists (a draw's, all, the user's),
// writing one for a received order, likes and who liked. Images come from /v1/upload/image/
// (AccountSecurityRoutes).
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ShowRoutes {
    /** Beans and growth (energy) that showing a prize earns. */
    static final int SHOW_BEANS = 10;
    static final int SHOW_GROWTH = 5;

    public static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/show/list/", r -> list(r, state));
        server.route("/v1/user/show/", r -> mine(r, state));
        server.route("/v1/show/laud/", r -> laud(r, state));
        server.route("/v1/show/laud/list/", r -> laudList(r, state));
        server.route("/v1/show/save/", r -> save(r, state));
    }

    /** A page of shows, newest first. */
    private static Reply page(Request r, State state, List<State.Show> shows) {
        Collections.reverse(shows);
        List<Object> items = new ArrayList<>();
        for (State.Show show : shows) {
            items.add(DrawRoutes.show(r, state, show));
        }
        return Reply.ok(Reply.page(items, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /** The shows of one draw (activity_id), or of all draws when none is given. */
    static Reply list(Request r, State state) {
        String drawId = r.param("activity_id");
        List<State.Show> shows = new ArrayList<>();
        for (State.Show show : state.shows) {
            if (drawId.isEmpty() || drawId.equals(show.drawId)) {
                shows.add(show);
            }
        }
        return page(r, state, shows);
    }

    /** The logged-in user's shows. */
    static Reply mine(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        List<State.Show> shows = new ArrayList<>();
        for (State.Show show : state.shows) {
            if (show.userId.equals(user.id)) {
                shows.add(show);
            }
        }
        return page(r, state, shows);
    }

    private static State.Show show(State state, String id) {
        for (State.Show show : state.shows) {
            if (show.id.equals(id)) {
                return show;
            }
        }
        return null;
    }

    /** Likes (type "1") or unlikes (type "0") a show. */
    static Reply laud(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Show show = show(state, r.param("show_id"));
        if (show == null) {
            return Reply.error("20060", "晒单不存在");
        }
        String type = r.param("type");
        if ("1".equals(type)) {
            if (show.lauds.containsKey(user.id)) {
                return Reply.error("20061", "您已经点过赞了");
            }
            show.lauds.put(user.id, System.currentTimeMillis());
            return Reply.ok("点赞成功", null);
        }
        if ("0".equals(type)) {
            if (show.lauds.remove(user.id) == null) {
                return Reply.error("20062", "您还没有点赞");
            }
            return Reply.ok("取消点赞成功", null);
        }
        return Reply.error("10002", "请求格式错误");
    }

    /** Who liked a show, newest first. */
    static Reply laudList(Request r, State state) {
        State.Show show = show(state, r.param("show_id"));
        if (show == null) {
            return Reply.error("20060", "晒单不存在");
        }
        List<Object> users = new ArrayList<>();
        for (Map.Entry<String, Long> laud : show.lauds.entrySet()) {
            State.User liker = state.user(laud.getKey());
            users.add(0, Reply.obj("nick_name", liker.nick_name, "head_little", r.image(liker.head),
                    "laud_time", DrawRoutes.time(laud.getValue())));
        }
        return Reply.ok(Reply.page(users, r.intParam("start", 0), State.PAGE_SIZE));
    }

    /**
     * Shows a received prize (an order of status "3") once: the text is required, img the
     * uploaded images' URLs joined by commas. Earns beans and growth (ProtocolPart's data).
     */
    static Reply save(Request r, State state) {
        State.User user = r.user();
        if (user == null) {
            return DrawRoutes.needLogin();
        }
        State.Order order = OrderRoutes.own(r, state);
        if (order == null) {
            return OrderRoutes.notOwn(r);
        }
        if (!"3".equals(order.status)) {
            return Reply.error("20063", "收到奖品后才能晒单");
        }
        if (OrderRoutes.shown(state, order)) {
            return Reply.error("20064", "您已经晒过单了");
        }
        String content = r.param("content").trim();
        if (content.isEmpty()) {
            return Reply.error("10015", "请描述晒单内容");
        }
        State.Show show = new State.Show();
        show.id = state.newId();
        show.userId = user.id;
        show.drawId = order.drawId;
        show.comment = content;
        show.time = System.currentTimeMillis();
        for (String image : r.param("img").split(",")) {
            if (!image.isEmpty()) {
                show.images.add(image);
            }
        }
        state.shows.add(show);
        user.beans += SHOW_BEANS;
        user.energy += SHOW_GROWTH;
        return Reply.ok("晒单成功", Reply.obj("growth_val", String.valueOf(SHOW_GROWTH),
                "trybean_number", String.valueOf(SHOW_BEANS)));
    }
}
