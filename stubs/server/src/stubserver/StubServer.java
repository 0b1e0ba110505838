/*
 * Serves every request on one executor thread and handles it under the instance's lock. Each
 * request is logged to the requests array and routed by path to built-in HTML pages, pd.operate
 * operations, multipart uploads, JSON views of orders and workers, password reset, the version
 * file, the apk or the RPC. Operation results come back as a JSON string under message, and an
 * exception becomes a 500 carrying its text. start() stops any running instance and reloads the
 * state, so each call begins from data.json again. Tests read and change that state through the
 * synchronized accessors.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small working replacement for the app's backend: the worker service at
 * service.example, the app files at files.example and downloads.example, and the verification
 * plug-in's RPC at rpc.example, all on 127.0.0.1:80. The state is a fresh copy of data.json, kept
 * as fastjson objects and changed by the requests; every answer is computed from it.
 * Alone, from the project root: {@code mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test}
 * (the app side reaches it with {@code -Djdk.net.hosts.file=stubs/hosts}).
 */
public class StubServer {
    public static final String SOLO_TIP = "您的账号已在其他设备登录,如非本人操作,建议修改密码!";
    public static final String DISABLED = "工人账号被禁用!";
    /** Operations that need no logged-in worker (login, registration lookups, about). */
    private static final Set<String> PUBLIC = Set.of("workerLogin", "initGongZhongAction",
            "initProvinceAction", "changeCityAction", "changeCountyAction", "appabout");
    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final JSONObject state;
    private final File dataFile;
    private byte[] apk;

    private record Reply(int status, String type, byte[] body) {}

