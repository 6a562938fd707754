// Stand-in for the loyalty backend, which can't be had here: the in-memory state (seeded from
// seed.json) and the dispatcher for every body POSTed to /api/mobile/{appUuid}/context. Written
// from the SDK's callers (request classes and models); every reply is computed from this state
// and the request.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All state and dispatch; every public-facing method is synchronized on this object. */
final class Backend {

    /** An HTTP status plus JSON body. */
    static final class Reply {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Ends a call with an HTTP error status. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A device as seen through its unique-device-id header. */
    private static final class Device {
        final String id;
        String webId, apiKey, consumerUuid;
        JSONObject appInfo, deviceInfo;

        Device(String id) {
            this.id = id;
        }
    }

    private static final String DATE = "yyyy-MM-dd HH:mm";
    private final String base;
    private final SecureRandom random = new SecureRandom();

    private JSONObject appData;
    private final Map<String, String> images = new HashMap<>();
    private final Map<String, JSONObject> consumers = new LinkedHashMap<>();
    private final String mainConsumer;
    private final List<JSONObject> merchants, couponsets, coupons, sharing, campaigns, ccmsOffers, beacons;
    private final JSONArray pois;

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> byWebId = new HashMap<>();
    private final Map<String, List<JSONObject>> requestLog = new HashMap<>();
    private final List<JSONObject> activations = new ArrayList<>();
    private final List<JSONObject> positions = new ArrayList<>();
    private long nextCode = 1;

    Backend(JSONObject seed, String base) throws JSONException {
        this.base = base;
        appData = seed.getJSONObject("application_data");
        JSONObject img = seed.getJSONObject("images");
        for (Iterator<String> it = img.keys(); it.hasNext(); ) {
            String k = it.next();
            images.put(k, img.getString(k));
        }
        for (JSONObject c : list(seed.getJSONArray("consumers"))) {
            consumers.put(c.getString("uuid"), c);
        }
        mainConsumer = consumers.keySet().iterator().next();
        merchants = list(seed.getJSONArray("merchants"));
        couponsets = list(seed.getJSONArray("couponsets"));
        coupons = list(seed.getJSONArray("coupons"));
        sharing = list(seed.getJSONArray("sharing_history"));
        campaigns = list(seed.getJSONArray("campaigns"));
        ccmsOffers = list(seed.getJSONArray("ccms_offers"));
        beacons = list(seed.getJSONArray("beacons"));
        pois = seed.getJSONArray("pois");
    }

    // ---------------------------------------------------------------- entry point

    /**
     * Parses, authenticates and dispatches one POSTed body. {@code h} holds lower-cased header
     * names.
     */
    synchronized Reply handle(String body, Map<String, String> h) {
        Object parsed;
        try {
            String t = body.trim();
            parsed = t.startsWith("[") ? new JSONArray(t) : new JSONObject(t);
        } catch (JSONException e) {
            return error(400, "body is not JSON: " + e.getMessage());
        }
        String route = parsed instanceof JSONArray ? "batch" : route((JSONObject) parsed);
        if (route == null) {
            return error(400, "no handler for this body");
        }

        Device caller = null;
        String webId = h.get("loyalty-web-id");
        if (webId != null) {
            caller = byWebId.get(webId);
            if (caller == null) {
                return error(401, "unknown loyalty-web-id");
            }
            String expected = sha256(caller.apiKey + nz(h.get("loyalty-date")));
            if (!expected.equals(h.get("loyalty-signature"))) {
                return error(401, "bad loyalty-signature");
            }
        }
        boolean open = route.equals("status") || route.equals("info") || route.equals("update")
                || route.equals("register");
        if (!open && caller == null) {
            return error(401, "this call needs a registered device (loyalty-web-id)");
        }
        log(route, parsed);

        try {
            return new Reply(200, dispatch(route, parsed, h, caller));
        } catch (HttpError e) {
            return error(e.code, e.getMessage());
        } catch (JSONException e) {
            return error(400, "malformed body: " + e.getMessage());
        }
    }

