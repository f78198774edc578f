/*
 * Stand-in server part (not a product of this project's makers, nor a copy of one): the Hub on
 * the HTTP listener. POST /hub/login/ trades an XSP login token that the XSI part issued to the
 * user (kept in the user's "loginTokens") for a hub login token that lives an hour; the settings
 * page (/hub/settings) and the contextual gadget (/hub/gadget) are served only with a valid
 * hubLoginToken query parameter, 401 otherwise. Hub tokens live in memory only.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HubRoutes implements StandInServer.Routes {

    static final int MAX_AGE_SECONDS = 3600;

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    /** hub login token -> {user id, expiry in ms} */
    private final Map<String, Object[]> tokens = new HashMap<String, Object[]>();

    public HubRoutes(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path) throws IOException {
        if (method.equals("POST") && (path.equals("/hub/login/") || path.equals("/hub/login"))) {
            login(exchange);
        } else if (method.equals("GET") && (path.equals("/hub/settings") || path.equals("/hub/settings/"))) {
            page(exchange, false);
        } else if (method.equals("GET") && (path.equals("/hub/gadget") || path.equals("/hub/gadget/"))) {
            page(exchange, true);
        } else {
            return false;
        }
        return true;
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = new JsonParser().parse(StandInServer.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":\"JSON object expected\"}");
            return;
        }
        String id = UmsRoutes.str(request, "id");
        String xspLoginToken = UmsRoutes.str(request, "xspLoginToken");
        JsonObject user = userWithToken(id, xspLoginToken);
        if (user == null) {
            StandInServer.send(exchange, 403, "application/json", "{\"error\":\"XSP login token not valid for this user\"}");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), new Object[]{UmsRoutes.str(user, "userId"),
                System.currentTimeMillis() + MAX_AGE_SECONDS * 1000L});
        JsonObject answer = new JsonObject();
        answer.addProperty("hubLoginToken", token.toString());
        answer.addProperty("maxAge", MAX_AGE_SECONDS);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    /** The user whose id is given and to whom XSI issued the token, or null. */
    private JsonObject userWithToken(String id, String xspLoginToken) {
        if (id == null || xspLoginToken == null) {
            return null;
        }
        for (JsonElement element : server.data().getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (id.equalsIgnoreCase(UmsRoutes.str(user, "userId")) && user.has("loginTokens")
                    && user.get("loginTokens").isJsonArray()) {
                JsonArray issued = user.getAsJsonArray("loginTokens");
                for (JsonElement token : issued) {
                    String value = token.isJsonObject() ? UmsRoutes.str(token.getAsJsonObject(), "token")
                            : token.getAsString();
                    if (xspLoginToken.equals(value)) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    private void page(HttpExchange exchange, boolean gadget) throws IOException {
        String token = queryParameter(exchange.getRequestURI().getRawQuery(), "hubLoginToken");
        Object[] issued = token == null ? null : tokens.get(token);
        if (issued == null || (Long) issued[1] < System.currentTimeMillis()) {
            StandInServer.send(exchange, 401, "text/html",
                    "<html><body><p>Hub login token missing or expired.</p></body></html>");
            return;
        }
        String user = escape(String.valueOf(issued[0]));
        String page;
        if (gadget) {
            page = "<html><head><title>Hub gadget</title></head><body><h1>Conversation</h1>"
                    + "<p id=\"user\">Signed in as " + user + "</p>"
                    + "<p id=\"buddy\">Waiting for the conversation...</p>"
                    + "<script>window.addEventListener('message', function (e) {"
                    + " var d = typeof e.data === 'string' ? JSON.parse(e.data) : e.data;"
                    + " var b = d && d.buddy;"
                    + " document.getElementById('buddy').textContent = b"
                    + " ? 'Chat with ' + (b.displayName || b.impId || b.id) : 'No contact data';"
                    + "});</script></body></html>";
        } else {
            page = "<html><head><title>Hub settings</title></head><body><h1>Hub settings</h1>"
                    + "<p id=\"user\">Signed in as " + user + "</p>"
                    + "<p>Mode " + escape(String.valueOf(queryParameter(exchange.getRequestURI().getRawQuery(), "mode")))
                    + "</p></body></html>";
        }
        StandInServer.send(exchange, 200, "text/html", page);
    }

    private static String queryParameter(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            if (key.equals(name)) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
