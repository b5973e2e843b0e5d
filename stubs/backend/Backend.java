// Working replacement for the app's HTTP backend (not the real server): the api, service, feepay, payservice
// and filein hosts answered from memory on 127.0.0.1, seeded from seed.json, for the tests and the start example.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend implements HttpHandler {
    public static final String RELOGIN = "1017";
    private static final long CODE_LIFE = 5 * 60 * 1000;
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PAY_PWD = Pattern.compile("^\\d{6}$");
    private static final Set<String> NEED_TOKEN = new HashSet<>(Arrays.asList("agent/getpersonalinfo", "agent/logout",
            "agent/setpaymentpassword", "agent/updatepaymentpassword", "agent/checkuserinfo", "finance/getpaylist",
            "finance/payphonefee", "finance/querypowerfee", "finance/paypowerfee", "finance/getmustpay",
            "finance/paymentcollection"));

    /** An agent's account; limitation (what is left to spend) is limitSum less the fees not yet paid back. */
    public static class Agent {
        public String userId, phone, name, idNumber, payPwd, workstation;
        public BigDecimal limitSum, phoneFeeDue, powerFeeDue;
        public Plan haiBo, sale;

        public BigDecimal limitation() {
            return limitSum.subtract(phoneFeeDue).subtract(powerFeeDue);
        }
    }

    /** Dues paid back one period at a time (card business, sales). */
    public static class Plan {
        public BigDecimal sum, paid, period;

        BigDecimal current() {
            return sum.subtract(paid).min(period).max(BigDecimal.ZERO);
        }

        BigDecimal left() {
            return sum.subtract(paid).subtract(current()).max(BigDecimal.ZERO);
        }
    }

    public static class Bill {
        public String billKey, contractNo, customerName, paymentDate;
        public BigDecimal payAmount, delayFine;
    }

    private static class Seed {
        List<Agent> agents;
        List<Bill> bills;
        JsonArray mobiles;
        Map<String, String> wxPay;
    }

    private static class Order {
        Agent agent;
        BigDecimal phoneFee, powerFee, haiBo, sale;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Seed seed;
    private final Map<String, Agent> agents = new HashMap<>();
    private final Map<String, Bill> bills = new HashMap<>();
    private final Map<String, Agent> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Set<Agent> resetAllowed = new HashSet<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int serial;

    public Backend() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
        for (Agent a : seed.agents) {
            agents.put(a.phone, a);
        }
        for (Bill b : seed.bills) {
            bills.put(b.billKey, b);
        }
    }

    /** Starts on 127.0.0.1 at a free port and returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last verification code texted to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return lastSms.get(phone);
    }

    public synchronized Agent agent(String phone) {
        return agents.get(phone);
    }

    public synchronized Bill bill(String billKey) {
        return bills.get(billKey);
    }

    /** WeChat reports the pay-back order paid: the dues it covered are settled and the limit restored. */
    public synchronized boolean confirmPayment(String orderNumber) {
        Order o = orders.remove(orderNumber);
        if (o == null) {
            return false;
        }
        o.agent.phoneFeeDue = o.agent.phoneFeeDue.subtract(o.phoneFee);
        o.agent.powerFeeDue = o.agent.powerFeeDue.subtract(o.powerFee);
        o.agent.haiBo.paid = o.agent.haiBo.paid.add(o.haiBo);
        o.agent.sale.paid = o.agent.sale.paid.add(o.sale);
        return true;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/file/")) {
                Object[] f;
                synchronized (this) {
                    f = files.get(path);
                }
                send(ex, f == null ? 404 : 200, f == null ? "text/plain" : (String) f[0],
                        f == null ? "文件不存在".getBytes(StandardCharsets.UTF_8) : (byte[]) f[1]);
            } else if (path.equalsIgnoreCase("/file/AddFiles")) {
                JsonElement reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                sendJson(ex, reply.isJsonArray() ? 200 : 400, reply);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, answer("405", "请求方式错误", null));
            } else {
                JsonObject reply = api(path.toLowerCase(Locale.ROOT), new String(body, StandardCharsets.UTF_8));
                sendJson(ex, reply == null ? 404 : 200, reply == null ? answer("404", "接口不存在", null) : reply);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, answer("500", "服务器内部错误", null));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject api(String path, String body) {
        if (!path.startsWith("/api/app/")) {
            return null;
        }
        String name = path.substring(9);
        if (!NEED_TOKEN.contains(name) && !name.equals("agent/sendverycode") && !name.equals("agent/login")) {
            return null;
        }
        try {
            JsonObject q = JsonParser.parseString(body).getAsJsonObject();
            if (name.equals("agent/sendverycode")) {
                return sendCode(q);
            }
            if (name.equals("agent/login")) {
                return login(q);
            }
            Agent a = sessions.get(str(q, "token"));
            if (a == null || !a.userId.equals(str(q, "userId"))) {
                return answer(RELOGIN, "登录已失效，请重新登录", null);
            }
            switch (name) {
                case "agent/getpersonalinfo":
                    JsonObject info = new JsonObject();
                    info.addProperty("name", a.name);
                    info.addProperty("limitation", money(a.limitation()));
                    info.addProperty("limitSum", money(a.limitSum));
                    info.addProperty("workstation", a.workstation);
                    return ok("获取成功", info);
                case "agent/logout":
                    sessions.remove(str(q, "token"));
                    resetAllowed.remove(a);
                    return ok("退出成功", null);
                case "agent/setpaymentpassword":
                    if (a.payPwd != null && !resetAllowed.contains(a)) {
                        return fail("支付密码已设置，请使用修改或找回支付密码");
                    }
                    return setPayPwd(a, str(q, "password"), "设置成功");
                case "agent/updatepaymentpassword":
                    if (a.payPwd == null) {
                        return fail("尚未设置支付密码");
                    }
                    if (!a.payPwd.equals(str(q, "oldPassword"))) {
                        return fail("原支付密码错误");
                    }
                    if (a.payPwd.equals(str(q, "newPassword"))) {
                        return fail("新密码不能与原密码相同");
                    }
                    return setPayPwd(a, str(q, "newPassword"), "修改成功");
                case "agent/checkuserinfo":
                    return checkUserInfo(a, q);
                case "finance/getpaylist":
                    return payList(a, str(q, "rechargePhone"));
                case "finance/payphonefee":
                    return payPhoneFee(a, q);
                case "finance/querypowerfee":
                    return queryPowerFee(a, str(q, "billKey"));
                case "finance/paypowerfee":
                    return payPowerFee(a, q);
                case "finance/getmustpay":
                    return ok("获取成功", mustPay(a));
                case "finance/paymentcollection":
                default:
                    return paymentCollection(a, q);
            }
        } catch (RuntimeException e) {
            return fail("请求参数错误");
        }
    }

    private JsonObject sendCode(JsonObject q) {
        String phone = str(q, "phone");
        String type = str(q, "type");
        if (phone == null || !MOBILE.matcher(phone).matches()) {
            return fail("请输入正确的手机号码");
        }
        if (!"1".equals(type) && !"2".equals(type)) {
            return fail("验证码类型错误");
        }
        if (!agents.containsKey(phone)) {
            return fail("该手机号尚未开通代理商账户");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "#" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFE)});
        lastSms.put(phone, code);
        return ok("验证码已发送至" + phone.substring(0, 3) + "****" + phone.substring(7), null);
    }

    /** Null when the code matches (it is then used up), else the reason. */
    private String useCode(String phone, String type, String code) {
        String[] c = codes.get(phone + "#" + type);
        if (c == null || !c[0].equals(code)) {
            return "验证码错误";
        }
        codes.remove(phone + "#" + type);
        return Long.parseLong(c[1]) < System.currentTimeMillis() ? "验证码已过期，请重新获取" : null;
    }

    private JsonObject login(JsonObject q) {
        String phone = str(q, "phone");
        Agent a = phone == null ? null : agents.get(phone);
        if (a == null) {
            return fail("该手机号尚未开通代理商账户");
        }
        String error = useCode(phone, "1", str(q, "veryCode"));
        if (error != null) {
            return fail(error);
        }
        sessions.values().removeIf(a::equals);
        String token = hex(16);
        sessions.put(token, a);
        return ok("登录成功", user(a, token));
    }

    private JsonObject user(Agent a, String token) {
        JsonObject u = new JsonObject();
        u.addProperty("userId", a.userId);
        u.addProperty("token", token);
        u.addProperty("phone", a.phone);
        u.addProperty("hasPwd", a.payPwd != null);
        return u;
    }

    private JsonObject setPayPwd(Agent a, String password, String done) {
        if (password == null || !PAY_PWD.matcher(password).matches()) {
            return fail("支付密码须为6位数字");
        }
        a.payPwd = password;
        resetAllowed.remove(a);
        return ok(done, null);
    }

    private JsonObject checkUserInfo(Agent a, JsonObject q) {
        String id = str(q, "idNumber");
        if (!a.name.equals(str(q, "name")) || id == null || !a.idNumber.equalsIgnoreCase(id)) {
            return fail("姓名或身份证号与账户信息不符");
        }
        String error = useCode(a.phone, "2", str(q, "veryCode"));
        if (error != null) {
            return fail(error);
        }
        resetAllowed.add(a);
        return ok("验证通过", user(a, str(q, "token")));
    }

    /** Carrier and area of a number: fields of every matching seed entry, longer prefixes later. */
    private JsonObject mobileInfo(String phone) {
        JsonObject info = new JsonObject();
        for (JsonElement e : seed.mobiles) {
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("prefixes")) {
                if (phone.startsWith(p.getAsString())) {
                    for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                        if (!f.getKey().equals("prefixes")) {
                            info.add(f.getKey(), f.getValue());
                        }
                    }
                }
            }
        }
        if (!info.has("busName")) {
            return null;
        }
        info.addProperty("mobile", phone);
        info.addProperty("info", info.get("areaName").getAsString() + info.get("busName").getAsString());
        info.addProperty("retCode", "0");
        return info;
    }

    private JsonObject payList(Agent a, String phone) {
        JsonObject info = phone != null && MOBILE.matcher(phone).matches() ? mobileInfo(phone) : null;
        if (info == null) {
            return fail(phone != null && MOBILE.matcher(phone).matches() ? "暂不支持该号段充值" : "请输入正确的手机号码");
        }
        JsonObject data = new JsonObject();
        data.add("list", info.remove("amounts"));
        data.add("mobileInfo", info);
        data.addProperty("limitation", money(a.limitation()).toPlainString());
        return ok("查询成功", data);
    }

    /** Null when the pay password is right and the limit covers the amount, else the reason. */
    private String checkPay(Agent a, String payPwd, BigDecimal amount) {
        if (a.payPwd == null) {
            return "请先设置支付密码";
        }
        if (!a.payPwd.equals(payPwd)) {
            return "支付密码错误";
        }
        if (amount.signum() <= 0) {
            return "缴费金额必须大于0";
        }
        return amount.compareTo(a.limitation()) > 0 ? "可用额度不足，当前可用额度" + money(a.limitation()) + "元" : null;
    }

    private JsonObject payPhoneFee(Agent a, JsonObject q) {
        JsonObject list = payList(a, str(q, "rechargePhone"));
        if (!list.get("code").getAsString().equals("0")) {
            return list;
        }
        String amount = str(q, "amount");
        if (!list.getAsJsonObject("data").getAsJsonArray("list").contains(new JsonPrimitive(String.valueOf(amount)))) {
            return fail("不支持该充值金额");
        }
        BigDecimal value = new BigDecimal(amount);
        String error = checkPay(a, str(q, "payPwd"), value);
        if (error != null) {
            return fail(error);
        }
        a.phoneFeeDue = a.phoneFeeDue.add(value);
        JsonObject data = new JsonObject();
        data.addProperty("orderNumber", orderNumber("HF"));
        data.addProperty("limitation", money(a.limitation()));
        return ok("充值成功", data);
    }

    private JsonObject queryPowerFee(Agent a, String billKey) {
        if (billKey == null || billKey.trim().isEmpty()) {
            return fail("请输入缴费单号");
        }
        JsonArray list = new JsonArray();
        Bill b = bills.get(billKey.trim());
        if (b != null) {
            JsonObject fee = gson.toJsonTree(b).getAsJsonObject();
            fee.addProperty("payAmount", money(b.payAmount));
            fee.addProperty("delayFine", money(b.delayFine));
            fee.addProperty("limitation", money(a.limitation()).toPlainString());
            list.add(fee);
        }
        return ok(b == null ? "未查到账单" : "查询成功", list);
    }

    private JsonObject payPowerFee(Agent a, JsonObject q) {
        Bill b = bills.get(String.valueOf(str(q, "billKey")));
        if (b == null) {
            return fail("缴费单号不存在");
        }
        if (!b.contractNo.equals(str(q, "contractNo"))) {
            return fail("账单信息已变更，请重新查询");
        }
        BigDecimal value = new BigDecimal(str(q, "payAmount"));
        String error = checkPay(a, str(q, "payPwd"), value);
        if (error != null) {
            return fail(error);
        }
        a.powerFeeDue = a.powerFeeDue.add(value);
        b.payAmount = b.payAmount.subtract(value);
        if (b.payAmount.signum() <= 0) {
            b.delayFine = BigDecimal.ZERO;
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderNumber", orderNumber("DF"));
        data.addProperty("payAmount", money(value));
        data.addProperty("limitation", money(a.limitation()));
        return ok("缴费成功，本次缴费" + money(value) + "元", data);
    }

    private JsonObject mustPay(Agent a) {
        JsonObject m = new JsonObject();
        m.addProperty("phoneFeeAmount", money(a.phoneFeeDue));
        m.addProperty("powerFeeAmount", money(a.powerFeeDue));
        m.addProperty("haiBoSumAmount", money(a.haiBo.sum));
        m.addProperty("haiBoAmount", money(a.haiBo.current()));
        m.addProperty("haiBoLeftAmount", money(a.haiBo.left()));
        m.addProperty("saleAmount", money(a.sale.current()));
        m.addProperty("saleLeftAmount", money(a.sale.left()));
        m.addProperty("haiBoTip", "卡业务共" + money(a.haiBo.sum) + "元，已回款" + money(a.haiBo.paid) + "元");
        m.addProperty("limitTip", "已用额度" + money(a.limitSum.subtract(a.limitation())) + "元，话费和电费回款后恢复额度");
        return m;
    }

    private JsonObject paymentCollection(Agent a, JsonObject q) {
        boolean fees = q.get("hasPhoneAndPower").getAsBoolean();
        Order o = new Order();
        o.agent = a;
        o.phoneFee = fees ? a.phoneFeeDue : BigDecimal.ZERO;
        o.powerFee = fees ? a.powerFeeDue : BigDecimal.ZERO;
        o.haiBo = q.get("hasHaiBo").getAsBoolean() ? a.haiBo.current() : BigDecimal.ZERO;
        o.sale = q.get("hasSale").getAsBoolean() ? a.sale.current() : BigDecimal.ZERO;
        BigDecimal total = o.phoneFee.add(o.powerFee).add(o.haiBo).add(o.sale);
        if (total.signum() <= 0) {
            return fail("没有需要回款的金额");
        }
        Map<String, String> wx = seed.wxPay;
        JsonObject pay = new JsonObject();
        pay.addProperty("appId", wx.get("appId"));
        pay.addProperty("partnerId", wx.get("partnerId"));
        pay.addProperty("prepayId", "wx" + hex(14));
        pay.addProperty("package", "Sign=WXPay");
        pay.addProperty("nonceStr", hex(16));
        pay.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.addProperty("orderNumber", orderNumber("HK"));
        pay.addProperty("sign", md5("appid=" + wx.get("appId") + "&noncestr=" + str(pay, "nonceStr")
                + "&package=Sign=WXPay&partnerid=" + wx.get("partnerId") + "&prepayid=" + str(pay, "prepayId")
                + "&timestamp=" + str(pay, "timeStamp") + "&key=" + wx.get("key")));
        orders.put(str(pay, "orderNumber"), o);
        return ok("下单成功，回款" + money(total) + "元", pay);
    }

    /** Multipart systemId and file parts: each non-empty file is kept and gets an AccessUrl on this server. */
    private JsonElement upload(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!m.find()) {
            return answer("1", "请使用multipart/form-data上传", null);
        }
        String boundary = "--" + m.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String systemId = null;
        JsonArray reply = new JsonArray();
        Map<String, Object[]> stored = new HashMap<>();
        for (int i = s.indexOf(boundary); i >= 0 && !s.startsWith("--", i + boundary.length()); ) {
            int head = i + boundary.length() + 2;
            int start = s.indexOf("\r\n\r\n", head) + 4;
            int end = s.indexOf("\r\n" + boundary, start);
            if (start < 4 || end < 0) {
                break;
            }
            String headers = new String(s.substring(head, start).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = field(headers, "name=\"([^\"]*)\"");
            String fileName = field(headers, "filename=\"([^\"]*)\"");
            byte[] data = Arrays.copyOfRange(body, start, end);
            if (fileName == null && "systemId".equals(name)) {
                systemId = new String(data, StandardCharsets.UTF_8);
            } else if (fileName != null) {
                JsonObject item = new JsonObject();
                if (data.length == 0) {
                    item.addProperty("State", 0);
                    item.addProperty("Message", "文件为空");
                } else {
                    String type = field(headers, "(?i)content-type:\\s*(\\S+)");
                    // the app names its parts "test" + extension
                    String guessed = URLConnection.guessContentTypeFromName(fileName.replaceFirst("^test", "."));
                    String path = "/file/" + hex(8) + "/" + fileName.replaceAll("[^\\w.-]", "_");
                    stored.put(path, new Object[]{guessed != null ? guessed : type != null ? type : "application/octet-stream", data});
                    JsonObject d = new JsonObject();
                    d.addProperty("AccessUrl", baseUrl() + path);
                    item.addProperty("State", 1);
                    item.add("Data", d);
                }
                reply.add(item);
            }
            i = end + 2;
        }
        if (systemId == null || systemId.isEmpty()) {
            return answer("1", "缺少systemId", null);
        }
        synchronized (this) {
            files.putAll(stored);
        }
        return reply;
    }

    private static String field(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String str(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private String orderNumber(String kind) {
        return kind + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + String.format("%04d", ++serial);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject answer(String code, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.add("data", data);
        return r;
    }

    private static JsonObject ok(String msg, JsonElement data) {
        return answer("0", msg, data);
    }

    private static JsonObject fail(String msg) {
        return answer("1", msg, null);
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
