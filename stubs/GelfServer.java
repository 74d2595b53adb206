/*
 * Stand-in for a Graylog server's GELF HTTP input, to run by hand beside the example:
 *   java stubs/GelfServer.java [port]      (default 12201)
 * It accepts POST /gelf, prints each entry on a line and answers 202.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GelfServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12201;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gelf", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // Prints any body as it is and answers 202. The body is never parsed or checked as
            // GELF, which a Graylog input does.
            System.out.println(body.toString(StandardCharsets.UTF_8).replace('\n', ' '));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        System.out.println("GELF HTTP input on http://127.0.0.1:" + port + "/gelf");
    }
}
