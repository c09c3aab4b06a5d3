// Stands in for the app's API server: the H5 pages the app opens in WebActivity, as plain HTML.
package apiserver;

import java.util.ArrayList;
import java.util.List;

class H5Routes {

    static void register(ApiServer server) {
        State state = server.state();
        server.route("/v1/h5/common/problem/", r -> problems());
        server.routePrefix("/v1/h5/calculation/formula/", r -> formula(r, state));
        server.routePrefix("/v1/h5/activity/detail/", r -> drawDetail(r, state));
        server.route("/v1/h5/share/", r -> share(r, state));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Reply page(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
    }

    /** Common questions, with the rules this server applies. */
    static Reply problems() {
        return page("常见问题", "<h3>如何参与活动？</h3><p>登录后在活动详情页点击“立即参与”，消耗活动所需的踹豆，"
                + "首次输入的支付密码即为您的支付密码。</p>"
                + "<h3>踹豆不足怎么办？</h3><p>每天首次分享活动可获得" + DrawRoutes.SHARE_BEANS + "个踹豆和"
                + DrawRoutes.SHARE_GROWTH + "点能量。</p>"
                + "<h3>什么时候揭晓？</h3><p>活动到结束时间或参与人数已满时立即揭晓，中奖号码按计算公式得出。</p>"
                + "<h3>预告中的活动</h3><p>可先预约，开始后再参与。</p>");
    }

    /** How a draw's winning number was worked out, with its numbers (path ends in the draw id). */
    static Reply formula(Request r, State state) {
        State.Draw d = state.draw(r.rest.isEmpty() ? r.param("activity_id") : r.rest);
        String rule = "<p>取该活动最后50条参与记录的参与时间（时分秒毫秒，如 12:30:15.123 记为 123015123）求和，"
                + "除以参与人次取余数，再加 10000001，即为中奖号码；多个奖品依次取其后的号码。</p>";
        if (d == null) {
            return page("计算公式", rule);
        }
        if (!d.drawn() || d.joins.isEmpty()) {
            return page("计算公式", rule + "<p>" + escape(d.name) + " 尚未揭晓。</p>");
        }
        long sum = state.formulaSum(d);
        return page("计算公式", rule + "<p>" + escape(d.name) + " 第" + escape(d.period_number) + "期：</p><p>数值和 = "
                + sum + "</p><p>参与人次 = " + d.joins.size() + "</p><p>" + sum + " % " + d.joins.size() + " + 10000001 = "
                + (sum % d.joins.size() + 10000001) + "</p><p>中奖号码：" + escape(String.join(", ", d.winners)) + "</p>");
    }

    /** A draw's description page (DetailInfoFragment); the path ends in the draw id. */
    static Reply drawDetail(Request r, State state) {
        State.Draw d = state.draw(r.rest);
        if (d == null) {
            return page("活动详情", "<p>活动不存在</p>");
        }
        State.Shop shop = state.shop(d.shop_id);
        return page(d.name, "<img src=\"" + r.image(d.img) + "\" width=\"100%\"><p>价值：￥" + d.price + "</p><p>数量："
                + d.product_number + "个</p><p>领取方式：" + escape(d.ticket_way_name) + "</p><p>商家：" + escape(shop.shop_name)
                + "，" + escape(shop.location) + "</p>");
    }

    /** The shared page of a draw (activity_id) or a shop (shop_id). */
    static Reply share(Request r, State state) {
        long now = System.currentTimeMillis();
        State.Draw d = state.draw(r.param("activity_id"));
        if (d != null) {
            return page(d.name, "<img src=\"" + r.image(d.img) + "\" width=\"100%\"><p>已有" + d.joins.size() + "人参与，共需"
                    + d.attend_number + "人</p><p>结束时间：" + DrawRoutes.time(d.endMillis) + "</p>");
        }
        State.Shop shop = state.shop(r.param("shop_id"));
        if (shop == null) {
            return page("分享", "<p>内容不存在</p>");
        }
        List<String> names = new ArrayList<>();
        for (State.Draw draw : state.draws) {
            if (draw.shop_id.equals(shop.id) && "1".equals(draw.status(now))) {
                names.add("<li>" + escape(draw.name) + "</li>");
            }
        }
        return page(shop.shop_name, "<p>" + escape(shop.location) + "</p><p>" + escape(shop.synopsis) + "</p><ul>"
                + String.join("", names) + "</ul>");
    }
}