    private JSONObject dispatch(String route, Object parsed, Map<String, String> h, Device caller) throws JSONException {
        if (parsed instanceof JSONArray) {
            return batch((JSONArray) parsed, caller);
        }
        JSONObject b = (JSONObject) parsed;
        switch (route) {
            case "status": return appStatus(device(h, caller, false));
            case "info": return appInfo(device(h, caller, true), b.getJSONObject("application"));
            case "update": return deviceUpdate(device(h, caller, true), b.getJSONObject("device"));
            case "register": return register(h, b.getJSONObject("device"));
            case "handle_user_details": return userDetails(caller);
            case "integration": return steps(caller, b.getJSONObject("consumer_data"));
            case "retrieve": return campaigns();
            case "get_user_coupons": return userCoupons(caller);
            case "retrieve_coupon": return retrieveCoupon(caller, b);
            case "add_product": return addProduct(caller, b.getJSONObject("wallet"));
            case "share": return share(caller, b.getJSONObject("coupon"));
            case "sharing_history": return sharingHistory(caller);
            case "shops": return shops(b);
            case "couponsets": return couponsets(b);
            case "tracking": return tracking(caller, b.getJSONObject("geofencing"));
            case "get_pois": return ok().put("context", new JSONObject().put("MAPP_GEOFENCING", copy(pois)));
            case "beacon": return beacon(b.getJSONObject("beacon"));
            default: throw new HttpError(400, "no handler for " + route);
        }
    }

    /** Names the call a body makes, by wrapper key or top-level action; null if none. */
    private static String route(JSONObject b) {
        String[][] wrappers = {
                {"application", "status", "info"}, {"device", "update", "register"},
                {"consumer_data", "handle_user_details", "integration"}, {"wallet", "add_product"},
                {"coupon", "share"}, {"geofencing", "tracking", "get_pois"}, {"beacon", "beacon"}};
        for (String[] w : wrappers) {
            JSONObject inner = b.optJSONObject(w[0]);
            if (inner != null) {
                String action = inner.optString("action");
                for (int i = 1; i < w.length; i++) {
                    if (w[i].equals(action)) {
                        return action;
                    }
                }
                return null;
            }
        }
        switch (b.optString("action")) {
            case "retrieve": case "get_user_coupons": case "retrieve_coupon": case "sharing_history":
                return b.optString("action");
            case "get_by_parent": return "shops";
            case "retrieve_multilingual": return b.has("visible") ? "couponsets" : "shops";
            default: return null;
        }
    }

    // ---------------------------------------------------------------- application status and info, device registration and info

    private JSONObject appStatus(Device d) throws JSONException {
        JSONObject status = new JSONObject()
                .put("has_application_info", d != null && d.appInfo != null)
                .put("has_device_info", d != null && d.deviceInfo != null)
                .put("is_warped", d != null && d.webId != null);
        return ok().put("context", new JSONObject()
                .putOpt("application_data", appData == null ? null : new JSONObject(appData.toString()))
                .put("device_status", status));
    }

    private JSONObject appInfo(Device d, JSONObject info) throws JSONException {
        d.appInfo = info;
        return ok();
    }

    private JSONObject deviceUpdate(Device d, JSONObject info) throws JSONException {
        d.deviceInfo = info;
        return ok();
    }

    private JSONObject register(Map<String, String> h, JSONObject info) throws JSONException {
        String id = nz(h.get("unique-device-id"));
        if (id.isEmpty()) {
            id = info.optString("unique_device_id");
        }
        if (id.isEmpty()) {
            throw new HttpError(400, "register needs a unique-device-id");
        }
        Device d = devices.computeIfAbsent(id, Device::new);
        if (d.webId == null) {
            d.webId = "web-" + hex(12);
            d.apiKey = hex(32);
            d.consumerUuid = mainConsumer;
            byWebId.put(d.webId, d);
        }
        d.deviceInfo = info;
        return ok().put("context", new JSONObject().put("web_id", d.webId).put("api_key", d.apiKey));
    }

    /** The calling device: by unique-device-id header, else the web id's device. */
    private Device device(Map<String, String> h, Device caller, boolean create) {
        String id = h.get("unique-device-id");
        if (id == null || id.isEmpty()) {
            if (caller != null) {
                return caller;
            }
            if (create) {
                throw new HttpError(400, "missing unique-device-id header");
            }
            return null;
        }
        return create ? devices.computeIfAbsent(id, Device::new) : devices.get(id);
    }

    // ---------------------------------------------------------------- consumer details and steps

    private JSONObject userDetails(Device caller) throws JSONException {
        JSONObject c = consumers.get(caller.consumerUuid);
        return ok().put("result", out(c, "profile_metadata"));
    }

    private JSONObject steps(Device caller, JSONObject req) throws JSONException {
        if (!"steps".equals(req.optString("method")) || !"add".equals(req.optString("operation"))) {
            throw new HttpError(400, "unsupported integration " + req.optString("method"));
        }
        JSONObject c = consumers.get(caller.consumerUuid);
        long total = c.optLong("_steps") + req.getJSONObject("data").getLong("counter");
        c.put("_steps", total);
        return ok().put("result", new JSONObject().put("steps", total));
    }

