/*
 * Stand-in server part (not a product of this project's makers, nor a copy of one): the UMS
 * messaging gateway, every path under /gateway on the HTTPS listener. JSON in and out, never
 * gzipped. Every request needs Basic credentials (realm "ums"): a user's impId and its
 * "ums"."password" from the seed data, which the device config hands to the app.
 *
 * State: the "ums" object of the seed data, changed in place.
 *   version, features    what GET /gateway/version reports
 *   messages             one entry per message: msgid, thread_id, type, from (as sent), to,
 *                        members, body, lang, createdTs, updatedTs, sender (bare JID),
 *                        recipients (bare JIDs; worked out from type, to and members when absent),
 *                        readBy (the recipients that have read it)
 *   registrations        jid -> udid -> the device registration body
 *   presence             jid -> {resources: res -> {show, pri, timestamp}, super: {show, pri,
 *                        text, loc}, timestamp}
 *   contactStorage       jid -> {xml, timestamp, timestampBlob}  (XML as text, base64 on the wire)
 *   vcards               jid -> {vcard, ts}                      (XML as text, base64 on the wire)
 * Every change takes a server time that is strictly later than the one before.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UmsRoutes implements StandInServer.Routes {

    private static final String PREFIX = "/gateway/";
    private static final String OFFLINE = "unavailable";

    private final StandInServer server;
    private final JsonObject ums;
    private long lastTime;

    public UmsRoutes(StandInServer server) {
        this.server = server;
        JsonObject data = server.data();
        if (!data.has("ums")) {
            data.add("ums", new JsonObject());
        }
        ums = data.getAsJsonObject("ums");
        if (!ums.has("messages")) {
            ums.add("messages", new JsonArray());
        }
        for (String name : new String[]{"registrations", "presence", "contactStorage", "vcards"}) {
            if (!ums.has(name)) {
                ums.add(name, new JsonObject());
            }
        }
        for (JsonElement element : ums.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (!message.has("sender")) {
                message.addProperty("sender", bare(str(message, "from")));
            }
            if (!message.has("recipients")) {
                message.add("recipients", recipients(message, str(message, "sender")));
            }
            if (!message.has("readBy")) {
                message.add("readBy", new JsonArray());
            }
            lastTime = Math.max(lastTime, num(message, "updatedTs", num(message, "createdTs", 0)));
        }
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.startsWith(PREFIX)) {
            return false;
        }
        String user = authenticate(exchange);
        if (user == null) {
            return true;
        }
        String[] p = path.substring(PREFIX.length()).split("/");
        try {
            if (is(method, "GET", p, "version")) {
                version(exchange);
            } else if (is(method, "PUT", p, "v2", "registration", "*", "*")) {
                register(exchange, user, p[2], p[3]);
            } else if (is(method, "DELETE", p, "v2", "registration", "*", "*")) {
                unregister(exchange, user, p[2], p[3]);
            } else if (is(method, "GET", p, "v2", "msg", "changelog", "*", "*")) {
                messages(exchange, user, Long.parseLong(p[4]), "updatedTs");
            } else if (is(method, "GET", p, "v2", "msg", "history", "*", "*")) {
                messages(exchange, user, Long.parseLong(p[4]), "createdTs");
            } else if (is(method, "POST", p, "v2", "msg", "send", "*")) {
                sendMessage(exchange, user, p[3], body(exchange));
            } else if (is(method, "POST", p, "v2", "msg", "read", "*")) {
                markRead(exchange, user, body(exchange));
            } else if (is(method, "POST", p, "v2", "userinfo", "vcard")) {
                getVCards(exchange, body(exchange));
            } else if (is(method, "PUT", p, "v2", "userinfo", "vcard", "*")) {
                setVCard(exchange, user, p[3], body(exchange));
            } else if (is(method, "PUT", p, "v2", "userinfo", "contactstorage", "*")) {
                setContactStorage(exchange, user, p[3], body(exchange));
            } else if (is(method, "GET", p, "userinfo", "contactstorage", "*")) {
                getContactStorage(exchange, user, Long.parseLong(p[2]));
            } else if (is(method, "POST", p, "presence", "get")) {
                getPresence(exchange, body(exchange));
            } else if (is(method, "PUT", p, "presence", "set", "*")) {
                setPresence(exchange, user, p[2], body(exchange));
            } else if (is(method, "GET", p, "superpresence", "*")) {
                getSuperPresence(exchange, user, p[1]);
            } else if (is(method, "POST", p, "superpresence", "*", "*")) {
                return superPresence(exchange, user, method, p[1], body(exchange));
            } else if (is(method, "DELETE", p, "superpresence", "*", "*")) {
                return superPresence(exchange, user, method, p[1], null);
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            error(exchange, 400, "bad timestamp");
        } catch (BadRequest e) {
            error(exchange, 400, e.getMessage());
        }
        return true;
    }

    /** Whether the request has the method and the path segments ("*" matches any one). */
    private static boolean is(String method, String expected, String[] segments, String... pattern) {
        if (!method.equals(expected) || segments.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    // Authentication

    /** The impId of the user whose UMS credentials the request carries, or null after a 401. */
    private String authenticate(HttpExchange exchange) throws IOException {
        String[] credentials = StandInServer.basicCredentials(exchange, "ums");
        if (credentials == null) {
            return null;
        }
        JsonObject user = user(credentials[0]);
        JsonObject umsAccount = user == null ? null : user.getAsJsonObject("ums");
        if (umsAccount != null && credentials[1].equals(str(umsAccount, "password"))) {
            return str(user, "impId");
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ums\"");
        StandInServer.send(exchange, 401, "text/plain", "");
        return null;
    }

    private JsonObject user(String impId) {
        for (JsonElement element : server.data().getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (impId != null && impId.equalsIgnoreCase(str(user, "impId"))) {
                return user;
            }
        }
        return null;
    }

    /** The impId as the seed data writes it when the JID is a user's, else the JID itself. */
    private String canonical(String jid) {
        JsonObject user = user(jid);
        return user == null ? jid : str(user, "impId");
    }

    // Version and registration

    private void version(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("version", ums.has("version") ? str(ums, "version") : "3.0.0");
        JsonObject features = new JsonObject();
        features.add("system", ums.has("features") ? ums.get("features") : new JsonArray());
        answer.add("features", features);
        ok(exchange, answer);
    }

    private void register(HttpExchange exchange, String user, String jid, String udid) throws IOException {
        if (!user.equalsIgnoreCase(jid)) {
            error(exchange, 403, "not your jid");
            return;
        }
        JsonObject device = body(exchange);
        device.addProperty("registeredTs", now());
        entry(ums.getAsJsonObject("registrations"), user, true).add(udid, device);
        JsonObject answer = new JsonObject();
        answer.addProperty("jid", user);
        answer.addProperty("udid", udid);
        ok(exchange, answer);
    }

    private void unregister(HttpExchange exchange, String user, String jid, String udid) throws IOException {
        JsonObject devices = entry(ums.getAsJsonObject("registrations"), jid, false);
        if (!user.equalsIgnoreCase(jid)) {
            error(exchange, 403, "not your jid");
        } else if (devices == null || devices.remove(udid) == null) {
            error(exchange, 404, "device not registered");
        } else {
            ok(exchange, new JsonObject());
        }
    }

    // Messages

    /** Messages of the user changed (or created) after the time, oldest first. */
    private void messages(HttpExchange exchange, String user, long since, final String timeField) throws IOException {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : ums.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (isParty(message, user) && num(message, timeField, 0) > since) {
                found.add(message);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(num(a, timeField, 0), num(b, timeField, 0));
            }
        });
        JsonArray views = new JsonArray();
        long latest = since;
        for (JsonObject message : found) {
            views.add(view(message, user));
            latest = Math.max(latest, num(message, timeField, 0));
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", views);
        JsonObject status = status(0, "OK");
        status.addProperty("latestTime", latest);
        answer.add("status", status);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private void sendMessage(HttpExchange exchange, String user, String udid, JsonObject body) throws IOException {
        JsonObject sent = body.has("message") && body.get("message").isJsonObject() ? body.getAsJsonObject("message") : null;
        if (sent == null || str(sent, "type") == null || str(sent, "body") == null) {
            throw new BadRequest("message with type and body expected");
        }
        String from = str(sent, "from");
        if (from != null && !bare(from).equalsIgnoreCase(user)) {
            error(exchange, 403, "from is not the signed-in user");
            return;
        }
        String msgid = str(sent, "msgid") == null ? UUID.randomUUID().toString() : str(sent, "msgid");
        long time = now();
        JsonObject message = new JsonObject();
        message.addProperty("msgid", msgid);
        for (String name : new String[]{"thread_id", "type", "to", "members", "guestFirst", "guestLast", "body", "lang", "domain"}) {
            if (sent.has(name) && !sent.get(name).isJsonNull()) {
                message.add(name, sent.get(name));
            }
        }
        message.addProperty("from", from == null ? user + "/" + udid : from);
        message.addProperty("createdTs", num(sent, "createdTs", time));
        message.addProperty("updatedTs", time);
        message.addProperty("sender", user);
        message.add("recipients", recipients(message, user));
        message.add("readBy", new JsonArray());

        JsonArray messages = ums.getAsJsonArray("messages");
        int index = indexOf(messages, msgid);
        if (index < 0) {
            messages.add(message);
        } else if (user.equalsIgnoreCase(str(messages.get(index).getAsJsonObject(), "sender"))) {
            // A resend of a message that failed before: the stored one is replaced.
            messages.set(index, message);
        } else {
            error(exchange, 409, "msgid in use");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("msgid", msgid);
        answer.add("recipients", message.get("recipients"));
        ok(exchange, answer);
    }

    /** Marks the listed messages, or with from "all" every message, read for the user. */
    private void markRead(HttpExchange exchange, String user, JsonObject body) throws IOException {
        boolean all = "all".equalsIgnoreCase(str(body, "from"));
        Set<String> ids = new LinkedHashSet<String>();
        if (body.has("messages") && body.get("messages").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("messages")) {
                if (element.isJsonObject()) {
                    String id = str(element.getAsJsonObject(), "msgId");
                    ids.add(id != null ? id : str(element.getAsJsonObject(), "msgid"));
                }
            }
        }
        int marked = 0;
        for (JsonElement element : ums.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if ((all || ids.contains(str(message, "msgid"))) && contains(message.getAsJsonArray("recipients"), user)
                    && !contains(message.getAsJsonArray("readBy"), user)) {
                message.getAsJsonArray("readBy").add(new JsonPrimitive(user));
                message.addProperty("updatedTs", now());
                marked++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("marked", marked);
        ok(exchange, answer);
    }

    /**
     * Who gets the message: the addressee of a chat; the members of the group types (the
     * owner, from the hex part of the room address, for a room message without members); a
     * name without "@" stands for every user of that domain (broadcast to all). Never the
     * sender.
     */
    private JsonArray recipients(JsonObject message, String sender) {
        Set<String> names = new LinkedHashSet<String>();
        String type = str(message, "type");
        String to = str(message, "to");
        if ("chat".equalsIgnoreCase(type)) {
            names.add(bare(to));
        } else {
            if (message.has("members") && message.get("members").isJsonArray()) {
                for (JsonElement member : message.getAsJsonArray("members")) {
                    names.add(bare(member.isJsonObject() ? str(member.getAsJsonObject(), "jid") : member.getAsString()));
                }
            } else if ("groupchat".equalsIgnoreCase(type)) {
                names.add(roomOwner(to));
            }
            if (to != null && to.indexOf('@') < 0) {
                names.add(to);
            }
        }
        JsonArray result = new JsonArray();
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            List<String> expanded = new ArrayList<String>();
            if (name.indexOf('@') < 0) {
                for (JsonElement element : server.data().getAsJsonArray("users")) {
                    String impId = str(element.getAsJsonObject(), "impId");
                    if (impId != null && impId.toLowerCase().endsWith("@" + name.toLowerCase())) {
                        expanded.add(impId);
                    }
                }
            } else {
                expanded.add(canonical(name));
            }
            for (String jid : expanded) {
                if (!jid.equalsIgnoreCase(sender) && !contains(result, jid)) {
                    result.add(new JsonPrimitive(jid));
                }
            }
        }
        return result;
    }

    /** The owner of "name-myroom-HEX@host" or "name-unique-HEX@host": HEX is its JID in UTF-8. */
    private static String roomOwner(String room) {
        if (room == null) {
            return null;
        }
        int start = room.indexOf("-myroom-");
        start = start >= 0 ? start + 8 : room.indexOf("-unique-") >= 0 ? room.indexOf("-unique-") + 8 : -1;
        int end = room.indexOf('@');
        if (start < 0 || end <= start || (end - start) % 2 != 0) {
            return null;
        }
        try {
            byte[] bytes = new byte[(end - start) / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(room.substring(start + 2 * i, start + 2 * i + 2), 16);
            }
            return new String(bytes, StandInServer.UTF8);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The message as the user sees it. The sender's copy keeps from and to as sent and is read;
     * a recipient's copy comes from the bare sender (a room message from the room, with the
     * sender as participant) and is read once the recipient marked it.
     */
    private JsonObject view(JsonObject message, String user) {
        JsonObject view = new JsonObject();
        for (String name : new String[]{"msgid", "thread_id", "type", "members", "guestFirst", "guestLast", "body", "lang",
                "domain", "createdTs", "updatedTs"}) {
            if (message.has(name)) {
                view.add(name, message.get(name));
            }
        }
        String sender = str(message, "sender");
        boolean isSender = user.equalsIgnoreCase(sender);
        if (isSender) {
            view.add("from", message.get("from"));
            if (message.has("to")) {
                view.add("to", message.get("to"));
            }
        } else if ("groupchat".equalsIgnoreCase(str(message, "type"))) {
            view.add("from", message.get("to"));
            view.addProperty("to", user);
            view.addProperty("participant", sender);
        } else if ("chat".equalsIgnoreCase(str(message, "type"))) {
            view.addProperty("from", sender);
            view.addProperty("to", user);
        } else {
            view.addProperty("from", sender);
            if (message.has("to")) {
                view.add("to", message.get("to"));
            }
        }
        view.addProperty("isSender", isSender);
        view.addProperty("read", isSender || contains(message.getAsJsonArray("readBy"), user));
        return view;
    }

    private static boolean isParty(JsonObject message, String user) {
        return user.equalsIgnoreCase(str(message, "sender")) || contains(message.getAsJsonArray("recipients"), user);
    }

    private static int indexOf(JsonArray messages, String msgid) {
        for (int i = 0; i < messages.size(); i++) {
            if (msgid.equals(str(messages.get(i).getAsJsonObject(), "msgid"))) {
                return i;
            }
        }
        return -1;
    }

    // Presence

    private void getPresence(HttpExchange exchange, JsonObject body) throws IOException {
        JsonArray users = new JsonArray();
        if (body.has("jids") && body.get("jids").isJsonArray()) {
            for (JsonElement jid : body.getAsJsonArray("jids")) {
                // A contact without an IM address is listed as null: it has no presence.
                if (!jid.isJsonNull()) {
                    users.add(aggregate(bare(jid.getAsString())));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        ok(exchange, answer);
    }

    /** One resource of the user comes online (or changes), or goes offline with show "unavailable" (any case). */
    private void setPresence(HttpExchange exchange, String user, String jid, JsonObject body) throws IOException {
        if (!user.equalsIgnoreCase(bare(jid))) {
            error(exchange, 403, "not your jid");
            return;
        }
        JsonObject presence = presence(user);
        String res = str(body, "res") == null ? "default" : str(body, "res");
        String show = str(body, "show");
        JsonObject resources = presence.getAsJsonObject("resources");
        long time = now();
        if (show == null || OFFLINE.equalsIgnoreCase(show)) {
            resources.remove(res);
        } else {
            JsonObject resource = new JsonObject();
            resource.addProperty("show", show);
            resource.addProperty("pri", num(body, "pri", num(body, "priority", 0)));
            resource.addProperty("timestamp", time);
            resources.add(res, resource);
        }
        presence.addProperty("timestamp", time);
        JsonObject answer = new JsonObject();
        answer.add("presence", aggregate(user));
        ok(exchange, answer);
    }

    private void getSuperPresence(HttpExchange exchange, String user, String udid) throws IOException {
        JsonObject presence = presence(user);
        JsonObject superPresence = new JsonObject();
        superPresence.addProperty("jid", user);
        superPresence.addProperty("res", udid);
        for (Map.Entry<String, JsonElement> field : presence.getAsJsonObject("super").entrySet()) {
            superPresence.add(field.getKey(), field.getValue());
        }
        superPresence.addProperty("timestamp", num(presence, "timestamp", 0));
        JsonObject answer = new JsonObject();
        answer.add("superPresence", superPresence);
        ok(exchange, answer);
    }

    /** POST or DELETE of the free text, location, location text or show of the super presence. */
    private boolean superPresence(HttpExchange exchange, String user, String method, String part, JsonObject body)
            throws IOException {
        JsonObject presence = presence(user);
        JsonObject settings = presence.getAsJsonObject("super");
        boolean post = method.equals("POST");
        if (part.equals("freetext")) {
            if (!post) {
                settings.remove("text");
            } else if (str(body, "freeText") == null) {
                throw new BadRequest("freeText expected");
            } else {
                settings.addProperty("text", str(body, "freeText"));
            }
        } else if (part.equals("location")) {
            if (!post) {
                settings.remove("loc");
            } else if (!body.has("location") || !body.get("location").isJsonObject()) {
                throw new BadRequest("location expected");
            } else {
                JsonObject location = location(settings);
                for (Map.Entry<String, JsonElement> field : body.getAsJsonObject("location").entrySet()) {
                    location.add(field.getKey(), field.getValue());
                }
            }
        } else if (part.equals("locationtext") && post) {
            if (str(body, "text") == null) {
                throw new BadRequest("text expected");
            }
            JsonObject location = location(settings);
            location.addProperty("loctext", str(body, "text"));
            if (str(body, "timeZone") != null) {
                location.addProperty("tz", str(body, "timeZone"));
            }
        } else if (part.equals("show")) {
            if (!post) {
                settings.remove("show");
                settings.remove("pri");
            } else if (str(body, "show") == null) {
                throw new BadRequest("show expected");
            } else {
                settings.addProperty("show", str(body, "show"));
                settings.addProperty("pri", num(body, "priority", 0));
            }
        } else {
            return false;
        }
        presence.addProperty("timestamp", now());
        ok(exchange, new JsonObject());
        return true;
    }

    /**
     * The presence others see: the online resource of highest priority, its show replaced by the
     * super presence show while the user is online, with the free text and location of the super
     * presence; "unavailable" with no resource online.
     */
    private JsonObject aggregate(String jid) {
        JsonObject presence = entry(ums.getAsJsonObject("presence"), jid, false);
        JsonObject result = new JsonObject();
        result.addProperty("jid", canonical(jid));
        String bestRes = null;
        JsonObject best = null;
        if (presence != null && presence.has("resources")) {
            for (Map.Entry<String, JsonElement> resource : presence.getAsJsonObject("resources").entrySet()) {
                JsonObject value = resource.getValue().getAsJsonObject();
                if (best == null || num(value, "pri", 0) > num(best, "pri", 0)) {
                    bestRes = resource.getKey();
                    best = value;
                }
            }
        }
        JsonObject settings = presence != null && presence.has("super") ? presence.getAsJsonObject("super") : new JsonObject();
        if (best == null) {
            result.addProperty("show", OFFLINE);
            result.addProperty("pri", 0);
        } else {
            result.addProperty("res", bestRes);
            boolean override = settings.has("show");
            result.addProperty("show", override ? str(settings, "show") : str(best, "show"));
            result.addProperty("pri", override ? num(settings, "pri", 0) : num(best, "pri", 0));
        }
        if (settings.has("text")) {
            result.add("text", settings.get("text"));
        }
        if (settings.has("loc")) {
            result.add("loc", settings.get("loc"));
        }
        result.addProperty("timestamp", presence == null ? 0 : num(presence, "timestamp", 0));
        return result;
    }

    private JsonObject presence(String user) {
        JsonObject presence = entry(ums.getAsJsonObject("presence"), user, true);
        if (!presence.has("resources")) {
            presence.add("resources", new JsonObject());
        }
        if (!presence.has("super")) {
            presence.add("super", new JsonObject());
        }
        return presence;
    }

    private static JsonObject location(JsonObject settings) {
        if (!settings.has("loc")) {
            settings.add("loc", new JsonObject());
        }
        return settings.getAsJsonObject("loc");
    }

    // Contact storage and vCards

    /** The whole document when it changed after the asked time, else an empty one; always its time. */
    private void getContactStorage(HttpExchange exchange, String user, long since) throws IOException {
        JsonObject storage = entry(ums.getAsJsonObject("contactStorage"), user, true);
        if (!storage.has("xml")) {
            storage.addProperty("xml", "<addressbook timestamp=\"\"><contacts></contacts><groups></groups><favourites></favourites></addressbook>");
            storage.addProperty("timestamp", now());
        }
        long timestamp = num(storage, "timestamp", 0);
        JsonObject answer = new JsonObject();
        answer.addProperty("contactStorage", since < timestamp ? encode(str(storage, "xml")) : "");
        answer.addProperty("timestamp", timestamp);
        ok(exchange, answer);
    }

    private void setContactStorage(HttpExchange exchange, String user, String jid, JsonObject body) throws IOException {
        if (!user.equalsIgnoreCase(jid)) {
            error(exchange, 403, "not your jid");
            return;
        }
        String xml = decode(str(body, "contactStorage"));
        if (xml == null || !xml.trim().startsWith("<")) {
            throw new BadRequest("base64 encoded contact storage XML expected");
        }
        JsonObject storage = entry(ums.getAsJsonObject("contactStorage"), user, true);
        long timestamp = now();
        storage.addProperty("xml", xml);
        storage.addProperty("timestamp", timestamp);
        String blob = decode(str(body, "timestampBlob"));
        if (blob != null) {
            storage.addProperty("timestampBlob", blob);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("timestamp", timestamp);
        ok(exchange, answer);
    }

    /** The vCards newer than the timestamp asked with each JID. */
    private void getVCards(HttpExchange exchange, JsonObject body) throws IOException {
        JsonArray vcards = new JsonArray();
        if (body.has("vcards") && body.get("vcards").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("vcards")) {
                JsonObject asked = element.getAsJsonObject();
                String jid = str(asked, "jid");
                JsonObject stored = jid == null ? null : entry(ums.getAsJsonObject("vcards"), jid, false);
                long held;
                try {
                    held = str(asked, "ts") == null ? 0 : Long.parseLong(str(asked, "ts"));
                } catch (NumberFormatException e) {
                    held = 0;
                }
                if (stored != null && num(stored, "ts", 0) > held) {
                    JsonObject vcard = new JsonObject();
                    vcard.addProperty("jid", canonical(jid));
                    vcard.addProperty("vcard", encode(str(stored, "vcard")));
                    vcard.addProperty("ts", num(stored, "ts", 0));
                    vcards.add(vcard);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("vcards", vcards);
        ok(exchange, answer);
    }

    private void setVCard(HttpExchange exchange, String user, String jid, JsonObject body) throws IOException {
        if (!user.equalsIgnoreCase(jid)) {
            error(exchange, 403, "not your jid");
            return;
        }
        String xml = decode(str(body, "vcard"));
        if (xml == null || !xml.trim().startsWith("<")) {
            throw new BadRequest("base64 encoded vCard XML expected");
        }
        JsonObject stored = entry(ums.getAsJsonObject("vcards"), user, true);
        long ts = now();
        stored.addProperty("vcard", xml);
        stored.addProperty("ts", ts);
        if (str(body, "udid") != null) {
            stored.addProperty("udid", str(body, "udid"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ts", ts);
        ok(exchange, answer);
    }

    // Helpers

    private static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    /** A server time strictly later than every one handed out before. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = StandInServer.body(exchange);
        try {
            JsonElement element = new JsonParser().parse(text.isEmpty() ? "{}" : text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new BadRequest("JSON object expected");
    }

    private static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        return status;
    }

    private static void ok(HttpExchange exchange, JsonObject answer) throws IOException {
        answer.add("status", status(0, "OK"));
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("status", status(code, message));
        StandInServer.send(exchange, code, "application/json", answer.toString());
    }

    /** The member of the map whose name equals the key ignoring case; made when asked to. */
    private static JsonObject entry(JsonObject map, String key, boolean create) {
        for (Map.Entry<String, JsonElement> member : map.entrySet()) {
            if (member.getKey().equalsIgnoreCase(key)) {
                return member.getValue().getAsJsonObject();
            }
        }
        if (!create) {
            return null;
        }
        JsonObject value = new JsonObject();
        map.add(key, value);
        return value;
    }

    private static boolean contains(JsonArray array, String jid) {
        if (array != null) {
            for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
                if (it.next().getAsString().equalsIgnoreCase(jid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String str(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    private static long num(JsonObject object, String name, long fallback) {
        JsonElement element = object == null ? null : object.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsLong();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandInServer.UTF8));
    }

    private static String decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandInServer.UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
