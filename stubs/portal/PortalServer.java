// Stand-in for the portal's server, which is outside this project (start: see README). It answers
// GET /app_sync.php over HTTPS with {"notifications": [...]}, the list it is given at start, to a
// request with a session cookie (PHPSESSID), and 401 without one. Its certificate is the JVM's key
// store (javax.net.ssl.keyStore).
package portal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    public static HttpsServer start(int port, String notifications) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/app_sync.php", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !cookie.contains("PHPSESSID=")) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = ("{\"notifications\": " + notifications + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
    }
}
