/*
 * Stand-in for the app's HTTP API server (the backend behind com.meltatec.android.networks.ApiService, the
 * upload, upgrade and task endpoints, and the shell's ID-photo upload), which cannot be had. It runs on
 * loopback (JDK com.sun.net.httpserver, Gson for JSON) and keeps its state in memory: accounts, companies,
 * access and refresh tokens, SMS codes (written to stdout, as no SMS can be sent), uploaded files, task logs
 * and points, QR logins, IoT orders and the published app version. Every reply is computed from the request
 * and that state. All hosts of the app are served on the one port; routes match the end of the request path,
 * so a base URL with a path prefix still reaches them.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** A user: signs in with its name or its phone, optionally belongs to a company. */
    public static final class Account {
        public final String id;
        public String name;
        public String password;
        public String areaCode = "86";
        public String phone;
        public String company;
        public boolean firstLogin;

        Account(String id) {
            this.id = id;
        }

        String loginName() {
            return name != null ? name : phone;
        }
    }

    private static final class Token {
        final String value;
        final Account account;
        final String loginType;
        final long expiresAt;

        Token(String value, Account account, String loginType, long expiresAt) {
            this.value = value;
            this.account = account;
            this.loginType = loginType;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Sms {
        final String code;
        final long expiresAt;

        Sms(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private static final class TaskLog {
        final String businessId;
        final String member;
        final String day;
        final int value;
        boolean awarded;

        TaskLog(String businessId, String member, String day, int value) {
            this.businessId = businessId;
            this.member = member;
            this.day = day;
            this.value = value;
        }
    }

    private static final class StoredFile {
        final String contentType;
        final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class QrLogin {
        final long expiresAt;
        String confirmedBy;

        QrLogin(long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    /** Country calling codes: code, Chinese name, English name, longest phone number. */
    private static final String[][] COUNTRIES = {
            {"86", "中国大陆", "Chinese Mainland", "11"},
            {"852", "中国香港", "Hong Kong, China", "8"},
            {"853", "中国澳门", "Macao, China", "8"},
            {"65", "新加坡", "Singapore", "8"},
            {"60", "马来西亚", "Malaysia", "10"},
            {"81", "日本", "Japan", "10"},
            {"44", "英国", "United Kingdom", "10"},
            {"1", "美国", "United States", "10"},
    };
    private static final long SMS_MILLIS = 5 * 60 * 1000L;
    private static final long REFRESH_MILLIS = 30L * 24 * 3600 * 1000;
    private static final long QR_MILLIS = 3 * 60 * 1000L;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> companies = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Sms> smsCodes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final List<TaskLog> taskLogs = new ArrayList<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, QrLogin> qrLogins = new HashMap<>();
    private final Map<String, String> iotOrders = new LinkedHashMap<>();
    private long tokenSeconds = 12 * 3600;
    private String latestVersion;
    private String minVersion;
    private int nextId = 10001;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            ApiServer server = new ApiServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    // ---- set-up for tests and the start command ----

    public synchronized Account addAccount(String name, String password, String phone) {
        return addAccount(null, name, password, phone, false);
    }

    /** company may be null; an unknown company is added in state "ok". */
    public synchronized Account addAccount(String company, String name, String password, String phone, boolean firstLogin) {
        Account a = new Account(String.valueOf(nextId++));
        a.name = name;
        a.password = password;
        a.phone = phone == null || phone.isEmpty() ? null : phone;
        a.company = company;
        a.firstLogin = firstLogin;
        if (company != null && !companies.containsKey(company)) companies.put(company, "ok");
        accounts.add(a);
        return a;
    }

    /** state: "ok", "disabled" or "expired". */
    public synchronized void addCompany(String code, String state) {
        if (!state.equals("ok") && !state.equals("disabled") && !state.equals("expired")) {
            throw new IllegalArgumentException("company state must be ok, disabled or expired: " + state);
        }
        companies.put(code, state);
    }

    /** Publishes the newest app version; below minVersion the update is forced. */
    public synchronized void setLatestVersion(String version, String minVersion) {
        this.latestVersion = version;
        this.minVersion = minVersion == null ? "" : minVersion;
    }

    public synchronized void setTokenSeconds(long seconds) {
        this.tokenSeconds = seconds;
    }

    /** The last SMS code sent to this phone number, or null. */
    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    public synchronized int points(String member) {
        return points.getOrDefault(member, 0);
    }

    /** A new QR web login; the returned text is what the QR code holds. */
    public synchronized String newQrLogin() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        qrLogins.put(uuid, new QrLogin(System.currentTimeMillis() + QR_MILLIS));
        return baseUrl() + "/qrlogin/confirm?uuid=" + uuid + "&loginType=app";
    }

    /** The id of the user who confirmed this QR login, or null. */
    public synchronized String qrLoginUser(String qrText) {
        QrLogin q = qrLogins.get(queryOf(qrText).get("uuid"));
        return q == null ? null : q.confirmedBy;
    }

    public synchronized Account account(String nameOrPhone) {
        return findLocal(nameOrPhone, null);
    }

    // ---- HTTP plumbing ----

    private static final class Req {
        String method;
        String path;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body;
        String contentType = "";
        Token token;
        boolean tokenSent;
    }

    private static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            r.contentType = r.headers.getOrDefault("content-type", "");
            r.params.putAll(queryOf(ex.getRequestURI().getRawQuery()));
            readBody(r);
            readToken(r);
            resp = route(r);
        } catch (RuntimeException e) {
            resp = json(500, model(500, String.valueOf(e), null));
        }
        String shown = resp.contentType.startsWith("application/json") || resp.contentType.startsWith("text/plain")
                ? new String(resp.body, StandardCharsets.UTF_8) : resp.contentType + ", " + resp.body.length + " bytes";
        System.out.println("[api] " + r.method + " " + ex.getRequestURI() + " -> " + resp.status + " "
                + (shown.length() > 400 ? shown.substring(0, 400) + "..." : shown));
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private Resp route(Req r) {
        String p = r.path;
        if (p.startsWith("/files/")) return file(r);
        if (p.contains("/iot/")) return iot(r);
        if (r.method.equals("POST") && p.toLowerCase().endsWith("upload")) return upload(r);
        if (p.endsWith("/oauth/token")) return oauthToken(r);
        if (p.endsWith("/oauth/check_token")) return checkToken(r);
        if (p.endsWith("/valid/standardlogin")) return standardLogin(r);
        if (p.endsWith("/odms/common/countrycode/list")) return countryCodes(r);
        if (p.endsWith("/odms/common/member/activate/verify")) return registerVerify(r);
        if (p.endsWith("/odms/common/member/phonecodeNew")) return registerSms(r);
        if (p.endsWith("/odms/common/member/activate/saveNew")) return registerSave(r);
        if (p.endsWith("/usercenter/authenticate/phonecodeNew")) return resetSms(r);
        if (p.endsWith("/usercenter/authenticate/forgotPasswordNew")
                || p.endsWith("/usercenter/authenticate/forgotPassword")) return resetPassword(r);
        if (p.endsWith("/odms/common/updatephone/phonecodeNew")) return changePhoneSms(r);
        if (p.endsWith("/open/platform/version")) return version(r);
        if (p.endsWith("/qrlogin/create")) return json(200, model(200, "ok", Map.of("qrContent", newQrLogin())));
        if (p.endsWith("/qrlogin/confirm")) return qrConfirm(r);
        if (p.contains("/api/")) {
            if (r.token == null) return unauthorized(r);
            if (p.endsWith("/usercenter/api/authenticate/modifypwdNew")) return modifyPassword(r);
            if (p.endsWith("/odms/api/account/checkpassword")) return checkPassword(r);
            if (p.endsWith("/odms/api/account/updatephoneNew")) return updatePhone(r);
            if (p.endsWith("/taskmanagement/api/systemtasklog/charge")) return completeTask(r);
            if (p.endsWith("/taskmanagement/api/systemtask/receiveAward")) return receiveAward(r);
        }
        return json(404, model(404, "no such endpoint: " + r.method + " " + p, null));
    }

    private void readBody(Req r) {
        String ct = r.contentType.toLowerCase();
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            r.params.putAll(queryOf(new String(r.body, StandardCharsets.UTF_8)));
        } else if (ct.startsWith("application/json") && r.body.length > 0) {
            JsonElement e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    JsonElement v = f.getValue();
                    r.params.put(f.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        }
    }

    /** The caller's token: "Authorization: Bearer x" or an access_token parameter. */
    private void readToken(Req r) {
        String auth = r.headers.getOrDefault("authorization", "");
        String value = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : r.params.get("access_token");
        if (value == null || value.isEmpty()) return;
        r.tokenSent = true;
        Token t = accessTokens.get(value);
        if (t != null && t.expiresAt > System.currentTimeMillis()) r.token = t;
    }

    private Resp unauthorized(Req r) {
        return json(401, error(r.tokenSent ? "invalid_token" : "unauthorized",
                r.tokenSent ? "Invalid access token" : "Full authentication is required to access this resource"));
    }

    // ---- sign-in ----

    /** "local:<user>[:<areaCode>]" or "enterprise:<company>:<user>"; null for any other form. */
    private String[] parseUsername(String username) {
        if (username == null) return null;
        String[] p = username.split(":", -1);
        if (p[0].equals("local") && p.length >= 2) return new String[]{"local", null, p[1], p.length > 2 ? p[2] : null};
        if (p[0].equals("enterprise") && p.length >= 3) return new String[]{"enterprise", p[1], p[2], null};
        return null;
    }

    private Account findLocal(String user, String areaCode) {
        for (Account a : accounts) {
            if (user.equals(a.name)) return a;
            if (user.equals(a.phone) && (areaCode == null || areaCode.equals(a.areaCode))) return a;
        }
        return null;
    }

    private Account find(String[] u) {
        if (u[0].equals("local")) return findLocal(u[2], u[3]);
        for (Account a : accounts) {
            if (u[1].equals(a.company) && (u[2].equals(a.name) || u[2].equals(a.phone))) return a;
        }
        return null;
    }

    private Resp standardLogin(Req r) {
        String[] u = parseUsername(r.params.get("username"));
        Account a = u == null ? null : find(u);
        if (a == null) return json(200, model(1, t(r, "账号不存在", "Account not found"), null));
        if (!a.password.equals(r.params.get("password"))) {
            return json(200, model(2, t(r, "账号或密码错误", "Wrong account or password"), null));
        }
        String state = a.company == null ? "ok" : companies.getOrDefault(a.company, "ok");
        if (state.equals("disabled")) return json(200, model(3, t(r, "软件已停用", "The software is disabled"), null));
        if (state.equals("expired")) return json(200, model(4, t(r, "软件已过期", "The software has expired"), null));
        Map<String, Object> datas = new LinkedHashMap<>();
        datas.put("usercenterUrl", baseUrl() + "/usercenter");
        datas.put("id", a.id);
        datas.put("mobile", a.phone);
        if (a.phone == null) return json(200, model(11, t(r, "请绑定手机号", "Please bind a phone number"), datas));
        if (a.firstLogin) return json(200, model(12, t(r, "首次登录，请设置密码", "First login: set a password"), datas));
        return json(200, model(200, "ok", datas));
    }

    private Resp oauthToken(Req r) {
        String grant = r.params.get("grant_type");
        if ("password".equals(grant)) {
            String[] u = parseUsername(r.params.get("username"));
            if (u != null && u[0].equals("enterprise") && !companies.containsKey(u[1])) {
                return json(400, error("company_not_found", "No such company: " + u[1]));
            }
            Account a = u == null ? null : find(u);
            if (a == null) return json(400, error("user_not_found", "User not found"));
            if (!a.password.equals(r.params.get("password"))) return json(400, error("invalid_grant", "Bad credentials"));
            Resp refused = companyRefusal(a);
            if (refused != null) return refused;
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, new Token(refresh, a, u[0], System.currentTimeMillis() + REFRESH_MILLIS));
            return issue(a, u[0], refresh);
        }
        if ("refresh_token".equals(grant)) {
            Token rt = refreshTokens.get(r.params.get("refresh_token"));
            if (rt == null || rt.expiresAt <= System.currentTimeMillis() || !accounts.contains(rt.account)) {
                return json(400, error("invalid_grant", "Invalid refresh token"));
            }
            Resp refused = companyRefusal(rt.account);
            if (refused != null) return refused;
            return issue(rt.account, rt.loginType, rt.value);
        }
        return json(400, error(grant == null ? "invalid_request" : "unsupported_grant_type", "grant_type: " + grant));
    }

    private Resp companyRefusal(Account a) {
        String state = a.company == null ? "ok" : companies.getOrDefault(a.company, "ok");
        if (state.equals("disabled")) return json(400, error("company_unavailable", "Company " + a.company + " is disabled"));
        if (state.equals("expired")) return json(400, error("company_expired", "Company " + a.company + " has expired"));
        return null;
    }

    private Resp issue(Account a, String loginType, String refresh) {
        String value = UUID.randomUUID().toString();
        accessTokens.put(value, new Token(value, a, loginType, System.currentTimeMillis() + tokenSeconds * 1000));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", value);
        m.put("token_type", "bearer");
        m.put("refresh_token", refresh);
        m.put("expires_in", tokenSeconds);
        m.put("scope", "all");
        m.put("login_name", a.loginName());
        m.put("login_type", loginType);
        m.put("name", a.loginName());
        m.put("user_id", a.id);
        m.put("company_code", loginType.equals("enterprise") ? a.company : null);
        m.put("jti", value);
        return json(200, m);
    }

    private Resp checkToken(Req r) {
        String value = r.params.get("token");
        Token t = value == null ? null : accessTokens.get(value);
        if (t == null) return json(400, error("invalid_token", "Token was not recognised"));
        if (t.expiresAt <= System.currentTimeMillis()) {
            accessTokens.remove(value);
            return json(400, error("invalid_token", "Token has expired"));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("active", true);
        m.put("exp", t.expiresAt / 1000);
        m.put("user_name", t.account.loginName());
        m.put("user_id", t.account.id);
        m.put("login_type", t.loginType);
        return json(200, m);
    }

    // ---- registration, SMS codes, passwords, phone ----

    private Resp countryCodes(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < COUNTRIES.length; i++) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", String.valueOf(i + 1));
            c.put("countryCode", COUNTRIES[i][0]);
            c.put("countryName", t(r, COUNTRIES[i][1], COUNTRIES[i][2]));
            c.put("phoneLength", Integer.parseInt(COUNTRIES[i][3]));
            c.put("createTime", "2020-01-01 00:00:00");
            c.put("lastModTime", "2020-01-01 00:00:00");
            list.add(c);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "200");
        m.put("resultData", Map.of("list", list));
        return json(200, m);
    }

    /** Null when the number fits the country's plan, else the reason. */
    private String badPhone(Req r, String areaCode, String phone) {
        for (String[] c : COUNTRIES) {
            if (c[0].equals(areaCode)) {
                int max = Integer.parseInt(c[3]);
                boolean ok = phone != null && phone.matches("\\d+") && phone.length() <= max && phone.length() >= Math.min(max, 7);
                return ok ? null : t(r, "手机号格式不正确", "Invalid phone number");
            }
        }
        return t(r, "不支持的国家或地区代码", "Unsupported country calling code");
    }

    private Account byPhone(String areaCode, String phone) {
        for (Account a : accounts) {
            if (phone != null && phone.equals(a.phone) && areaCode.equals(a.areaCode)) return a;
        }
        return null;
    }

    private String area(Req r, String key) {
        String a = r.params.get(key);
        return a == null || a.isEmpty() ? "86" : a.replace("+", "");
    }

    private Resp sendSms(Req r, String purpose, String areaCode, String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(purpose + "|" + areaCode + "|" + phone, new Sms(code, System.currentTimeMillis() + SMS_MILLIS));
        lastSms.put(phone, code);
        System.out.println("[sms] to +" + areaCode + " " + phone + ": " + purpose + " code " + code + " (valid 5 min)");
        return json(200, model(200, t(r, "验证码已发送", "Verification code sent"), null));
    }

    private boolean takeSms(String purpose, String areaCode, String phone, String code) {
        String key = purpose + "|" + areaCode + "|" + phone;
        Sms s = smsCodes.get(key);
        if (s == null || s.expiresAt <= System.currentTimeMillis() || !s.code.equals(code)) return false;
        smsCodes.remove(key);
        return true;
    }

    private Resp wrongCode(Req r) {
        return json(200, model(6001, t(r, "验证码错误或已过期", "Wrong or expired verification code"), null));
    }

    /** The refusal for a new number (areaCode, mobile) that is malformed or taken, else null. */
    private Resp takenOrBad(Req r, String takenZh, String takenEn) {
        String areaCode = area(r, "areaCode");
        String phone = r.params.get("mobile");
        String bad = badPhone(r, areaCode, phone);
        if (bad != null) return json(200, model(400, bad, null));
        if (byPhone(areaCode, phone) != null) return json(200, model(6007, t(r, takenZh, takenEn), null));
        return null;
    }

    private Resp registerVerify(Req r) {
        Resp refused = takenOrBad(r, "该手机号已注册", "This phone number is registered");
        return refused != null ? refused : json(200, model(200, "ok", null));
    }

    private Resp registerSms(Req r) {
        Resp refused = takenOrBad(r, "该手机号已注册", "This phone number is registered");
        return refused != null ? refused : sendSms(r, "register", area(r, "areaCode"), r.params.get("mobile"));
    }

    private Resp registerSave(Req r) {
        String areaCode = area(r, "areaCode");
        String phone = r.params.get("phone");
        String pwd = r.params.get("pwd");
        if (byPhone(areaCode, phone) != null) return json(200, model(6007, t(r, "该手机号已注册", "This phone number is registered"), null));
        if (pwd == null || pwd.length() < 6) return json(200, model(400, t(r, "密码至少6位", "The password needs at least 6 characters"), null));
        if (!takeSms("register", areaCode, phone, r.params.get("code"))) return wrongCode(r);
        Account a = addAccount(null, null, pwd, phone, false);
        a.areaCode = areaCode;
        Map<String, Object> datas = new LinkedHashMap<>();
        datas.put("id", a.id);
        datas.put("areaCode", areaCode);
        datas.put("phone", phone);
        return json(200, model(200, t(r, "注册成功", "Registered"), datas));
    }

    private Resp resetSms(Req r) {
        String areaCode = area(r, "areaCode");
        String phone = r.params.get("phone");
        if (byPhone(areaCode, phone) == null) return json(200, model(6008, t(r, "该手机号未注册", "This phone number is not registered"), null));
        return sendSms(r, "reset", areaCode, phone);
    }

    private Resp resetPassword(Req r) {
        String areaCode = area(r, "areaCode");
        String phone = r.params.get("phone");
        String pwd = r.params.get("newPwd");
        Account a = byPhone(areaCode, phone);
        if (a == null) return json(200, model(6008, t(r, "该手机号未注册", "This phone number is not registered"), null));
        if (pwd == null || pwd.length() < 6) return json(200, model(400, t(r, "密码至少6位", "The password needs at least 6 characters"), null));
        if (!takeSms("reset", areaCode, phone, r.params.get("phoneCode"))) return wrongCode(r);
        a.password = pwd;
        a.firstLogin = false;
        return json(200, model(200, t(r, "密码已重置", "Password reset"), null));
    }

    /** The signed-in account, or a refusal when the request names another user. */
    private Resp notSelf(Req r) {
        String userId = r.params.get("userId");
        if (userId != null && !userId.isEmpty() && !userId.equals(r.token.account.id)) {
            return json(200, model(403, t(r, "无权操作该账号", "Not allowed for this account"), null));
        }
        return null;
    }

    private Resp modifyPassword(Req r) {
        Resp refused = notSelf(r);
        if (refused != null) return refused;
        String pwd = r.params.get("newPwd");
        if (pwd == null || pwd.length() < 6) return json(200, model(400, t(r, "密码至少6位", "The password needs at least 6 characters"), null));
        r.token.account.password = pwd;
        r.token.account.firstLogin = false;
        return json(200, model(200, t(r, "密码已修改", "Password changed"), null));
    }

    private Resp checkPassword(Req r) {
        Resp refused = notSelf(r);
        if (refused != null) return refused;
        if (!r.token.account.password.equals(r.params.get("password"))) {
            return json(200, model(2, t(r, "密码错误", "Wrong password"), null));
        }
        return json(200, model(200, "ok", null));
    }

    private Resp changePhoneSms(Req r) {
        Resp refused = takenOrBad(r, "该手机号已被绑定", "This phone number is already bound");
        return refused != null ? refused : sendSms(r, "changephone", area(r, "areaCode"), r.params.get("mobile"));
    }

    private Resp updatePhone(Req r) {
        Resp refused = notSelf(r);
        if (refused != null) return refused;
        String areaCode = area(r, "areaCode");
        String phone = r.params.get("phone");
        if (byPhone(areaCode, phone) != null) return json(200, model(6007, t(r, "该手机号已被绑定", "This phone number is already bound"), null));
        if (!takeSms("changephone", areaCode, phone, r.params.get("code"))) return wrongCode(r);
        r.token.account.phone = phone;
        r.token.account.areaCode = areaCode;
        return json(200, model(200, t(r, "手机号已更换", "Phone number changed"), null));
    }

    // ---- tasks and points ----

    private Resp completeTask(Req r) {
        String businessId = r.params.get("businessId");
        String member = member(r);
        if (businessId == null || businessId.isEmpty()) return json(200, model(400, t(r, "任务不存在", "No such task"), null));
        String date = r.params.get("recordDate");
        String day = date == null || date.length() < 10 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : date.substring(0, 10);
        for (TaskLog l : taskLogs) {
            if (l.businessId.equals(businessId) && l.member.equals(member) && l.day.equals(day)) {
                return json(200, model(4001, t(r, "今日该任务已完成", "This task is already done today"), null));
            }
        }
        int value;
        try {
            value = Integer.parseInt(r.params.getOrDefault("completeValue", "1"));
        } catch (NumberFormatException e) {
            return json(200, model(400, t(r, "完成值无效", "Invalid completeValue"), null));
        }
        taskLogs.add(new TaskLog(businessId, member, day, value));
        return json(200, model(200, t(r, "任务已完成", "Task completed"), Map.of("businessId", businessId, "recordDate", day)));
    }

    private Resp receiveAward(Req r) {
        String taskId = r.params.get("systemTaskId");
        String member = member(r);
        int gained = 0;
        boolean any = false;
        for (TaskLog l : taskLogs) {
            if (l.businessId.equals(taskId) && l.member.equals(member)) {
                any = true;
                if (!l.awarded) {
                    l.awarded = true;
                    gained += l.value;
                }
            }
        }
        if (!any) return json(200, model(4003, t(r, "任务未完成", "The task is not completed"), null));
        if (gained == 0) return json(200, model(4002, t(r, "奖励已领取", "The award was already received"), null));
        int total = points.getOrDefault(member, 0) + gained;
        points.put(member, total);
        return json(200, model(200, t(r, "领取成功", "Award received"), Map.of("points", String.valueOf(gained), "totalPoints", String.valueOf(total))));
    }

    /** Points belong to the member; without a memberId, to the signed-in user. */
    private String member(Req r) {
        String m = r.params.get("memberId");
        return m == null || m.isEmpty() ? r.token.account.id : m;
    }

    // ---- upgrade, QR login, IoT, files ----

    private Resp version(Req r) {
        if (latestVersion == null) return json(200, model(200, t(r, "暂无版本", "No version published"), null));
        Map<String, Object> datas = new LinkedHashMap<>();
        datas.put("versionNumber", latestVersion);
        datas.put("minVersionNumber", minVersion);
        datas.put("releasePlatformType", r.params.get("releasePlatformType"));
        datas.put("organizationTypeValue", r.params.get("organizationTypeValue"));
        datas.put("downloadUrl", baseUrl() + "/download/app-" + latestVersion + ".apk");
        return json(200, model(200, "ok", datas));
    }

    private Resp qrConfirm(Req r) {
        if (r.token == null) return unauthorized(r);
        QrLogin q = qrLogins.get(r.params.get("uuid"));
        if (q == null || q.expiresAt <= System.currentTimeMillis()) {
            return json(200, model(4004, t(r, "二维码已失效", "The QR code has expired"), null));
        }
        if (q.confirmedBy != null) return json(200, model(4005, t(r, "二维码已使用", "The QR code was already used"), null));
        q.confirmedBy = r.token.account.id;
        return json(200, model(200, t(r, "登录成功", "Signed in"), null));
    }

    /** A scanned IoT code: a ticket machine (type=sell) answers "mpmsell#code#message", others a pay page URL. */
    private Resp iot(Req r) {
        if (r.path.endsWith("/iot/order")) {
            String order = iotOrders.get(r.params.get("orderNo"));
            if (order == null) return text(404, "no such order");
            return new Resp(200, "text/html;charset=UTF-8",
                    ("<html><body><p>" + r.params.get("orderNo") + "</p><p>" + order + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        String org = r.headers.getOrDefault("comomorgid", "");
        String device = r.params.getOrDefault("deviceNo", "");
        if (org.isEmpty()) return text(200, "mpmsell#401#" + t(r, "请先选择组织", "Select an organisation first"));
        if (device.isEmpty()) return text(200, "mpmsell#400#" + t(r, "设备码无效", "Invalid device code"));
        String orderNo = "IOT" + (nextId++);
        iotOrders.put(orderNo, "device " + device + ", org " + org);
        if ("sell".equals(r.params.get("type"))) return text(200, "mpmsell#200#" + orderNo);
        return text(200, baseUrl() + "/iot/order?orderNo=" + orderNo);
    }

    private Resp upload(Req r) {
        if (r.tokenSent && r.token == null) return unauthorized(r);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!r.contentType.toLowerCase().startsWith("multipart/") || !b.find()) {
            return json(200, model(400, t(r, "请以multipart上传文件", "Upload the file as multipart"), null));
        }
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(r.body, delim, start);
            int headEnd = indexOf(r.body, crlf2, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(r.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) return store(r, fn.group(1), head, content);
            pos = next;
        }
        return json(200, model(400, t(r, "未收到文件", "No file in the upload"), null));
    }

    private Resp store(Req r, String fileName, String head, byte[] content) {
        Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
        String id = String.valueOf(nextId++);
        String safe = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String key = "upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + id + "_" + safe;
        files.put(key, new StoredFile(ct.find() ? ct.group(1).trim() : "application/octet-stream", content));
        System.out.println("[upload] " + key + " (" + content.length + " bytes) orgId=" + r.params.get("orgId")
                + " memberId=" + r.params.get("memberId") + " appCode=" + r.params.get("appCode"));
        Map<String, Object> datas = new LinkedHashMap<>();
        datas.put("id", id);
        datas.put("ossKey", key);
        datas.put("ossUrl", baseUrl() + "/files/" + key);
        datas.put("fileName", fileName);
        datas.put("fileSize", content.length);
        return json(200, model(200, t(r, "上传成功", "Uploaded"), datas));
    }

    private Resp file(Req r) {
        StoredFile f = files.get(r.path.substring("/files/".length()));
        if (f == null) return text(404, "no such file");
        return new Resp(200, f.contentType, f.bytes);
    }

    // ---- helpers ----

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> queryOf(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        int q = text.indexOf('?');
        if (text.startsWith("http") && q >= 0) text = text.substring(q + 1);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The message in the caller's language ("lang" header: English when it starts with "en"). */
    private static String t(Req r, String zh, String en) {
        return r.headers.getOrDefault("lang", "").toLowerCase().startsWith("en") ? en : zh;
    }

    private static Map<String, Object> model(int code, String message, Object datas) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("datas", datas);
        return m;
    }

    private static Map<String, Object> error(String error, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return m;
    }

    private Resp json(int status, Object body) {
        return new Resp(status, "application/json;charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Resp text(int status, String body) {
        return new Resp(status, "text/plain;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- start command ----

    public static void main(String[] args) {
        int port = 8080;
        List<String[]> setup = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else setup.add(new String[]{args[i], args[i + 1]});
        }
        ApiServer server = start(port);
        for (String[] opt : setup) {
            String[] v = opt[1].split(":", -1);
            switch (opt[0]) {
                case "--company":
                    server.addCompany(v[0], v.length > 1 ? v[1] : "ok");
                    break;
                case "--account": {
                    int slash = v[0].indexOf('/');
                    String company = slash < 0 ? null : v[0].substring(0, slash);
                    server.addAccount(company, v[0].substring(slash + 1), v.length > 1 ? v[1] : "", v.length > 2 ? v[2] : null, false);
                    break;
                }
                case "--first-login":
                    server.account(opt[1]).firstLogin = true;
                    break;
                case "--version":
                    server.setLatestVersion(v[0], v.length > 1 ? v[1] : "");
                    break;
                case "--token-seconds":
                    server.setTokenSeconds(Long.parseLong(opt[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + opt[0]);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API server stand-in on " + server.baseUrl() + " (Retrofit base URL " + server.baseUrl() + "/)");
        for (Account a : server.accounts) {
            System.out.println("  account " + a.loginName() + " id " + a.id + " phone " + a.phone
                    + (a.company != null ? " company " + a.company : "") + (a.firstLogin ? " first-login" : ""));
        }
        server.companies.forEach((c, s) -> System.out.println("  company " + c + " " + s));
        System.out.println("  newest version " + (server.latestVersion == null ? "none" : server.latestVersion + " (min " + server.minVersion + ")"));
        System.out.println("  POST oauth/token, GET oauth/check_token, POST /valid/standardlogin,\n"
                + "  GET /odms/common/countrycode/list, /odms/common/member/activate/verify, /odms/common/member/phonecodeNew,\n"
                + "  POST /odms/common/member/activate/saveNew, GET /usercenter/authenticate/phonecodeNew,\n"
                + "  POST /usercenter/authenticate/forgotPasswordNew, usercenter/authenticate/forgotPassword,\n"
                + "  POST /usercenter/api/authenticate/modifypwdNew, GET /odms/api/account/checkpassword,\n"
                + "  GET /odms/common/updatephone/phonecodeNew, POST /odms/api/account/updatephoneNew,\n"
                + "  POST /taskmanagement/api/systemtasklog/charge, /taskmanagement/api/systemtask/receiveAward,\n"
                + "  GET /open/platform/version, GET /qrlogin/create, /qrlogin/confirm, GET .../iot/...,\n"
                + "  POST multipart to any path ending in upload (files served under /files/)");
    }
}
