/* Stand-in for Discord: a webhook endpoint on 127.0.0.1 that prints and keeps each body posted to it. */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public final class WebhookReceiver {

    private final HttpServer http;
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    private WebhookReceiver(HttpServer http) {
        this.http = http;
    }

    /**
     * Listens on 127.0.0.1 (port 0 picks a free port) and answers 204 to each POST. A running
     * stand-in server stops it when it stops.
     */
    public static WebhookReceiver start(int port) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + port, e);
        }
        WebhookReceiver receiver = new WebhookReceiver(http);
        http.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                receiver.bodies.add(body);
                StandInServer server = StandInServer.current();
                if (server != null) {
                    server.print("[discord] " + body);
                } else {
                    System.out.println("[discord] " + body);
                }
                exchange.sendResponseHeaders(204, -1);
            }
        });
        http.start();
        StandInServer server = StandInServer.current();
        if (server != null) server.attach(receiver);
        return receiver;
    }

    /** The bodies received so far, oldest first. */
    public List<String> bodies() {
        return List.copyOf(bodies);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/webhook";
    }

    public void stop() {
        http.stop(0);
    }
}
