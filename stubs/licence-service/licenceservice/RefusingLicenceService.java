// Stand-in for the subscription licence service that ConnectInitializationWS asks: it refuses every request with 401 Unauthorized.
package licenceservice;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class RefusingLicenceService {
    private RefusingLicenceService() {
    }

    /** Serves on 127.0.0.1 at the port (0 for a free one) until the server is stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Refusing licence service on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
