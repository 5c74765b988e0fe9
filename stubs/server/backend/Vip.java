/*
 * Part of the backend stand-in (see BackendServer): the VIP centre. AXMGetVipItem and
 * AXMGetSVipItem list the plans, AXMAddVipOrder makes an order and answers what the app needs to
 * pay it (Alipay or WeChat Pay), XMGetVipStat answers the account's VIP state and space. It also
 * stands in for WeChat Pay's unified order (POST /pay/unifiedorder, XML in and out): it checks the
 * order and its signature and answers a prepay id for an unpaid order, or a failure. Nothing here
 * ever marks an order paid or makes a user VIP; the payment itself would happen in the payer's
 * own app, which is not here.
 */
package backend;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Vip {

    /** The plans: VipID, SVIP (1) or VIP (0), title, summary, price in yuan, sale note. */
    private static final String[][] PLANS = {
            {"1", "0", "VIP 1 month", "100 GB of cloud space", "12.00", ""},
            {"2", "0", "VIP 1 year", "100 GB of cloud space", "98.00", "Save 32%"},
            {"11", "1", "SVIP 1 month", "1 TB of cloud space", "30.00", ""},
            {"12", "1", "SVIP 1 year", "1 TB of cloud space", "238.00", "Save 34%"},
    };

    /** The merchant's accounts the orders name. */
    static final String ALI_PARTNER = "2088000000000001";
    static final String ALI_SELLER = "pay@payment.example";
    static final String WX_APP_ID = "wx00000000000000a1";
    static final String WX_MCH_ID = "1000000001";
    static final String WX_KEY = "0123456789abcdef0123456789abcdef";
    /** The merchant's RSA key (PKCS#8, Base64) that the app signs Alipay orders with, made once. */
    private static String aliPrivateKey;

    static void register(BackendServer server) {
        server.add("AXMGetVipItem.ashx", call -> items(call, 0));
        server.add("AXMGetSVipItem.ashx", call -> items(call, 1));
        server.add("AXMAddVipOrder.ashx", Vip::addOrder);
        server.add("XMGetVipStat.ashx", Vip::vipStat);
        server.addContext("/pay/unifiedorder", exchange -> {
            String xml = new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String reply;
            synchronized (server.store) {
                reply = unifiedOrder(server.store, xml);
            }
            System.out.println("[backend] pay/unifiedorder -> " + reply);
            BackendServer.send(exchange, 200, "text/xml; charset=utf-8", reply);
        });
    }

    private static String[] plan(String id) {
        for (String[] plan : PLANS) {
            if (plan[0].equals(id)) {
                return plan;
            }
        }
        return null;
    }

    private static Object items(Call call, int svip) throws Call.ApiError {
        call.user();
        List<Object> plans = new ArrayList<>();
        for (String[] plan : PLANS) {
            if (Integer.parseInt(plan[1]) == svip) {
                plans.add(Json.map("VipID", plan[0], "VipTitle", plan[2], "VipSummary", plan[3],
                        "VipVision", "", "VipPrice", "¥" + plan[4], "VipSale", plan[5]));
            }
        }
        return new BackendServer.Reply("result", plans, "ext", Json.map("DefaultID", 0,
                "Des2", "A plan is bought once; it does not renew by itself.", "Des3", "",
                "Des4", "Pay with Alipay or WeChat Pay.", "WXPay", 1, "IsSVIP", 1));
    }

    private static Object addOrder(Call call) throws Call.ApiError {
        Store.User user = call.user();
        String[] plan = plan(call.need("itemid"));
        int payType = call.needInt("paytype");
        if (plan == null || payType != 1 && payType != 2) {
            throw new Call.ApiError(-1, plan == null ? "no such plan" : "bad field: paytype");
        }
        Store.Order order = new Store.Order();
        order.id = "VO" + call.store.nextId();
        order.userId = user.id;
        order.itemId = plan[0];
        order.payType = payType;
        order.price = plan[4];
        call.store.orders.add(order);
        return Json.map("OrderID", order.id, "Price", order.price,
                "MoneyToken", Call.token(call.get("timestamp"), order.price),
                "PrivateKey", aliPrivateKey(), "Partner", ALI_PARTNER, "Seller", ALI_SELLER,
                "WXID", WX_APP_ID, "WXPartner", WX_MCH_ID, "WXKey", WX_KEY);
    }

    private static synchronized String aliPrivateKey() {
        if (aliPrivateKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                aliPrivateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return aliPrivateKey;
    }

    private static Object vipStat(Call call) throws Call.ApiError {
        Store.User user = call.user();
        return Json.map("UserVip", user.vip, "Available", user.availableKb,
                "AvailableToken", user.availableToken());
    }

    /** WeChat Pay's signature: MD5 of the fields sorted by name, "k=v&...&key=<merchant key>", upper case. */
    static String wxSign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (!field.getKey().equals("sign")) {
                sb.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        return Call.md5(sb.append("key=").append(WX_KEY).toString()).toUpperCase();
    }

    static String unifiedOrder(Store store, String xml) {
        Map<String, String> in = new TreeMap<>();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
        while (m.find()) {
            in.put(m.group(1), m.group(2));
        }
        if (!WX_APP_ID.equals(in.get("appid")) || !WX_MCH_ID.equals(in.get("mch_id"))) {
            return xml("return_code", "FAIL", "return_msg", "appid and mch_id do not match");
        }
        if (!wxSign(in).equals(in.get("sign"))) {
            return xml("return_code", "FAIL", "return_msg", "bad sign");
        }
        Store.Order order = null;
        for (Store.Order o : store.orders) {
            if (o.id.equals(in.get("out_trade_no")) && o.payType == 2) {
                order = o;
            }
        }
        String error = order == null ? "ORDERNOTEXIST"
                : !new BigDecimal(order.price).movePointRight(2).toBigInteger().toString().equals(in.get("total_fee"))
                ? "PARAM_ERROR" : null;
        Map<String, String> out = new TreeMap<>();
        out.put("return_code", "SUCCESS");
        out.put("appid", WX_APP_ID);
        out.put("mch_id", WX_MCH_ID);
        out.put("nonce_str", store.filler(16));
        if (error != null) {
            out.put("result_code", "FAIL");
            out.put("err_code", error);
        } else {
            order.prepayId = "wx" + store.filler(26);
            out.put("result_code", "SUCCESS");
            out.put("trade_type", "APP");
            out.put("prepay_id", order.prepayId);
        }
        out.put("sign", wxSign(out));
        return xml(out);
    }

    private static String xml(String... pairs) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return xml(map);
    }

    private static String xml(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append('<').append(field.getKey()).append("><![CDATA[").append(field.getValue())
                    .append("]]></").append(field.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }
}
