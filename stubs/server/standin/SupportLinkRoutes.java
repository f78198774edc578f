/*
 * Stand-in server part (not a product of this project's makers, nor a copy of one): the support
 * link document on the HTTP listener, GET /demo/proposed_v2.json, answered from the "supportLinks"
 * object of the seed data ({"groups":[{"lang","name","links":[{"title","url"}]}]}).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class SupportLinkRoutes implements StandInServer.Routes {

    private final StandInServer server;

    public SupportLinkRoutes(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!method.equals("GET") || !path.equals("/demo/proposed_v2.json") || !server.data().has("supportLinks")) {
            return false;
        }
        StandInServer.send(exchange, 200, "application/json", server.data().get("supportLinks").toString());
        return true;
    }
}