    // ---------------------------------------------------------------- campaigns

    /** The campaigns, and the CCMS offers: those tied to a campaign's session, and standalone ones ("NA"). */
    private JSONObject campaigns() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : campaigns) {
            list.put(out(c, "extra_fields", "campaign_type_settings")
                    .put("index_url", base + "/api/session/" + c.getString("session_uuid")));
        }
        JSONArray offers = new JSONArray();
        for (JSONObject o : ccmsOffers) {
            String session = o.getString("Session_ID");
            if (session.equals("NA") || find(campaigns, "session_uuid", session) != null) {
                offers.put(out(o));
            }
        }
        return ok().put("context", new JSONObject()
                .put("MAPP_CAMPAIGNING", new JSONObject().put("campaigns", list).put("ccms_offers", offers)));
    }

    // ---------------------------------------------------------------- user coupons and coupon retrieval

    private JSONObject userCoupons(Device caller) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : coupons) {
            if (caller.consumerUuid.equals(c.getString("_owner"))) {
                list.put(couponOut(c));
            }
        }
        return ok().put("result", list);
    }

    /** A coupon as sent: couponset fields, overlaid by the coupon's own; status 0 once expired. */
    private JSONObject couponOut(JSONObject c) throws JSONException {
        JSONObject set = find(couponsets, "uuid", c.getString("couponset_uuid"));
        JSONObject o = new JSONObject();
        if (set != null) {
            o.put("name", set.optString("name")).put("description", set.optString("description"))
                    .put("discount", set.optString("discount")).put("image", set.optString("img_preview"))
                    .put("category", set.optString("category")).put("inner_text", set.optString("inner_text"))
                    .put("merchant_uuid", set.optString("merchant_uuid"));
        }
        copyPublic(c, o);
        o.put("barcode", c.getString("coupon"));
        if (!o.has("changes_dates")) {
            o.put("changes_dates", new JSONObject().put("created", c.optString("created")));
        }
        if (o.optInt("status") == 1 && before(o.optString("expiration"), new Date())) {
            o.put("status", 0);
        }
        return o;
    }

    private JSONObject retrieveCoupon(Device caller, JSONObject req) throws JSONException {
        JSONObject set = find(couponsets, "uuid", req.optString("coupon_set"));
        if (set == null || !set.optBoolean("buyable")) {
            return status(3, "This coupon set cannot be retrieved");
        }
        JSONObject consumer = consumers.get(caller.consumerUuid);
        int cost = set.optInt("points");
        if (consumer.optDouble("user_points", 0) < cost) {
            return status(5, "Not enough points: " + cost + " needed, "
                    + (long) consumer.optDouble("user_points", 0) + " available");
        }
        consumer.put("user_points", consumer.optDouble("user_points", 0) - cost);
        consumer.put("redeemed_points", consumer.optDouble("redeemed_points", 0) + cost);
        consumer.put("burnt_points", consumer.optDouble("burnt_points", 0) + cost);
        String now = now();
        JSONObject coupon = new JSONObject()
                .put("_owner", caller.consumerUuid)
                .put("_communication_uuid", req.optString("communication_uuid"))
                .put("_extra_data", req.optJSONObject("extra_data"))
                .put("coupon", newCode())
                .put("couponset_uuid", set.getString("uuid"))
                .put("status", 1)
                .put("created", now)
                .put("expiration", expirationOf(set))
                .put("transaction_uuid", hex(16))
                .put("transaction_date", now);
        coupons.add(coupon);
        return ok().put("result", couponOut(coupon));
    }

    /** A fresh EAN-13 (12 digits + check digit) that no coupon has. */
    private String newCode() {
        String code;
        do {
            String base = String.format(Locale.ROOT, "52000020%04d", nextCode++);
            int sum = 0;
            for (int i = 0; i < 12; i++) {
                sum += (base.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            }
            code = base + (10 - sum % 10) % 10;
        } while (find(coupons, "coupon", code) != null);
        return code;
    }

    // ---------------------------------------------------------------- wallet products

    private JSONObject addProduct(Device caller, JSONObject req) throws JSONException {
        String comm = req.optString("communication_uuid");
        if (find(campaigns, "session_uuid", comm) == null) {
            return status(2, "Unknown communication " + comm);
        }
        String msisdn = req.optJSONObject("extra_data") == null ? "" : req.getJSONObject("extra_data").optString("user_msisdn");
        for (JSONObject a : activations) {
            if (a.getString("communication_uuid").equals(comm) && a.getString("msisdn").equals(msisdn)) {
                return status(2, "The offer is already active on " + msisdn);
            }
        }
        activations.add(new JSONObject().put("consumer", caller.consumerUuid)
                .put("product_uuid", req.optString("product_uuid")).put("communication_uuid", comm).put("msisdn", msisdn)
                .put("extra_data", req.optJSONObject("extra_data")).put("date", now()));
        return ok();
    }

    // ---------------------------------------------------------------- coupon sharing and its history

    private JSONObject share(Device caller, JSONObject req) throws JSONException {
        String receiverMsisdn = req.optString("receiver_msisdn");
        JSONObject receiver = consumerByMsisdn(receiverMsisdn);
        if (receiver == null) {
            return status(4, "The number " + receiverMsisdn + " does not belong to a member, so the coupon cannot be shared with it.");
        }
        if (receiver.getString("uuid").equals(caller.consumerUuid)) {
            return status(4, "You cannot share a coupon with your own number.");
        }
        JSONObject coupon = find(coupons, "coupon", req.optString("coupon"));
        if (coupon == null || !caller.consumerUuid.equals(coupon.getString("_owner"))
                || couponOut(coupon).optInt("status") != 1) {
            return status(2, "Coupon " + req.optString("coupon") + " is not an active coupon of yours");
        }
        coupon.put("_owner", receiver.getString("uuid"));
        JSONObject meta = new JSONObject().put("sender_msisdn", req.optString("sender_msisdn"))
                .put("receiver_msisdn", receiverMsisdn);
        String now = now();
        for (String[] side : new String[][]{{caller.consumerUuid, "sent"}, {receiver.getString("uuid"), "received"}}) {
            sharing.add(new JSONObject().put("_owner", side[0]).put("sharing_type", side[1])
                    .put("couponset_uuid", coupon.getString("couponset_uuid")).put("date", now)
                    .put("transaction_metadata", meta));
        }
        return ok();
    }

    private JSONObject sharingHistory(Device caller) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : sharing) {
            if (!caller.consumerUuid.equals(s.getString("_owner"))) {
                continue;
            }
            JSONObject o = out(s, "transaction_metadata");
            JSONObject set = find(couponsets, "uuid", s.getString("couponset_uuid"));
            if (set != null) {
                o.put("name", set.optString("name")).put("discount", set.optString("discount"))
                        .put("merchant_uuid", set.optString("merchant_uuid"));
            }
            list.put(o);
        }
        return ok().put("result", list);
    }

    // ---------------------------------------------------------------- shops and couponsets

    private JSONObject shops(JSONObject req) throws JSONException {
        JSONArray parents = req.optJSONArray("parent_uuids");
        boolean topLevel = "get_by_parent".equals(req.optString("action"));
        JSONArray list = new JSONArray();
        for (JSONObject m : merchants) {
            String parent = m.optString("parent");
            boolean match;
            if (topLevel) {
                match = parent.isEmpty();
            } else if (parents == null || parents.length() == 0) {
                match = !parent.isEmpty();
            } else {
                match = contains(parents, parent);
            }
            if (match && (!req.optBoolean("active") || m.optBoolean("active", true))) {
                list.put(out(m));
            }
        }
        return ok().put("context", new JSONObject().put("MAPP_SHOPS", new JSONObject().put("result", list)));
    }

    private JSONObject couponsets(JSONObject req) throws JSONException {
        JSONArray uuids = req.optJSONArray("uuids");
        JSONArray list = new JSONArray();
        for (JSONObject s : couponsets) {
            if ((req.optBoolean("active") && !s.optBoolean("active"))
                    || (req.optBoolean("visible") && !s.optBoolean("visible"))
                    || (uuids != null && !contains(uuids, s.getString("uuid")))) {
                continue;
            }
            list.put(out(s, "expiration"));
        }
        return ok().put("context", new JSONObject().put("MAPP_COUPON", list));
    }

    // ---------------------------------------------------------------- location tracking, beacons and queued micro-app batches

    private JSONObject tracking(Device caller, JSONObject req) throws JSONException {
        positions.add(new JSONObject().put("consumer", caller.consumerUuid)
                .put("lat", req.getDouble("lat")).put("lon", req.getDouble("lon")).put("date", now()));
        return ok();
    }

    private JSONObject beacon(JSONObject req) throws JSONException {
        JSONArray seen = req.optJSONArray("data");
        for (int i = 0; seen != null && i < seen.length(); i++) {
            JSONObject s = seen.getJSONObject(i);
            for (JSONObject b : beacons) {
                if (b.getString("uuid").equalsIgnoreCase(s.optString("uuid"))
                        && b.optString("major").equals(s.optString("major"))
                        && b.optString("minor").equals(s.optString("minor"))) {
                    String payload = "[" + b.getJSONObject("payload") + "]";
                    return ok().put("context", new JSONObject().put("MAPP_BEACON", payload));
                }
            }
        }
        return ok().put("context", new JSONObject());
    }

    private JSONObject batch(JSONArray batch, Device caller) throws JSONException {
        List<String[]> checked = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject e = batch.optJSONObject(i);
            if (e == null || e.length() != 1 || e.optJSONObject(e.keys().next()) == null) {
                throw new HttpError(400, "batch element " + i + " is not {\"<microapp>\":{...}}");
            }
            String app = e.keys().next();
            checked.add(new String[]{app, e.getJSONObject(app).toString()});
        }
        for (String[] e : checked) {
            JSONObject event = new JSONObject(e[1]);
            if (e[0].equals("tags") && "rewrite_tags".equals(event.optString("action"))) {
                consumers.get(caller.consumerUuid).put("_tags", event.optJSONArray("tags") == null
                        ? new JSONArray() : event.getJSONArray("tags"));
            }
        }
        return ok();
    }

    // ---------------------------------------------------------------- read-only views for the server and tests

    synchronized String sessionTitle(String uuid) {
        JSONObject c = find(campaigns, "session_uuid", uuid);
        return c == null ? null : c.optString("title");
    }

    synchronized String imageColour(String name) {
        return images.get(name);
    }

    synchronized List<JSONObject> requests(String route) {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject o : requestLog.getOrDefault(route, new ArrayList<>())) {
            copy.add(copy(o));
        }
        return copy;
    }

    synchronized void setApplicationData(JSONObject data) {
        appData = data;
    }

    synchronized List<String> tags() {
        List<String> l = new ArrayList<>();
        JSONArray t = consumers.get(mainConsumer).optJSONArray("_tags");
        for (int i = 0; t != null && i < t.length(); i++) {
            l.add(t.optString(i));
        }
        return l;
    }

    // ---------------------------------------------------------------- helpers

    private void log(String route, Object body) {
        JSONObject entry;
        try {
            entry = new JSONObject().put("route", route).put("body", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        requestLog.computeIfAbsent(route, k -> new ArrayList<>()).add(entry);
        if (body instanceof JSONObject && ((JSONObject) body).length() > 0) {
            String wrapper = ((JSONObject) body).keys().next();
            if (((JSONObject) body).optJSONObject(wrapper) != null && !wrapper.equals(route)) {
                requestLog.computeIfAbsent(wrapper, k -> new ArrayList<>()).add(entry);
            }
        }
    }

    private JSONObject consumerByMsisdn(String msisdn) throws JSONException {
        for (JSONObject c : consumers.values()) {
            if (c.optString("msisdn").equals(msisdn)) {
                return c;
            }
            JSONObject meta = c.optJSONObject("profile_metadata");
            if (meta != null && meta.optJSONArray("msisdnList") != null && contains(meta.getJSONArray("msisdnList"), msisdn)) {
                return c;
            }
        }
        return null;
    }

    private static String expirationOf(JSONObject set) {
        JSONObject exp = set.optJSONObject("expiration");
        return exp != null ? exp.optString("value") : set.optString("expiration");
    }

    /** A copy without '_' keys, with the named object/array values turned into JSON strings. */
    private static JSONObject out(JSONObject src, String... asString) throws JSONException {
        JSONObject o = new JSONObject();
        copyPublic(src, o);
        for (String k : asString) {
            Object v = o.opt(k);
            if (v instanceof JSONObject || v instanceof JSONArray) {
                o.put(k, v.toString());
            } else if (v == null) {
                o.put(k, "{}");
            }
        }
        return o;
    }

    private static void copyPublic(JSONObject src, JSONObject dst) throws JSONException {
        JSONObject c = copy(src);
        for (Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) {
                dst.put(k, c.get(k));
            }
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private static JSONObject find(List<JSONObject> l, String key, String value) {
        for (JSONObject o : l) {
            if (o.optString(key).equals(value) && !value.isEmpty()) {
                return o;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean before(String date, Date when) {
        try {
            return new SimpleDateFormat(DATE, Locale.ROOT).parse(date).before(when);
        } catch (ParseException e) {
            return false;
        }
    }

    private static String now() {
        return new SimpleDateFormat(DATE, Locale.ROOT).format(new Date());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject status(int status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    private static Reply error(int code, String msg) {
        try {
            return new Reply(code, new JSONObject().put("status", 0).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
