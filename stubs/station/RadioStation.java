// Stand-in for the station's server (radio.example), which can't be had here, on 127.0.0.1: ICY streams on ports
// 8002 and 8003 and the listener count on port 2199.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioStation {
    static final int META_INTERVAL = 8192;
    public final AtomicInteger[] listeners = {new AtomicInteger(), new AtomicInteger()};
    private final HttpServer[] servers = new HttpServer[3];

    public static void main(String[] args) throws IOException {
        start(args[0], args[1]);
    }

    public static RadioStation start(String... titles) throws IOException {
        RadioStation station = new RadioStation();
        for (int i = 0; i < 2; i++) {
            station.serve(i, 8002 + i, "/stream", station.stream(i, titles[i]));
        }
        station.serve(2, 2199, "/external/rpc.php", station.streamInfo());
        return station;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private void serve(int index, int port, String path, HttpHandler handler) throws IOException {
        servers[index] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        servers[index].createContext(path, handler);
        servers[index].setExecutor(Executors.newCachedThreadPool());
        servers[index].start();
    }

    // silence with a metadata block after every META_INTERVAL bytes, as Shoutcast sends it
    private HttpHandler stream(final int channel, String title) {
        byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        final byte[] block = new byte[META_INTERVAL + 1 + (text.length + 15) / 16 * 16];
        block[META_INTERVAL] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, META_INTERVAL + 1, text.length);
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                listeners[channel].incrementAndGet();
                try {
                    exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INTERVAL));
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    while (true) {
                        out.write(block);
                        out.flush();
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    listeners[channel].decrementAndGet();
                    exchange.close();
                }
            }
        };
    }

    // m=streaminfo.get: the listeners of the user's channel, no entry for a user the station doesn't serve
    private HttpHandler streamInfo() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                List<String> form = Arrays.asList(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&"));
                int channel = !form.contains("m=streaminfo.get") ? -1 : form.contains("username=zidni1") ? 0 : form.contains("username=zidni2") ? 1 : -1;
                byte[] answer = ("{\"type\":\"result\",\"data\":[" + (channel < 0 ? "" : "{\"listeners\":" + listeners[channel].get() + "}") + "]}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        };
    }
}
