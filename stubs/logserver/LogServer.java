// Stand-in for the app's usage log server, which cannot be had: a small working server on the JDK's
// own HTTP server. It takes the upload Application.writeAction sends through WebService (a
// multipart/form-data POST whose field "action" is Base64 of tab-separated rows, one per line,
// action_seq first, the user second) on each route, keeps the rows with their route in memory (a
// row sent again replaces itself), prints each, and answers in the XML that Utils.xmlToSet reads,
// with the highest action_seq it stored.
// Start: java -cp target/classes logserver.LogServer [port]   (default 8765, as in logserver.properties)
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogServer {
    public static final String[] ROUTES = {"init", "search", "detail", "route", "favorite", "content"};

    /** One stored row: the route it came on and its tab-separated fields. */
    public static final class Row {
        public final String route;
        public final String[] fields;

        Row(String route, String[] fields) {
            this.route = route;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    /** Keyed by user and action_seq: the app sends every row it holds with each upload until told it is stored. */
    private final Map<String, Row> rows = new LinkedHashMap<>();

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String route : ROUTES) server.createContext("/" + route, this::handle);
        server.start();
    }

    public synchronized List<Row> rows() {
        return new ArrayList<>(rows.values());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = type == null || !type.contains("boundary=") ? null
                : field(body, type.substring(type.indexOf("boundary=") + 9), "action");
        String reply = "<dataset code=\"1\"></dataset>";
        if (action != null) {
            long highest = 0;
            String text = new String(Base64.getMimeDecoder().decode(action), StandardCharsets.UTF_8);
            synchronized (this) {
                for (String line : text.split("\r?\n")) {
                    Row row = new Row(route, line.split("\t", -1));
                    rows.put(row.fields[1] + "\t" + row.fields[0], row);
                    highest = Math.max(highest, Long.parseLong(row.fields[0]));
                    System.out.println(route + "\t" + line);
                }
            }
            reply = "<dataset code=\"0\"><table><row><col>" + highest + "</col></row></table></dataset>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The value of the named part: each part is "\r\n--boundary\r\n", headers, a blank line, the value. */
    private static String field(String body, String boundary, String name) {
        for (String part : body.split("\r\n--" + java.util.regex.Pattern.quote(boundary))) {
            int blank = part.indexOf("\r\n\r\n");
            if (blank >= 0 && part.substring(0, blank).contains("name=\"" + name + "\"")) return part.substring(blank + 4);
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new LogServer(port);
        System.out.println("log server on http://127.0.0.1:" + port + "/ (routes: " + String.join(", ", ROUTES) + ")");
    }
}