    /** Stops a running instance, loads a fresh state from data.json and starts serving. */
    public static synchronized StubServer start() {
        if (running != null) running.stop();
        try {
            running = new StubServer(new File(System.getProperty("stubserver.data", "stubs/server/data.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return running;
    }

    public static void main(String[] args) {
        start();
        System.out.println("stub server on 127.0.0.1:80 (state " + running.dataFile + ")");
    }

    private StubServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        state = JSON.parseObject(Files.readString(dataFile.toPath()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
    }

    // ---- state for tests ----
    public synchronized JSONObject state() { return state; }
    public synchronized JSONObject worker(String pkPsndoc) { return first("workers", "pkPsndoc", pkPsndoc); }
    public synchronized JSONObject workerByPhone(String phone) { return first("workers", "phone", phone); }
    public synchronized JSONObject order(String pkService) { return first("orders", "pkService", pkService); }
    public synchronized List<JSONObject> orders(String pkPsndoc) { return all("orders", o -> eq(o, "pkPsndoc", pkPsndoc)); }
    public synchronized List<JSONObject> bankCards(String pkPsndoc) { return all("bankCards", c -> eq(c, "pkPsndoc", pkPsndoc)); }
    /** The version description served as version.json: versionCode, versionName, force, func. */
    public synchronized JSONObject version() { return state.getJSONObject("version"); }
    /** The plug-in config: imageNum, allowPassImg, tip, force. */
    public synchronized JSONObject msfConfig() { return state.getJSONObject("msfConfig"); }
    /** Uploaded files: kind (order/head), userId, pkService, n, filename, size, data (Base64). */
    public synchronized JSONArray uploads() { return state.getJSONArray("uploads"); }
    /** Successful plug-in verifications: orderId, pkService, identifyUserMobile, imgs, ... */
    public synchronized JSONArray verifications() { return state.getJSONArray("verifications"); }
    /** Every request: method, host, path, op (operation or RPC target), data. */
    public synchronized JSONArray requests() { return state.getJSONArray("requests"); }
    /** Replaces the bytes served as shengong007.apk. */
    public synchronized void setApk(byte[] bytes) { apk = bytes; }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type() + (r.type().startsWith("application/vnd") ? "" : "; charset=UTF-8"));
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (!ctype.startsWith("multipart/")) q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        JSONObject log = obj("method", ex.getRequestMethod(), "host", ex.getRequestHeaders().getFirst("Host"), "path", path);
        state.getJSONArray("requests").add(log);
        String page = path.startsWith("/newapp/appPage/") ? path.substring(16) : null;
        if (page != null && PAGES.containsKey(page)) return text(200, "text/html", html(page));
        switch (path) {
            case "/newapp/postaction.action": {
                String op = q.getOrDefault("pd.operate", "");
                JSONObject data = q.containsKey("pd.data") ? JSON.parseObject(q.get("pd.data")) : new JSONObject();
                log.put("op", op);
                log.put("data", data);
                return json(obj("message", operate(op, data).toJSONString()));
            }
            case "/newapp/upload.action":
            case "/newapp/upload2.action": {
                JSONObject up = upload(path.endsWith("2.action"), multipart(ctype, body), log);
                return text(up.getBooleanValue("success") ? 200 : 400, "application/json", up.toJSONString());
            }
            case "/newapp/orders": return json(ordersPage(q));
            case "/newapp/order": return json(orderView(order(q.get("pkService"))));
            case "/newapp/worker": return json(workerView(worker(q.get("pkPsndoc"))));
            case "/newapp/findpwd": return json(findPassword(q));
            case "/newapp/app_files/version.json": return json(version());
            case "/newapp/app_files/shengong007.apk": return new Reply(200, "application/vnd.android.package-archive", apk());
            case "/rpc": {
                log.put("op", q.get("target"));
                log.put("data", q.get("params"));
                return json(rpc(q.get("target"), JSON.parseObject(q.getOrDefault("params", "{}"))));
            }
            default: return text(404, "text/plain", "not found: " + path);
        }
    }

    // ---- worker service: pd.operate ----
    private JSONObject operate(String op, JSONObject d) {
        JSONObject me = worker(d.getString("pkPsndoc"));
        boolean register = op.equals("workerRegistration") && d.getIntValue("edit") == 0;
        if (!PUBLIC.contains(op) && !register) {
            if (me == null) return fail("请先登录");
            String refused = deviceCheck(me, str(d, "solo"));
            if (refused != null) return fail(refused);
        }
        switch (op) {
            case "workerLogin": {
                JSONObject w = workerByPhone(str(d, "phone"));
                if (w == null || !w.getString("password").equals(str(d, "password"))) return fail("手机号或密码错误!");
                if (!w.getBooleanValue("enabled")) return fail(DISABLED);
                w.put("solo", str(d, "solo"));
                w.put("onDuty", true);
                JSONObject n = state.getJSONObject("notices");
                boolean show = w.getBooleanValue("showNotices");
                return ok("登录成功", obj("mpPsndoc", pick(w, "pkPsndoc", "psnname", "psncode", "phone").toJSONString(),
                        "notice1", show ? n.getString("notice1") : "", "notice2", show ? n.getString("notice2") : "",
                        "notice3", show ? n.getString("notice3") : ""));
            }
            case "workerRegistration": return register(register ? null : me, d);
            case "editWorkerAction": {
                JSONObject w = worker(str(d, "user_id"));
                if (w == null) return fail("工人不存在");
                return ok("", obj("mpPsndoc", pick(w, "psnname", "password", "worklimit", "workarea", "identityid", "sex",
                        "phone", "emengencyphone", "workbankcode", "bankuname", "workbank").toJSONString(),
                        "gongzhong", state.getJSONArray("jobs").toJSONString()));
            }
            case "initGongZhongAction": return ok("", obj("gongzhong", state.getJSONArray("jobs").toJSONString()));
            case "initProvinceAction": return areas("mbsheng", state.getJSONArray("areas"));
            case "changeCityAction": {
                JSONObject p = find(state.getJSONArray("areas"), a -> eq(a, "pkArea", str(d, "sheng")));
                return areas("mbcity", p == null ? null : p.getJSONArray("children"));
            }
            case "changeCountyAction": {
                JSONObject c = null;
                for (JSONObject p : list(state.getJSONArray("areas")))
                    if (c == null) c = find(p.getJSONArray("children"), a -> eq(a, "pkArea", str(d, "city")));
                return areas("mbcounty", c == null ? null : c.getJSONArray("children"));
            }
            case "appabout": return ok("", pick(state.getJSONObject("about"), "fwxm", "fwlc", "fwbz", "gsjs"));
            case "dyaddr":
                me.put("lx", d.get("lx"));
                me.put("ly", d.get("ly"));
                me.put("onDuty", true);
                return ok("位置已更新", null);
            case "loginout":
                me.put("onDuty", false);
                return ok("已下班", null);
            case "findWorkers":
                JSONArray others = new JSONArray();
                for (JSONObject w : all("workers", w -> w != me && w.getBooleanValue("enabled")))
                    others.add(pick(w, "psnname", "psncode", "pkPsndoc"));
                return ok("", obj("workers", others.toJSONString()));
            case "WorkerBankInfoManage": return bank(me, d);
            default: return orderOp(op, me, d);
        }
    }

    /** The operations on one service order (pkService in the data). */
    private JSONObject orderOp(String op, JSONObject me, JSONObject d) {
        if (!Set.of("initYuYueAction", "findMpServerBypkService", "workerAppointServiceAction", "yuYueFailAction",
                "tranService", "WorkerHeXiao").contains(op)) return fail("未知操作: " + op);
        JSONObject o = order(str(d, "pkService"));
        if (o == null) {
            return op.equals("initYuYueAction") ? fail("服务单不存在", obj("mpService", pick(new JSONObject(),
                    "doordate", "doortimers", "province", "city", "county", "addr").toJSONString()))
                    : fail("服务单不存在", obj("preset7", "0"));
        }
        boolean mine = eq(o, "pkPsndoc", me.getString("pkPsndoc"));
        if (op.equals("findMpServerBypkService"))
            return ok("", obj("preset7", o.getBooleanValue("cancelled") ? "1" : "0", "pkService", o.get("pkService"),
                    "shopname", o.get("shopname"), "pkPsndoc", o.get("pkPsndoc")));
        if (!mine) return fail("该服务单不属于您");
        if (op.equals("initYuYueAction"))
            return ok("", obj("mpService", pick(o, "doordate", "doortimers", "province", "city", "county", "addr").toJSONString()));
        if (op.equals("WorkerHeXiao")) {
            o.put("hexiao", obj("workerName", str(d, "workerName"), "cellphone", str(d, "cellphone"),
                    "time", System.currentTimeMillis()));
            return ok("核销已记录", null);
        }
        if (o.getBooleanValue("cancelled")) return fail("该服务单已退单");
        if (o.getBooleanValue("closed")) return fail("该服务单已关闭");
        switch (op) {
            case "workerAppointServiceAction":
                if (str(d, "serviceDate").isEmpty() || str(d, "datetimes").isEmpty()) return fail("请选择上门日期和时间段");
                if (str(d, "sheng").isEmpty() || str(d, "city").isEmpty() || str(d, "county").isEmpty()
                        || str(d, "addrDetail").isEmpty()) return fail("请填写完整的上门地址");
                o.put("doordate", str(d, "serviceDate").replace('-', '.'));
                o.put("doortimers", str(d, "datetimes"));
                o.put("province", str(d, "sheng"));
                o.put("city", str(d, "city"));
                o.put("county", str(d, "county"));
                o.put("addr", str(d, "addrDetail"));
                o.put("appointed", true);
                return ok("预约成功", null);
            case "yuYueFailAction":
                o.put("closed", true);
                o.put("failReason", str(d, "failyuanyin"));
                return ok("提交成功", null);
            default: { // tranService
                JSONObject to = worker(str(d, "psndocNew"));
                if (to == null || to == me || !to.getBooleanValue("enabled")) return fail("请选择其他可用的工人");
                o.put("pkPsndoc", to.getString("pkPsndoc"));
                o.put("transferredFrom", me.getString("pkPsndoc"));
                return ok("转单成功", null);
            }
        }
    }

    private JSONObject register(JSONObject w, JSONObject d) {
        String name = str(d, "username"), phone = str(d, "phone"), pwd = str(d, "password");
        if (name.isEmpty() || phone.isEmpty() || pwd.isEmpty()) return fail("姓名、手机号和密码不能为空");
        if (!pwd.equals(str(d, "comfirpassword"))) return fail("两次输入的密码不一致");
        JSONObject same = workerByPhone(phone);
        if (same != null && same != w) return fail("该手机号已注册");
        boolean edit = w != null;
        if (!edit) {
            String id = nextId();
            w = obj("pkPsndoc", id, "psncode", "SG" + id, "enabled", true, "showNotices", false, "solo", "", "onDuty", false);
            state.getJSONArray("workers").add(w);
        }
        List<String> names = new ArrayList<>();
        for (String v : str(d, "gongzhong").split("/")) {
            JSONObject job = find(state.getJSONArray("jobs"), j -> eq(j, "value", v));
            if (job != null) names.add(job.getString("text"));
        }
        w.putAll(obj("psnname", name, "phone", phone, "password", pwd, "company", str(d, "company"),
                "gongzhong", str(d, "gongzhong"), "worklimit", String.join(",", names), "workarea", str(d, "area"),
                "identityid", str(d, "personid"), "emengencyphone", str(d, "needphone"), "workbankcode", str(d, "banknum"),
                "bankuname", str(d, "bankuname"), "workbank", str(d, "bankaddr"), "sex", str(d, "sex")));
        return ok(edit ? "修改成功" : "注册成功", null);
    }

    private JSONObject bank(JSONObject me, JSONObject d) {
        String pk = me.getString("pkPsndoc");
        JSONObject in = d.containsKey("bankCard") ? d.getJSONObject("bankCard") : new JSONObject();
        switch (str(d, "method")) {
            case "query": {
                JSONArray cards = new JSONArray();
                for (JSONObject c : bankCards(pk)) cards.add(pick(c, "pkCard", "bankAccount", "accountName", "bankName", "idCard"));
                return ok("查询成功", obj("bankCards", cards));
            }
            case "add": {
                if (str(in, "bankAccount").isEmpty() || str(in, "accountName").isEmpty()) return fail("请填写卡号和开户人");
                JSONObject c = pick(in, "accountName", "idCard", "bankName", "bankAccount");
                c.putAll(obj("pkCard", nextId(), "pkPsndoc", pk));
                state.getJSONArray("bankCards").add(c);
                return ok("保存成功", null);
            }
            case "update": {
                JSONObject c = first("bankCards", "pkCard", str(in, "pkCard"));
                if (c == null || !eq(c, "pkPsndoc", pk)) return fail("银行卡不存在");
                c.putAll(pick(in, "accountName", "idCard", "bankName", "bankAccount"));
                return ok("修改成功", null);
            }
            case "del": {
                JSONObject c = first("bankCards", "pkCard", str(d, "pkCard"));
                if (c == null || !eq(c, "pkPsndoc", pk)) return fail("银行卡不存在");
                state.getJSONArray("bankCards").remove(c);
                return ok("删除成功", null);
            }
            default: return fail("未知的操作方法");
        }
    }

    /** null when the worker may go on, else the refusal (disabled, or logged in on another device). */
    private String deviceCheck(JSONObject w, String solo) {
        if (!w.getBooleanValue("enabled")) return DISABLED;
        String own = str(w, "solo");
        return !own.isEmpty() && !own.equals(solo) ? SOLO_TIP : null;
    }

    private JSONObject areas(String key, JSONArray from) {
        JSONArray out = new JSONArray();
        for (JSONObject a : list(from)) out.add(pick(a, "areaname", "pkArea"));
        return from == null ? fail("无此地区", obj(key, "[]")) : ok("", obj(key, out.toJSONString()));
    }

    // ---- uploads (multipart: file, userId, pkService, n) ----
    private JSONObject upload(boolean head, Map<String, Object> parts, JSONObject log) {
        byte[] file = (byte[]) parts.get("file");
        String userId = String.valueOf(parts.getOrDefault("userId", "")), svc = String.valueOf(parts.getOrDefault("pkService", ""));
        String n = String.valueOf(parts.getOrDefault("n", "")), name = String.valueOf(parts.getOrDefault("filename", ""));
        log.put("data", obj("userId", userId, "pkService", svc, "n", n, "filename", name));
        if (file == null || file.length == 0) return obj("success", false, "msg", "没有收到文件");
        JSONObject target = head ? worker(userId) : order(svc);
        if (target == null) return obj("success", false, "msg", head ? "工人不存在" : "服务单不存在");
        JSONObject info = obj("filename", name, "size", file.length, "time", System.currentTimeMillis());
        if (head) {
            target.put("headPhoto", info);
        } else {
            if (!target.containsKey("photos")) target.put("photos", new JSONObject());
            target.getJSONObject("photos").put(n, info);
        }
        JSONObject up = obj("kind", head ? "head" : "order", "userId", userId, "pkService", svc, "n", n,
                "data", Base64.getEncoder().encodeToString(file));
        up.putAll(info);
        uploads().add(up);
        return obj("success", true, "msg", "上传成功");
    }

    private static Map<String, Object> multipart(String ctype, byte[] body) {
        Map<String, Object> parts = new HashMap<>();
        int b = ctype.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + ctype.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                parts.put(name, bytes);
                parts.put("filename", filename);
            } else if (name != null) {
                parts.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    private static String attr(String headers, String key) {
        var m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    // ---- the plug-in's RPC ----
    private JSONObject rpc(String target, JSONObject params) {
        if ("tmall-msf-android-sdk-config".equals(target)) {
            JSONObject conf = JSON.parseObject(params.getString("conf"));
            String mobile = conf == null ? "" : str(conf, "mobile");
            JSONObject out = pick(msfConfig(), "imageNum", "allowPassImg", "tip", "force");
            out.put("count", all("verifications", v -> eq(v, "identifyUserMobile", mobile)).size());
            return obj("errorCode", 0, "object", out.toJSONString());
        }
        if (!"tmall-msf-android-sdk-new".equals(target)) return rpcError(400, "未知的服务: " + target);
        JSONObject dto = JSON.parseObject(params.getString("msfIdentifyDTO"));
        if (dto == null) return rpcError(400, "缺少核销信息");
        String code = str(dto, "identifyCode"), mobile = str(dto, "mobile"), orderId = str(dto, "orderId");
        JSONObject o;
        if (!code.isEmpty()) {
            o = first("orders", "code", code);
            if (o == null) return rpcError(311, "验证码错误");
        } else if (!mobile.isEmpty()) {
            List<JSONObject> found = all("orders", x -> eq(x, "mobile", mobile) && (orderId.isEmpty() || eq(x, "orderId", orderId)));
            if (found.isEmpty()) return rpcError(311, orderId.isEmpty() ? "该手机号没有订单" : "手机号与订单号不匹配");
            List<JSONObject> open = new ArrayList<>(found);
            open.removeIf(x -> x.getBooleanValue("verified") || x.getBooleanValue("cancelled") || x.getBooleanValue("closed"));
            if (open.size() > 1) return rpcError(313, "该手机号有多个订单,请扫描或输入订单号");
            o = open.isEmpty() ? found.get(0) : open.get(0);
        } else {
            return rpcError(310, "请输入验证码或收货人手机号");
        }
        if (o.getBooleanValue("verified")) return rpcError(312, "该订单已核销");
        if (o.getBooleanValue("cancelled")) return rpcError(314, "该订单已退单");
        if (o.getBooleanValue("closed")) return rpcError(316, "该订单已关闭");
        JSONArray imgs = dto.getJSONArray("imgs");
        if (imgs == null || imgs.isEmpty()) return rpcError(315, "请先拍摄服务照片");
        o.put("verified", true);
        o.put("verifiedBy", str(dto, "identifyUserMobile"));
        verifications().add(obj("orderId", o.get("orderId"), "pkService", o.get("pkService"),
                "identifyUserMobile", str(dto, "identifyUserMobile"), "identifyCode", code, "mobile", mobile,
                "imgs", imgs.size(), "deviceId", str(dto, "deviceId"), "identifySource", str(dto, "identifySource"),
                "identifyCompany", str(dto, "identifyCompany"), "time", System.currentTimeMillis()));
        return obj("errorCode", 0, "object", obj("orderId", o.getString("orderId")).toJSONString());
    }

    private static JSONObject rpcError(int code, String msg) { return obj("errorCode", code, "errorMessage", msg); }

    // ---- JSON for the pages ----
    private JSONObject ordersPage(Map<String, String> q) {
        JSONObject w = worker(q.get("pkPsndoc"));
        if (w == null) return obj("success", false, "msg", "请先登录");
        String solo = q.getOrDefault("solo", "");
        String refused = solo.isEmpty() && w.getBooleanValue("enabled") ? null : deviceCheck(w, solo);
        if (refused != null) return obj("success", false, "msg", refused, "relogin", true);
        boolean history = q.containsKey("all");
        JSONArray out = new JSONArray();
        for (JSONObject o : orders(w.getString("pkPsndoc")))
            if (history || !o.getBooleanValue("closed") && !o.containsKey("hexiao")) out.add(orderView(o));
        return obj("success", true, "msg", "", "orders", out);
    }

    private static JSONObject orderView(JSONObject o) {
        if (o == null) return obj("success", false, "msg", "服务单不存在");
        JSONObject v = new JSONObject(true);
        v.putAll(o);
        v.remove("code");
        v.put("status", o.getBooleanValue("cancelled") ? "已退单" : o.getBooleanValue("closed") ? "已关闭: " + str(o, "failReason")
                : o.containsKey("hexiao") || o.getBooleanValue("verified") ? "已核销" : o.getBooleanValue("appointed") ? "已预约" : "待预约");
        return v;
    }

    private static JSONObject workerView(JSONObject w) {
        if (w == null) return obj("success", false, "msg", "工人不存在");
        JSONObject v = pick(w, "pkPsndoc", "psncode", "psnname", "phone", "worklimit", "onDuty", "lx", "ly", "headPhoto");
        v.put("workarea", str(w, "workarea").replaceAll("[0-9]+,", "").replace(',', ' '));
        return v;
    }

    private JSONObject findPassword(Map<String, String> q) {
        JSONObject w = workerByPhone(q.get("phone"));
        String pwd = q.getOrDefault("password", "");
        if (w == null || str(w, "identityid").isEmpty() || !str(w, "identityid").equals(q.get("personid")))
            return obj("success", false, "msg", "手机号与身份证号不匹配");
        if (pwd.isEmpty() || !pwd.equals(q.get("confirm"))) return obj("success", false, "msg", "两次输入的密码不一致");
        w.put("password", pwd);
        return obj("success", true, "msg", "密码已重置,请用新密码登录");
    }

    // ---- files ----
    private byte[] apk() throws IOException {
        if (apk != null) return apk;
        ByteArrayOutputStream out = new ByteArrayOutputStream(); // a zip that is not a signed package
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("placeholder.bin"));
            byte[] noise = new byte[48 * 1024];
            new Random(7).nextBytes(noise);
            zip.write(noise);
        }
        return out.toByteArray();
    }

    // ---- pages ----
    private static final String JS = "<script>\n"
            + "function api(a,d){try{AndroidAPI.todo(a,typeof d=='string'?d:JSON.stringify(d))}catch(e){}}\n"
            + "function get(u,f){var x=new XMLHttpRequest();x.onloadend=function(){var r;try{r=JSON.parse(x.responseText)}"
            + "catch(e){r={success:false,msg:'网络错误'}}f(r)};x.open('GET',u);x.send()}\n"
            + "function $(i){return document.getElementById(i)}\n"
            + "function q(n){var m=location.search.match(new RegExp('[?&]'+n+'=([^&]*)'));return m?decodeURIComponent(m[1]):''}\n"
            + "function esc(s){return String(s==null?'':s).replace(/[&<>\"']/g,function(c){return '&#'+c.charCodeAt(0)+';'})}\n"
            + "function enc(s){return encodeURIComponent(s)}\n</script>\n";

    private static final Map<String, String[]> PAGES = Map.of(
            "task.html", new String[]{"我的任务", """
                    <div id="list">加载中...</div>
                    <script>
                    var me='',solo='';
                    function go(b){api('dopost',{data:JSON.stringify({page:b.dataset.p,pkService:b.dataset.s,shopname:b.dataset.n})})}
                    function load(){if(!me)return;api('loadStart','');get('../orders?pkPsndoc='+enc(me)+'&solo='+enc(solo),function(r){
                     api('loadFinish','');
                     if(r.relogin){api('dopost',{data:JSON.stringify({page:'login',rMsg:r.msg})});return}
                     if(!r.success){$('list').innerHTML=esc(r.msg);return}
                     var h='';r.orders.forEach(function(o){var a=' data-s="'+esc(o.pkService)+'" data-n="'+esc(o.shopname)+'" onclick="go(this)"';
                      h+='<div id="o_'+esc(o.pkService)+'"><b>'+esc(o.shopname)+'</b> '+esc(o.pkService)+' '+esc(o.status)+'<br>'
                      +esc(o.custname)+' <a href="tel:'+esc(o.mobile)+'">'+esc(o.mobile)+'</a><br>'+esc(o.doordate+' '+o.doortimers)+'<br>'
                      +esc(o.province+o.city+o.county+o.addr)+'<br><button data-p="taskPro.html"'+a+'>上门服务</button> <button data-p="map.html"'+a
                      +'>地图</button> <button data-p="yuyue"'+a+'>预约</button> <button data-p="tranService"'+a+'>转单</button><hr></div>'});
                     $('list').innerHTML=h||'暂无任务'})}
                    function backUser(pk,name){me=pk;load()}
                    function getImei(i){solo=i;load()}
                    function disdeleteService(pk){var e=$('o_'+pk);if(e)e.parentNode.removeChild(e)}
                    function refreshService(){load()}
                    me=q('pkPsondoc');api('getImei','');api('getUser','');load();
                    </script>"""},
            "servicerecord.html", new String[]{"服务记录", """
                    <div id="list">加载中...</div>
                    <script>
                    function backUser(pk,name){get('../orders?all=1&pkPsndoc='+enc(pk),function(r){var h='';(r.orders||[]).forEach(function(o){
                     h+='<div>'+esc(o.pkService+' '+o.shopname+' '+o.doordate+' '+o.status)+'</div>'});$('list').innerHTML=h||esc(r.msg||'暂无记录')})}
                    api('getUser','');
                    </script>"""},
            "taskPro.html", new String[]{"上门服务", """
                    <div id="info">加载中...</div><div id="ph"></div><button onclick="map()">查看地图</button>
                    <script>
                    var svc='',cur=0;
                    function backUser2(s,u){svc=s;get('../order?pkService='+enc(s),function(o){if(!o.pkService){$('info').innerHTML=esc(o.msg);return}
                     $('info').innerHTML=esc(o.shopname+' '+o.pkService+' '+o.status)+'<br>'+esc(o.custname+' '+o.mobile)+'<br>'
                      +esc(o.doordate+' '+o.doortimers)+'<br>'+esc(o.province+o.city+o.county+o.addr);
                     var h='';for(var n=1;n<=3;n++)h+='<div>照片'+n+' <img id="img'+n+'" width="80"> '+(o.photos&&o.photos[n]?'已上传':'')
                      +' <button onclick="pick('+n+')">拍照/相册</button></div>';$('ph').innerHTML=h;
                     api('isTianMao',{isTianmao:o.tmall?'yes':'no'})})}
                    function pick(n){cur=n;api('operation',{openurl:'setPhoto'})}
                    function setPhoto(path,b64){$('img'+cur).src='data:image/jpeg;base64,'+b64;
                     api('dopost',{act:'savePhont2app',afpo:'',openurl:'',data:{path:path,n:String(cur),pkService:svc}})}
                    function map(){api('dopost',{act:'',afpo:'',openurl:'',data:{page:'map.html',pkService:svc}})}
                    api('getUser','');
                    </script>"""},
            "map.html", new String[]{"服务地图", """
                    <div id="addr">加载中...</div><div id="me"></div>
                    <script>
                    function backUser2(s,u){get('../order?pkService='+enc(s),function(o){$('addr').innerHTML=o.pkService?'服务地址: '
                     +esc(o.province+o.city+o.county+o.addr):esc(o.msg)});get('../worker?pkPsndoc='+enc(u),function(w){
                     $('me').innerHTML=w.lx!=null?'我的位置: '+esc(w.lx+', '+w.ly):'暂无我的位置'})}
                    api('getUser','');
                    </script>"""},
            "myinfo.html", new String[]{"个人信息", """
                    <img id="head" width="80"> <button onclick="api('operation',{openurl:'setHead'})">更换头像</button>
                    <div id="info">加载中...</div><button onclick="AndroidAPI2.nextA()">我的银行卡</button>
                    <script>
                    var me='';
                    function backUser(pk,name){me=pk;get('../worker?pkPsndoc='+enc(pk),function(w){$('info').innerHTML=w.pkPsndoc?'姓名: '
                     +esc(w.psnname)+'<br>工号: '+esc(w.psncode)+'<br>手机: '+esc(w.phone)+'<br>工种: '+esc(w.worklimit)+'<br>服务区域: '
                     +esc(w.workarea)+'<br>状态: '+(w.onDuty?'上班':'下班')+(w.headPhoto?'<br>头像已上传':''):esc(w.msg)})}
                    function setHead(path,b64){$('head').src='data:image/jpeg;base64,'+b64;
                     api('dopost',{act:'saveHeadPhoto',afpo:'',openurl:'',data:{path:path,pkPsndoc:me,page:''}})}
                    api('getUser','');
                    </script>"""},
            "QRCode.html", new String[]{"推荐师傅", """
                    <div id="c"></div>
                    <script>
                    function backUser(id,name){$('c').innerHTML='扫码预约'+esc(name)+'的上门服务<br>师傅编号: '+esc(id)}
                    api('getUser','');
                    </script>"""},
            "QRCodeApp.html", new String[]{"推荐下载", """
                    <div id="c"></div><a href="http://downloads.example/newapp/app_files/shengong007.apk">下载神工007</a>
                    <script>
                    function backUser(id,name){$('c').innerHTML=esc(name)+'邀请您使用神工007'}
                    api('getUser','');
                    </script>"""},
            "findpassword.html", new String[]{"找回密码", """
                    <form onsubmit="reset();return false">
                    手机号 <input id="phone"><br>身份证号 <input id="personid"><br>
                    新密码 <input id="password" type="password"><br>确认密码 <input id="confirm" type="password"><br>
                    <button>重置密码</button></form><div id="msg"></div>
                    <script>
                    var solo='';function getImei(i){solo=i}
                    function reset(){var b=['phone','personid','password','confirm'].map(function(k){return k+'='+enc($(k).value)}).join('&');
                     var x=new XMLHttpRequest();x.onloadend=function(){try{$('msg').innerHTML=esc(JSON.parse(x.responseText).msg)}catch(e){}};
                     x.open('POST','../findpwd');x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send(b+'&solo='+enc(solo))}
                    api('getImei','');
                    </script>"""});

    private static byte[] html(String name) {
        String[] p = PAGES.get(name);
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + p[0] + "</title>\n" + JS + "</head><body>\n<h3>" + p[0] + "</h3>\n" + p[1] + "\n</body></html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---- helpers ----
    private static JSONObject ok(String msg, JSONObject result) { return reply(true, msg, result); }
    private static JSONObject fail(String msg) { return reply(false, msg, null); }
    private static JSONObject fail(String msg, JSONObject result) { return reply(false, msg, result); }

    private static JSONObject reply(boolean success, String msg, JSONObject result) {
        JSONObject r = obj("success", success, "msg", msg);
        if (result != null) r.put("singleResult", result);
        return r;
    }

    private static Reply json(Object o) { return text(200, "application/json", JSON.toJSONString(o)); }
    private static Reply text(int status, String type, String s) { return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8)); }
    private static Reply text(int status, String type, byte[] b) { return new Reply(status, type, b); }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** A copy of the named keys; a missing key becomes "". */
    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) o.put(k, from.containsKey(k) ? from.get(k) : "");
        return o;
    }

    private static String str(JSONObject o, String key) {
        Object v = o.get(key);
        return v == null ? "" : v.toString();
    }

    private static boolean eq(JSONObject o, String key, String value) { return value != null && value.equals(str(o, key)); }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.size(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject find(JSONArray a, Predicate<JSONObject> p) {
        for (JSONObject o : list(a)) if (p.test(o)) return o;
        return null;
    }

    private List<JSONObject> all(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = list(state.getJSONArray(table));
        out.removeIf(p.negate());
        return out;
    }

    private JSONObject first(String table, String key, String value) { return find(state.getJSONArray(table), o -> eq(o, key, value)); }

    private String nextId() {
        int id = state.getIntValue("nextId");
        state.put("nextId", id + 1);
        return String.valueOf(id);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
