/*
 * Answers the app's HTTPS calls from memory: handle serves a GET from the files map and parses a
 * POST body, either form-encoded or multipart, into params before handing it to alipayNotify,
 * walkingRoute or call. call looks up the X-APP-TOKEN header in tokens and refuses any endpoint
 * outside PUBLIC when no known user is found. It then lets route dispatch on the last path segment
 * and turns a thrown Fail into its errorCode, while any other exception becomes HTTP 500 in
 * handle. After start, users, bikes, orders, payments, coupons, flows and files are read and
 * changed only under the instance lock, which the test hooks also take. A rent order moves from
 * status 0 (riding, set by createRentOrder) to 1 (awaiting payment, set by endRide), then to 3
 * (paid, by payRentOrder or a later alipayNotify), to 4 on a refund application and to 5 on
 * reviewRefund.
 */
package com.quariria.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend servers, which cannot be had. One HTTPS server on
 * 127.0.0.1:443 (the app's host names point here through a hosts file) answers the app's 46 POST
 * endpoints, routed on the last path segment, with the envelope {"errorCode","errorMsg","data"}.
 * State is kept in memory; schools, return areas, bikes and the other catalogue data come from
 * seed.json beside this class. It also plays the SMS gateway (each code is printed on the console),
 * serves uploaded files, advert images and the app package by GET, and takes Alipay's payment
 * notification at alipayNotify: nothing paid through Alipay is credited before it arrives. It also
 * stands in for AMap's route web service (restapi.amap.com, which the AMap search SDK calls):
 * v3/direction/walking answers a computed walk.
 */
public class BackendServer {

    public static final String NOTIFY_URL = "https://api.example/ebike-trip/alipayNotify";
    private static final String FILE_HOST = "https://app.rental-service.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long SMS_VALID = 10 * 60 * 1000;
    private static final List<String> PUBLIC = Arrays.asList("sendSmsCode", "login", "register",
            "registApp", "getAppNewAdvert", "getAppNewVer");
    // The keys getUserInfo answers; a user object also keeps a few others (idNo, remarks, ...)
    private static final String[] USER_KEYS = {"id", "userName", "schoolId", "creditScore",
            "creditStatus", "authStatus", "depositFreeStatus", "unfinishedOrderNum", "realName",
            "alipayLogonId", "alipayMiniUserId", "headIco", "depositAccount", "balanceAccount",
            "freeAccount"};

    private final HttpsServer server;
    private final JSONObject seed;
    private final SecureRandom random = new SecureRandom();
    private long clockOffset;
    private int sequence;

    private final Map<String, String[]> smsCodes = new HashMap<>();        // phone/purpose -> {code, expiry}
    private final Map<String, String> tokens = new HashMap<>();            // loginToken -> user id
    private final Map<String, JSONObject> passTokens = new HashMap<>();    // passToken -> {userId, expiry, newPhone}
    private final Map<String, JSONObject> users = new LinkedHashMap<>();   // user id -> user
    private final Map<String, JSONObject> bikes = new LinkedHashMap<>();   // carNum -> bike
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();  // orderNum -> rent order, oldest first
    private final Map<String, JSONObject> payments = new HashMap<>();      // out_trade_no -> Alipay order
    private final List<JSONObject> coupons = new ArrayList<>();            // the users' coupons
    private final List<JSONObject> flows = new ArrayList<>();              // account flows, oldest first
    private final List<JSONObject> devices = new ArrayList<>();            // registApp records
    private final Map<String, byte[]> files = new HashMap<>();             // GET path -> content
    private final Map<String, String> fileTypes = new HashMap<>();

    /** A business error: answered with HTTP 200 and this code. */
    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(String tlsDir) throws Exception {
        seed = new JSONObject(new String(read(BackendServer.class.getResourceAsStream("seed.json")),
                StandardCharsets.UTF_8));
        JSONArray seedBikes = seed.getJSONArray("bikes");
        for (int k = 0; k < seedBikes.length(); k++) {
            JSONObject bike = new JSONObject(seedBikes.getJSONObject(k).toString());
            bike.put("status", 0).put("lockStatus", 1).put("offlineFlag", 0);
            bikes.put(bike.getString("carNum"), bike);
        }
        JSONArray templates = seed.getJSONArray("activityCoupons");
        for (int k = 0; k < templates.length(); k++) {
            JSONObject template = templates.getJSONObject(k);
            template.put("endTime", now() + template.getLong("endDays") * 24 * 3600 * 1000);
        }
        JSONArray adverts = seed.getJSONArray("adverts");
        for (int k = 0; k < adverts.length(); k++) {
            String path = URI.create(adverts.getJSONObject(k).getString("filePath")).getPath();
            files.put(path, png(new Color(0x3f51b5 + k * 0x202000)));
            fileTypes.put(path, "image/png");
        }
        String apk = URI.create(seed.getJSONObject("appVersion").getString("fileUrl")).getPath();
        files.put(apk, ("app package " + seed.getJSONObject("appVersion").getString("appVer"))
                .getBytes(StandardCharsets.UTF_8));
        fileTypes.put(apk, "application/vnd.android.package-archive");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(tlsDir, "server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.createContext("/v3/direction/walking", this::handle);
        // the AMap SDKs' other calls there (their key check) find nothing, as offline
        server.createContext("/v3/", exchange -> send(exchange, 404, "text/plain", new byte[0]));
    }

    /** Starts a server whose certificate is tlsDir/server.p12 (made by tools/test-tls.sh). */
    public static BackendServer start(String tlsDir) throws Exception {
        BackendServer backend = new BackendServer(tlsDir);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- hooks for tests: the clock, the SMS gateway's codes and the state held ----

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized void advanceMinutes(int minutes) {
        clockOffset += minutes * 60000L;
    }

    /** The last code sent to phone for purpose (P_SMS_001, P_SMS_002, VERIFY_USER, EDIT_USER_NAME), or null. */
    public synchronized String smsCode(String phone, String purpose) {
        String[] kept = smsCodes.get(phone + "/" + purpose);
        return kept == null ? null : kept[0];
    }

    /** What getUserInfo answers for the user with this phone, or null. */
    public synchronized JSONObject userInfo(String phone) throws JSONException {
        JSONObject user = userByPhone(phone);
        return user == null ? null : userJson(user);
    }

    /** The devices registered (registApp) for this phone, oldest first. */
    public synchronized List<JSONObject> devices(String phone) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject device : devices) {
            if (device.optString("userName").equals(phone)) {
                list.add(device);
            }
        }
        return list;
    }

    /** The version getAppNewVer reports; the seed's equals the app's, a higher one offers the update. */
    public synchronized void setAppVer(String appVer) throws JSONException {
        seed.getJSONObject("appVersion").put("appVer", appVer);
    }

    public synchronized JSONObject rentOrder(String orderNum) throws JSONException {
        JSONObject order = orders.get(orderNum);
        return order == null ? null : new JSONObject(order.toString());
    }

    public synchronized JSONObject bike(String carNum) throws JSONException {
        JSONObject bike = bikes.get(carNum);
        return bike == null ? null : new JSONObject(bike.toString());
    }

    /** The back office's decision on a real-name review (authStatus 3 -> 1, or 2 with remark). */
    public synchronized void reviewRealAuth(String phone, boolean pass, String remark) throws JSONException {
        userByPhone(phone).put("authStatus", pass ? 1 : 2).put("authRemark", pass ? "" : remark);
    }

    /**
     * The back office's decision on a refund application (status 4 -> 5): refundAmount 0 with a
     * remark refuses it; an amount is refunded, to the balance when the ride was paid from it.
     */
    public synchronized void reviewRefund(String orderNum, double refundAmount, String remark) throws JSONException {
        JSONObject order = orders.get(orderNum);
        order.put("status", 5).put("refundAmount", refundAmount).put("refundRemark", remark).put("updateTime", now());
        if (refundAmount > 0 && order.getInt("payType") == 0) {
            JSONObject user = users.get(order.getString("userId"));
            user.put("balanceAccount", money(user.getDouble("balanceAccount") + refundAmount));
            flow(user, 2, "骑行退款", 1, refundAmount, 0, orderNum, number("T"));
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] content;
                String type;
                synchronized (this) {
                    content = files.get(path);
                    type = fileTypes.get(path);
                }
                if (content == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, type, content);
                }
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = read(exchange.getRequestBody());
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
                parseMultipart(body, boundary, params, parts);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if ("alipayNotify".equals(name)) {
                send(exchange, 200, "text/plain", alipayNotify(params).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Only a POST reaches walkingRoute, and its parameters are read from the body alone. A
            // GET on this path, which is how AMap's web service takes its query parameters, gets
            // 404 from the file lookup above.
            if ("walking".equals(name)) {
                send(exchange, 200, "application/json;charset=UTF-8", walkingRoute(params).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String reply = call(name, params, parts, exchange.getRequestHeaders().getFirst("X-APP-TOKEN"));
            send(exchange, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void parseForm(String body, Map<String, String> params) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** String parts go to params; a file part's bytes go to parts and its file name to params. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> parts) {
        byte[] delimiter = ("\r\n--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary"; a leading CRLF makes every delimiter look the same
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headerStart);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
            if (fileName == null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                params.put(name, fileName);
                parts.put(name, content);
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = from; k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[k + j] != pattern[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
    }

    private synchronized String call(String name, Map<String, String> p, Map<String, byte[]> parts,
                                     String token) throws JSONException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject user = token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
            if (user == null && !PUBLIC.contains(name)) {
                throw new Fail("token_invalid", "登录已过期，请重新登录");
            }
            Object data = route(name, p, parts, user);
            reply.put("errorCode", "success").put("errorMsg", "操作成功");
            if (data != null) {
                reply.put("data", data);
            }
        } catch (Fail fail) {
            reply.put("errorCode", fail.code).put("errorMsg", fail.getMessage());
        }
        return reply.toString();
    }

    /** The data of each endpoint: a JSONObject, JSONArray or String, or null to leave it out. */
    private Object route(String name, Map<String, String> p, Map<String, byte[]> parts, JSONObject user)
            throws JSONException {
        switch (name) {
            case "sendSmsCode":
                return sendSmsCode(p);
            case "login":
                return login(p, "P_SMS_001");
            case "register":
                return login(p, "P_SMS_002");
            case "registApp":
                devices.add(new JSONObject(p).put("time", now()));
                return new JSONObject();
            case "logout":
                tokens.values().remove(user.getString("id"));
                return new JSONObject();
            case "getUserInfo":
                return userJson(user);
            case "getUserRealInfo":
                return new JSONObject().put("authStatus", user.getInt("authStatus"))
                        .put("realName", user.getString("realName")).put("remark", user.getString("authRemark"));
            case "updateUserInfo":
                return updateUserInfo(p, user);
            case "sendSmsCodeByUser":
                sendCode(user.getString("userName"), "VERIFY_USER");
                return new JSONObject();
            case "verifySmsCodeByUser":
                return verifySmsCodeByUser(p, user);
            case "sendSmsByEditUserName":
                return sendSmsByEditUserName(p, user);
            case "editUserName":
                return editUserName(p, user);
            case "uploadFile":
                return uploadFile(p, parts);
            case "authUserReal":
                return authUser(p, user, 1);
            case "applyUserRealAuth":
                return authUser(p, user, 3);
            case "getSupportSchoolList":
                return supportSchools(p);
            case "getSchoolRegionList":
                return regions(intParam(p, "schoolId", 0));
            case "getCarListByCoord":
                return carsByCoord(p);
            case "getCarInfo":
                return carInfo(bikeParam(p));
            case "voiceFindCar":
                System.out.println("[GPS] " + bikeParam(p).getString("carNum") + " find by voice");
                return new JSONObject();
            case "createRentOrder":
                return createRentOrder(p, user);
            case "queryRentOrder":
                return ownOrder(user, str(p, "orderNum"));
            case "operCarByGPS":
                return operCarByGPS(p, user);
            case "uploadCarLogByBtOper":
                return uploadCarLog(p);
            case "submitRentOrder":
                return submitRentOrder(p, user);
            case "forcedSubmitRentOrder":
                return forcedSubmitRentOrder(p, user);
            case "payRentOrder":
                return payRentOrder(p, user);
            case "getRentOrderList":
                return page(newestFirst(orders.values(), user, -1), p);
            case "getRefundCauseList":
                return seed.getJSONArray("refundCauses");
            case "applyRefundRentOrder":
                return applyRefund(p, user);
            case "getDepositNow":
                return new JSONObject().put("amount", seed.getDouble("depositAmount"));
            case "createDepositOrder":
                return createDepositOrder(p, user);
            case "refundDeposit":
                return refundDeposit(user);
            case "getDepositFreeInfo":
                return new JSONObject().put("depositFreeStatus", user.getInt("depositFreeStatus"))
                        .put("remark", user.getString("depositFreeRemark"));
            case "applyDepositFree":
                return applyDepositFree(p, user);
            case "getRechargeCardList":
                return seed.getJSONArray("rechargeCards");
            case "createRechargeOrder":
                return createRechargeOrder(p, user);
            case "getAccountFlowList":
                return page(newestFirst(flows, user, intParam(p, "flowType", 0)), p);
            case "boundAlipay":
                return alipayOrder(user, "bind", 0.01, new JSONObject());
            case "getUserCouponList":
                return page(newestFirst(usableCoupons(user, Double.MAX_VALUE, -1, -1), user, -1), p);
            case "getCouponListByOrder":
                return page(newestFirst(usableCoupons(user, num(p, "orderAmount"),
                        intParam(p, "schoolId", 0), intParam(p, "carType", 0)), user, -1), p);
            case "getActivityCouponList":
                return activityCoupons(p, user);
            case "receiveActivityCoupon":
                return receiveActivityCoupon(p, user);
            case "getAppNewAdvert":
                return advert(intParam(p, "type", 0));
            case "getAppNewVer":
                return seed.getJSONObject("appVersion");
            case "getServiceCall":
                return seed.getString("servicePhone");
            default:
                throw new Fail("not_found", "接口不存在：" + name);
        }
    }

    // ---- helpers ----

    private static Fail fail(String message) {
        return new Fail("fail", message);
    }

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static double num(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static int intParam(Map<String, String> p, String key, int otherwise) {
        double value = num(p, key);
        return Double.isNaN(value) ? otherwise : (int) value;
    }

    private static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /** A unique order or trade number: prefix, clock time and a sequence. */
    private String number(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(now()))
                + String.format(Locale.US, "%04d", ++sequence);
    }

    private static boolean isPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (user.optString("userName").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : USER_KEYS) {
            json.put(key, user.get(key));
        }
        return json;
    }

    private JSONObject school(int id) throws JSONException {
        JSONArray schools = seed.getJSONArray("schools");
        for (int k = 0; k < schools.length(); k++) {
            if (schools.getJSONObject(k).getInt("id") == id) {
                return schools.getJSONObject(k);
            }
        }
        return null;
    }

    /** Rows of this user (of this flowType unless -1), newest first. */
    private List<JSONObject> newestFirst(Iterable<JSONObject> rows, JSONObject user, int flowType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : rows) {
            if (row.optString("userId").equals(user.optString("id"))
                    && (flowType == -1 || row.optInt("flowType") == flowType)) {
                list.add(0, row);
            }
        }
        return list;
    }

    private JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
        int pageNum = Math.max(1, intParam(p, "pageNum", 1));
        int perPage = Math.max(1, intParam(p, "numPerPage", 10));
        JSONArray page = new JSONArray();
        for (int k = (pageNum - 1) * perPage; k < Math.min(rows.size(), pageNum * perPage); k++) {
            page.put(rows.get(k));
        }
        return new JSONObject().put("total", rows.size()).put("rows", page);
    }

    private void flow(JSONObject user, int flowType, String flowName, int direction, double amount,
                      int payType, String remark, String tradeNum) throws JSONException {
        flows.add(new JSONObject().put("userId", user.getString("id")).put("flowType", flowType)
                .put("tradeNum", tradeNum).put("flowName", flowName).put("createTime", now())
                .put("flowDirection", direction).put("referAmount", money(amount))
                .put("payType", payType).put("remark", remark));
    }

    // ---- SMS codes, login and the user ----

    private void sendCode(String phone, String purpose) {
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        smsCodes.put(phone + "/" + purpose, new String[]{code, String.valueOf(now() + SMS_VALID)});
        System.out.println("[SMS] " + phone + " " + purpose + ": " + code);
    }

    /** Checks and uses up the code last sent to phone for purpose. */
    private void checkCode(String phone, String purpose, String code) {
        String[] kept = smsCodes.get(phone + "/" + purpose);
        if (kept == null || !kept[0].equals(code) || now() > Long.parseLong(kept[1])) {
            throw fail("验证码错误或已过期");
        }
        smsCodes.remove(phone + "/" + purpose);
    }

    private JSONObject sendSmsCode(Map<String, String> p) {
        String smsType = str(p, "smsType");
        if (!isPhone(str(p, "phone"))) {
            throw fail("手机号码格式不正确");
        }
        if (!smsType.equals("P_SMS_001") && !smsType.equals("P_SMS_002")) {
            throw fail("短信类型不正确");
        }
        sendCode(str(p, "phone"), smsType);
        return new JSONObject();
    }

    /** Login and register alike: checks the code, creates the user if new, issues a new token. */
    private JSONObject login(Map<String, String> p, String purpose) throws JSONException {
        String phone = str(p, "userName");
        checkCode(phone, purpose, str(p, "smsCode"));
        JSONObject user = userByPhone(phone);
        if (user == null) {
            String id = String.valueOf(10001 + users.size());
            user = new JSONObject().put("id", id).put("userName", phone).put("schoolId", 0)
                    .put("creditScore", seed.getInt("creditScore")).put("creditStatus", 1)
                    .put("authStatus", 0).put("authRemark", "").put("depositFreeStatus", 0)
                    .put("depositFreeRemark", "").put("unfinishedOrderNum", "").put("realName", "")
                    .put("alipayLogonId", "").put("alipayMiniUserId", "").put("headIco", "")
                    .put("depositAccount", 0.0).put("balanceAccount", 0.0).put("freeAccount", 0.0);
            users.put(id, user);
        }
        user.put("pushCid", str(p, "pushCid"));
        // One session per user: an older token of the user stops working
        tokens.values().removeIf(user.getString("id")::equals);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("id"));
        return new JSONObject().put("loginToken", token).put("id", user.getString("id")).put("userName", phone);
    }

    private JSONObject updateUserInfo(Map<String, String> p, JSONObject user) throws JSONException {
        if (!"headIco".equals(str(p, "editType")) || str(p, "editValue").isEmpty()) {
            throw fail("修改内容不正确");
        }
        user.put("headIco", str(p, "editValue"));
        return new JSONObject();
    }

    private JSONObject verifySmsCodeByUser(Map<String, String> p, JSONObject user) throws JSONException {
        checkCode(user.getString("userName"), "VERIFY_USER", str(p, "smsCode"));
        String passToken = UUID.randomUUID().toString().replace("-", "");
        passTokens.put(passToken, new JSONObject().put("userId", user.getString("id"))
                .put("expiry", now() + SMS_VALID).put("newPhone", ""));
        return new JSONObject().put("passToken", passToken);
    }

    private JSONObject sendSmsByEditUserName(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject pass = passTokens.get(str(p, "passToken"));
        String newPhone = str(p, "newPhone");
        if (pass == null || !pass.getString("userId").equals(user.getString("id")) || now() > pass.getLong("expiry")) {
            throw fail("原手机号验证已失效，请重新验证");
        }
        if (!isPhone(newPhone)) {
            throw fail("手机号码格式不正确");
        }
        if (userByPhone(newPhone) != null) {
            throw fail("该手机号已被使用");
        }
        pass.put("newPhone", newPhone);
        sendCode(newPhone, "EDIT_USER_NAME");
        return new JSONObject();
    }

    private JSONObject editUserName(Map<String, String> p, JSONObject user) throws JSONException {
        String newPhone = str(p, "newPhone");
        for (Iterator<JSONObject> it = passTokens.values().iterator(); it.hasNext(); ) {
            JSONObject pass = it.next();
            if (pass.getString("userId").equals(user.getString("id")) && pass.getString("newPhone").equals(newPhone)
                    && now() <= pass.getLong("expiry")) {
                checkCode(newPhone, "EDIT_USER_NAME", str(p, "smsCode"));
                if (userByPhone(newPhone) != null) {
                    throw fail("该手机号已被使用");
                }
                user.put("userName", newPhone);
                it.remove();
                return new JSONObject();
            }
        }
        throw fail("请先验证原手机号并获取新手机号的验证码");
    }

    private JSONObject uploadFile(Map<String, String> p, Map<String, byte[]> parts) throws JSONException {
        byte[] content = parts.get("uploadFile");
        String type = str(p, "uploadType");
        if (content == null || content.length == 0 || type.isEmpty()) {
            throw fail("上传文件为空");
        }
        String name = str(p, "uploadFile");
        String path = "/upload/" + type.toLowerCase(Locale.US) + "/" + UUID.randomUUID().toString().replace("-", "")
                + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(path, content);
        fileTypes.put(path, path.endsWith(".png") ? "image/png" : "image/jpeg");
        return new JSONObject().put("filePath", FILE_HOST + path);
    }

    /** authUserReal verifies at once (authStatus 1); applyUserRealAuth goes to review (3). */
    private JSONObject authUser(Map<String, String> p, JSONObject user, int status) throws JSONException {
        if (user.getInt("authStatus") == 1) {
            throw fail("您已完成实名认证");
        }
        if (str(p, "realName").isEmpty() || !str(p, "idNo").matches("\\d{17}[\\dXx]")) {
            throw fail("请填写正确的姓名和身份证号");
        }
        if (school(intParam(p, "schoolId", 0)) == null) {
            throw fail("请选择学校");
        }
        if (status == 3 && str(p, "proofPicPath").isEmpty()) {
            throw fail("请上传证件照片");
        }
        user.put("authStatus", status).put("authRemark", "").put("realName", str(p, "realName"))
                .put("idNo", str(p, "idNo")).put("schoolId", intParam(p, "schoolId", 0))
                .put("referrerUserName", str(p, "referrerUserName")).put("authProof", str(p, "proofPicPath"));
        return new JSONObject();
    }

    // ---- schools and bikes ----

    /** Schools whose city matches cityName (all of them when none does); with depositFreeFlag=1 only deposit-free ones. */
    private JSONArray supportSchools(Map<String, String> p) throws JSONException {
        JSONArray schools = seed.getJSONArray("schools");
        String city = str(p, "cityName");
        boolean anyInCity = false;
        for (int k = 0; k < schools.length(); k++) {
            anyInCity |= !city.isEmpty() && city.contains(schools.getJSONObject(k).getString("city"));
        }
        JSONArray list = new JSONArray();
        for (int k = 0; k < schools.length(); k++) {
            JSONObject school = schools.getJSONObject(k);
            if ((!anyInCity || city.contains(school.getString("city")))
                    && (!"1".equals(str(p, "depositFreeFlag")) || school.getInt("depositFree") == 1)) {
                list.put(school);
            }
        }
        return list;
    }

    private JSONArray regions(int schoolId) throws JSONException {
        JSONArray regions = seed.getJSONArray("regions");
        JSONArray list = new JSONArray();
        for (int k = 0; k < regions.length(); k++) {
            if (regions.getJSONObject(k).getInt("schoolId") == schoolId) {
                list.put(regions.getJSONObject(k));
            }
        }
        return list;
    }

    /** Whether (lng, lat) lies inside one of the school's return areas (ray casting). */
    private boolean inReturnArea(int schoolId, double lng, double lat) throws JSONException {
        JSONArray regions = regions(schoolId);
        for (int k = 0; k < regions.length(); k++) {
            JSONArray points = regions.getJSONObject(k).getJSONArray("points");
            boolean inside = false;
            for (int i = 0, j = points.length() - 1; i < points.length(); j = i++) {
                double xi = points.getJSONObject(i).getDouble("longitude");
                double yi = points.getJSONObject(i).getDouble("latitude");
                double xj = points.getJSONObject(j).getDouble("longitude");
                double yj = points.getJSONObject(j).getDouble("latitude");
                if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    private JSONObject bikeParam(Map<String, String> p) {
        JSONObject bike = bikes.get(str(p, "carNum"));
        if (bike == null) {
            throw fail("车辆不存在");
        }
        return bike;
    }

    /** The bike as the app reads it, with its GPS report and the server time current. */
    private JSONObject carInfo(JSONObject bike) throws JSONException {
        return bike.put("gpsUpdateTime", now()).put("nowTime", now());
    }

    /** Free bikes within radius km of (lng, lat). */
    private JSONArray carsByCoord(Map<String, String> p) throws JSONException {
        double lng = num(p, "lng");
        double lat = num(p, "lat");
        double radius = Double.isNaN(num(p, "radius")) ? 1 : num(p, "radius");
        JSONArray list = new JSONArray();
        for (JSONObject bike : bikes.values()) {
            if (bike.getInt("status") == 0 && metres(lng, lat, bike.getDouble("longitude"), bike.getDouble("latitude")) <= radius * 1000) {
                list.put(carInfo(bike));
            }
        }
        return list;
    }

    /** The great-circle distance in metres between two points. */
    private static double metres(double lng1, double lat1, double lng2, double lat2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /**
     * AMap's walking route (origin and destination "lng,lat", answered in its web service's format):
     * one path, the straight way between the two points at a walking pace of 1.2 m/s.
     */
    private static String walkingRoute(Map<String, String> p) throws JSONException {
        // AMap's web service checks a key parameter and answers status "0" with an error infocode
        // for bad input. Here the key and every other field but origin and destination are
        // ignored. A missing or malformed point throws instead, so handle answers HTTP 500.
        String[] from = str(p, "origin").split(",");
        String[] to = str(p, "destination").split(",");
        long distance = Math.round(metres(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                Double.parseDouble(to[0]), Double.parseDouble(to[1])));
        String metres = String.valueOf(distance);
        String seconds = String.valueOf(Math.round(distance / 1.2));
        JSONObject step = new JSONObject().put("instruction", "步行" + metres + "米到达目的地").put("road", "")
                .put("distance", metres).put("duration", seconds)
                .put("polyline", str(p, "origin") + ";" + str(p, "destination")).put("assistant_action", "到达目的地");
        JSONObject path = new JSONObject().put("distance", metres).put("duration", seconds)
                .put("steps", new JSONArray().put(step));
        return new JSONObject().put("status", "1").put("info", "OK").put("infocode", "10000").put("count", "1")
                .put("route", new JSONObject().put("origin", str(p, "origin")).put("destination", str(p, "destination"))
                        .put("paths", new JSONArray().put(path))).toString();
    }

    // ---- rent orders ----

    private JSONObject ownOrder(JSONObject user, String orderNum) {
        JSONObject order = orders.get(orderNum);
        if (order == null || !order.optString("userId").equals(user.optString("id"))) {
            throw fail("订单不存在");
        }
        return order;
    }

    private JSONObject createRentOrder(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject bike = bikeParam(p);
        if (user.getInt("authStatus") != 1) {
            throw fail("请先完成实名认证");
        }
        if (user.getDouble("depositAccount") <= 0 && user.getInt("depositFreeStatus") != 1) {
            throw fail("请先缴纳保证金");
        }
        if (!user.getString("unfinishedOrderNum").isEmpty()) {
            throw fail("您有未完成的订单");
        }
        if (bike.getInt("status") != 0) {
            throw fail("该车辆正在使用中");
        }
        long now = now();
        JSONObject order = new JSONObject().put("orderNum", number("R")).put("userId", user.getString("id"))
                .put("carNum", bike.getString("carNum")).put("schoolId", bike.getInt("schoolId"))
                .put("carType", bike.getInt("carType")).put("unitPrice", bike.getInt("unitPrice"))
                .put("unitMinute", bike.getInt("unitMinute")).put("dayPrice", bike.getDouble("dayPrice"))
                .put("status", 0).put("createTime", now).put("updateTime", now)
                .put("rentStartTime", format(now)).put("rentEndTime", "").put("rentUseDuration", "")
                .put("orderAmount", 0.0).put("couponPayAmount", 0.0).put("payAmount", 0.0).put("payType", 0)
                .put("userCouponId", "").put("refundAmount", 0.0).put("refundRemark", "");
        orders.put(order.getString("orderNum"), order);
        bike.put("status", 1);
        user.put("unfinishedOrderNum", order.getString("orderNum"));
        return order;
    }

    /** The user's riding order (status 0), which must be on this bike. */
    private JSONObject ridingOrder(JSONObject user, JSONObject bike) {
        JSONObject order = orders.get(user.optString("unfinishedOrderNum"));
        if (order == null || order.optInt("status") != 0 || !order.optString("carNum").equals(bike.optString("carNum"))) {
            throw fail("您没有在使用该车辆");
        }
        return order;
    }

    private JSONObject operCarByGPS(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject bike = bikeParam(p);
        ridingOrder(user, bike);
        int operType = intParam(p, "operType", -1);
        if (operType != 0 && operType != 1) {
            throw fail("操作类型不正确");
        }
        bike.put("lockStatus", operType);
        System.out.println("[GPS] " + bike.getString("carNum") + (operType == 0 ? " unlock" : " lock"));
        return new JSONObject();
    }

    /** The lock state a Bluetooth operation left. */
    private JSONObject uploadCarLog(Map<String, String> p) throws JSONException {
        JSONObject bike = bikeParam(p);
        int operType = intParam(p, "operType", -1);
        if (operType != 0 && operType != 1) {
            throw fail("操作类型不正确");
        }
        bike.put("lockStatus", operType);
        return new JSONObject();
    }

    /**
     * Ends the ride (status 1) at the clock's time: fare = ceil(minutes / unitMinute) * unitPrice
     * over whole minutes ridden, at most dayPrice per started 24 h. The bike is freed and locked at
     * (lng, lat) when given.
     */
    private void endRide(JSONObject order, double lng, double lat) throws JSONException {
        long end = now();
        long minutes = (end - order.getLong("createTime")) / 60000;
        int unitMinute = order.getInt("unitMinute");
        double fare = (minutes + unitMinute - 1) / unitMinute * order.getInt("unitPrice");
        fare = Math.min(fare, Math.max(1, (minutes + 1439) / 1440) * order.getDouble("dayPrice"));
        order.put("status", 1).put("rentEndTime", format(end)).put("updateTime", end)
                .put("rentUseDuration", minutes / 60 + "小时" + minutes % 60 + "分钟").put("orderAmount", money(fare));
        JSONObject bike = bikes.get(order.getString("carNum"));
        bike.put("status", 0).put("lockStatus", 1);
        if (!Double.isNaN(lng) && !Double.isNaN(lat)) {
            bike.put("longitude", lng).put("latitude", lat);
        }
    }

    /**
     * Returns the bike: the car point must lie in a return area of the order's school, or, when
     * userCoordFlag=1 (a fresh phone fix), the user point.
     */
    private JSONObject submitRentOrder(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject order = ownOrder(user, str(p, "orderNum"));
        if (order.getInt("status") != 0) {
            throw fail("订单已结束");
        }
        int schoolId = order.getInt("schoolId");
        boolean carInside = inReturnArea(schoolId, num(p, "carLng"), num(p, "carLat"));
        boolean userInside = "1".equals(str(p, "userCoordFlag"))
                && inReturnArea(schoolId, num(p, "userLng"), num(p, "userLat"));
        if (!carInside && !userInside) {
            throw fail("电单车不在还车区域！");
        }
        endRide(order, num(p, carInside ? "carLng" : "userLng"), num(p, carInside ? "carLat" : "userLat"));
        return new JSONObject();
    }

    /** Ends the ride without the area check. */
    private JSONObject forcedSubmitRentOrder(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject order = ownOrder(user, str(p, "orderNum"));
        if (order.getInt("status") != 0) {
            throw fail("没有进行中的订单");
        }
        order.put("forced", 1).put("troubleDesc", str(p, "troubleDesc")).put("proofPicPath", str(p, "proofPicPath"))
                .put("userLng", str(p, "userLng")).put("userLat", str(p, "userLat"));
        boolean car = !Double.isNaN(num(p, "carLng")) && !Double.isNaN(num(p, "carLat"));
        endRide(order, num(p, car ? "carLng" : "userLng"), num(p, car ? "carLat" : "userLat"));
        return new JSONObject();
    }

    /** Marks the ride paid (status 3), uses the coupon and clears the user's unfinished order. */
    private void settleRide(JSONObject order, JSONObject user, JSONObject coupon, double couponPay, double pay,
                            int payType) throws JSONException {
        order.put("status", 3).put("payType", payType).put("payAmount", money(pay))
                .put("couponPayAmount", money(couponPay)).put("updateTime", now())
                .put("userCouponId", coupon == null ? "" : coupon.getString("id"));
        if (coupon != null) {
            coupon.put("used", true);
        }
        if (user.getString("unfinishedOrderNum").equals(order.getString("orderNum"))) {
            user.put("unfinishedOrderNum", "");
        }
    }

    /** payType 0 pays from balance then gift balance at once; payType 1 answers an Alipay order. */
    private String payRentOrder(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject order = ownOrder(user, str(p, "orderNum"));
        if (order.getInt("status") != 1) {
            throw fail("订单不是待支付状态");
        }
        double amount = order.getDouble("orderAmount");
        JSONObject coupon = null;
        if (!str(p, "userCouponId").isEmpty()) {
            for (JSONObject mine : usableCoupons(user, amount, order.getInt("schoolId"), order.getInt("carType"))) {
                if (mine.getString("id").equals(str(p, "userCouponId"))) {
                    coupon = mine;
                }
            }
            if (coupon == null) {
                throw fail("优惠券不可用");
            }
        }
        double couponPay = coupon == null ? 0 : Math.min(coupon.getDouble("amount"), amount);
        double pay = money(amount - couponPay);
        if ("1".equals(str(p, "payType"))) {
            if (pay <= 0) {
                throw fail("支付金额为0，请使用余额支付");
            }
            return alipayOrder(user, "ride", pay, new JSONObject().put("orderNum", order.getString("orderNum"))
                    .put("userCouponId", coupon == null ? "" : coupon.getString("id")).put("couponPayAmount", couponPay));
        }
        if (!"0".equals(str(p, "payType"))) {
            throw fail("支付方式不正确");
        }
        double balance = user.getDouble("balanceAccount");
        double free = user.getDouble("freeAccount");
        if (pay > money(balance + free)) {
            throw fail("余额不足，请先充值");
        }
        double fromBalance = Math.min(balance, pay);
        user.put("balanceAccount", money(balance - fromBalance)).put("freeAccount", money(free - (pay - fromBalance)));
        flow(user, 2, "骑行支付", 2, pay, 0, order.getString("orderNum"), number("T"));
        settleRide(order, user, coupon, couponPay, pay, 0);
        return "";
    }

    /** The refund application (status 4) for a paid ride within 3 h; data stays out. */
    private Object applyRefund(Map<String, String> p, JSONObject user) throws JSONException {
        JSONObject order = ownOrder(user, str(p, "orderNum"));
        if (order.getInt("status") != 3 || now() - order.getLong("updateTime") > 3 * 3600 * 1000) {
            throw fail("该订单不能申请退款");
        }
        if (str(p, "reason").isEmpty()) {
            throw fail("请选择退款原因");
        }
        order.put("status", 4).put("updateTime", now()).put("refundReason", str(p, "reason"))
                .put("refundProofPicPath", str(p, "proofPicPath"));
        return null;
    }

    // ---- deposit, wallet and Alipay ----

    /** Keeps an Alipay order and answers the order string the app hands to the Alipay SDK. */
    private String alipayOrder(JSONObject user, String kind, double amount, JSONObject payment) throws JSONException {
        String tradeNo = number("T");
        payments.put(tradeNo, payment.put("kind", kind).put("userId", user.getString("id"))
                .put("amount", amount).put("paid", false));
        // Alipay's app payment takes a signed order string carrying app_id, method, biz_content,
        // sign and more. This one is an unsigned query of only four fields.
        return "out_trade_no=" + tradeNo + "&total_amount=" + String.format(Locale.US, "%.2f", amount)
                + "&subject=" + kind + "&notify_url=" + NOTIFY_URL;
    }

    /**
     * Alipay's payment notification (form fields out_trade_no, trade_status; buyer_logon_id for a
     * binding): TRADE_SUCCESS credits the deposit, the top-up or the binding, or marks the ride
     * paid, once. Answers "success", or "fail" for an unknown order.
     */
    private synchronized String alipayNotify(Map<String, String> p) throws JSONException {
        String tradeNo = str(p, "out_trade_no");
        JSONObject payment = payments.get(tradeNo);
        if (payment == null) {
            return "fail";
        }
        if (!"TRADE_SUCCESS".equals(str(p, "trade_status")) || payment.getBoolean("paid")) {
            return "success";
        }
        payment.put("paid", true);
        JSONObject user = users.get(payment.getString("userId"));
        double amount = payment.getDouble("amount");
        switch (payment.getString("kind")) {
            case "deposit":
                user.put("depositAccount", amount);
                flow(user, 1, "保证金充值", 1, amount, 1, "", tradeNo);
                break;
            case "recharge":
                double freeMoney = payment.getDouble("freeMoney");
                user.put("balanceAccount", money(user.getDouble("balanceAccount") + amount))
                        .put("freeAccount", money(user.getDouble("freeAccount") + freeMoney));
                flow(user, 2, "余额充值", 1, amount, 1, freeMoney > 0 ? "赠送" + (int) freeMoney + "元" : "", tradeNo);
                break;
            case "ride":
                JSONObject order = orders.get(payment.getString("orderNum"));
                if (order.getInt("status") == 1) {
                    JSONObject coupon = null;
                    for (JSONObject mine : coupons) {
                        if (mine.getString("id").equals(payment.getString("userCouponId"))) {
                            coupon = mine;
                        }
                    }
                    settleRide(order, user, coupon, payment.getDouble("couponPayAmount"), amount, 1);
                }
                break;
            default:
                user.put("alipayLogonId", str(p, "buyer_logon_id").isEmpty()
                        ? user.getString("userName") : str(p, "buyer_logon_id"));
                break;
        }
        return "success";
    }

    private String createDepositOrder(Map<String, String> p, JSONObject user) throws JSONException {
        if (user.getDouble("depositAccount") > 0) {
            throw fail("您已缴纳保证金");
        }
        if (!"1".equals(str(p, "payType"))) {
            throw fail("支付方式不正确");
        }
        return alipayOrder(user, "deposit", seed.getDouble("depositAmount"), new JSONObject());
    }

    private JSONObject refundDeposit(JSONObject user) throws JSONException {
        double deposit = user.getDouble("depositAccount");
        if (deposit <= 0) {
            throw fail("您未缴纳保证金");
        }
        if (!user.getString("unfinishedOrderNum").isEmpty()) {
            throw fail("您有未完成的订单，暂不能退保证金");
        }
        user.put("depositAccount", 0.0);
        flow(user, 1, "保证金退款", 2, deposit, 1, "", number("T"));
        return new JSONObject();
    }

    private JSONObject applyDepositFree(Map<String, String> p, JSONObject user) throws JSONException {
        if (user.getInt("authStatus") != 1) {
            throw fail("请先完成实名认证");
        }
        int status = user.getInt("depositFreeStatus");
        if (status == 1 || status == 3) {
            throw fail(status == 1 ? "您已免保证金" : "免保证金申请审核中");
        }
        JSONObject school = school(intParam(p, "schoolId", 0));
        if (school == null || school.getInt("depositFree") != 1) {
            throw fail("该学校暂不支持免保证金");
        }
        if (str(p, "major").isEmpty() || !str(p, "entranceTime").matches("\\d{4}-\\d{2}")
                || str(p, "proofPicPath").isEmpty()) {
            throw fail("请填写完整的申请信息");
        }
        user.put("depositFreeStatus", 3).put("depositFreeRemark", "").put("depositFreeApplication",
                new JSONObject().put("schoolId", school.getInt("id")).put("major", str(p, "major"))
                        .put("entranceTime", str(p, "entranceTime")).put("proofPicPath", str(p, "proofPicPath")));
        return new JSONObject();
    }

    private String createRechargeOrder(Map<String, String> p, JSONObject user) throws JSONException {
        JSONArray cards = seed.getJSONArray("rechargeCards");
        for (int k = 0; k < cards.length(); k++) {
            JSONObject card = cards.getJSONObject(k);
            if (card.getString("id").equals(str(p, "cardId"))) {
                if (!"1".equals(str(p, "payType"))) {
                    throw fail("支付方式不正确");
                }
                return alipayOrder(user, "recharge", card.getDouble("money"),
                        new JSONObject().put("freeMoney", card.getDouble("freeMoney")));
            }
        }
        throw fail("充值卡不存在");
    }

    // ---- coupons, adverts ----

    /** The user's unused, unexpired coupons valid for this amount, school and car type (-1: any). */
    private List<JSONObject> usableCoupons(JSONObject user, double amount, int schoolId, int carType)
            throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject coupon : coupons) {
            int couponSchool = coupon.getInt("schoolId");
            int couponCarType = coupon.getInt("carType");
            if (coupon.getString("userId").equals(user.getString("id")) && !coupon.getBoolean("used")
                    && coupon.getLong("expireTime") >= now() && coupon.getDouble("fullAmount") <= amount
                    && (schoolId == -1 || couponSchool == 0 || couponSchool == schoolId)
                    && (carType == -1 || couponCarType == 0 || couponCarType == carType)) {
                list.add(coupon);
            }
        }
        return list;
    }

    private boolean received(JSONObject user, String templateId) {
        for (JSONObject coupon : coupons) {
            if (coupon.optString("userId").equals(user.optString("id")) && coupon.optString("templateId").equals(templateId)) {
                return true;
            }
        }
        return false;
    }

    /** Unexpired activity coupons of the school (all schools for 0), receiveFlag 1 once claimed. */
    private JSONObject activityCoupons(Map<String, String> p, JSONObject user) throws JSONException {
        int schoolId = intParam(p, "schoolId", 0);
        JSONArray templates = seed.getJSONArray("activityCoupons");
        List<JSONObject> rows = new ArrayList<>();
        for (int k = 0; k < templates.length(); k++) {
            JSONObject row = new JSONObject(templates.getJSONObject(k).toString());
            if (row.getLong("endTime") >= now()
                    && (schoolId == 0 || row.getInt("schoolId") == 0 || row.getInt("schoolId") == schoolId)) {
                rows.add(row.put("receiveFlag", received(user, row.getString("id")) ? 1 : 0));
            }
        }
        return page(rows, p);
    }

    private JSONObject receiveActivityCoupon(Map<String, String> p, JSONObject user) throws JSONException {
        JSONArray templates = seed.getJSONArray("activityCoupons");
        for (int k = 0; k < templates.length(); k++) {
            JSONObject template = templates.getJSONObject(k);
            if (template.getString("id").equals(str(p, "couponId")) && template.getLong("endTime") >= now()) {
                if (received(user, template.getString("id"))) {
                    throw fail("您已领取过该优惠券");
                }
                coupons.add(new JSONObject().put("id", String.valueOf(coupons.size() + 1))
                        .put("templateId", template.getString("id")).put("userId", user.getString("id"))
                        .put("title", template.getString("title")).put("amount", template.getDouble("amount"))
                        .put("schoolId", template.getInt("schoolId")).put("schoolName", template.getString("schoolName"))
                        .put("carType", template.getInt("carType")).put("carTypeName", template.getString("carTypeName"))
                        .put("fullAmount", template.getDouble("fullAmount")).put("expireTime", template.getLong("endTime"))
                        .put("used", false));
                return new JSONObject();
            }
        }
        throw fail("优惠券不存在或已过期");
    }

    /** The advert of this type ({} when there is none). */
    private JSONObject advert(int type) throws JSONException {
        JSONArray adverts = seed.getJSONArray("adverts");
        for (int k = 0; k < adverts.length(); k++) {
            JSONObject advert = adverts.getJSONObject(k);
            if (advert.getInt("type") == type) {
                return new JSONObject().put("id", advert.getString("id")).put("title", advert.getString("title"))
                        .put("filePath", advert.getString("filePath"));
            }
        }
        return new JSONObject();
    }

    /** A small PNG for an advert: a band of colour. */
    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 360, 640);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(40, 280, 280, 80);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
