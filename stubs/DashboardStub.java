// Stand-in for the dashboard server (test use only). Plain JDK, binds 127.0.0.1 only.
// Run: java stubs/DashboardStub.java <port> <configFile> [commandsFile] [recordFile]
//   GET  /config   -> contents of <configFile> (what SessionState.sync fetches)
//   POST /connect  -> records the body (the Manager's hello), answers the next queued commands
//   POST /send     -> records the body (upstream message), answers the next queued commands
//   GET  /poll     -> the next queued commands (JSON array, may be empty)
//   POST /pair     -> records the body (PairingTask), answers {"paired":true}
// Commands: one JSON object per line in [commandsFile], handed out in order, each once.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class DashboardStub {
    static final Deque<String> commands = new ArrayDeque<>();
    static Path record;

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        Path config = Paths.get(a[1]);
        if (a.length > 2) commands.addAll(Files.readAllLines(Paths.get(a[2])));
        commands.removeIf(String::isBlank);
        record = Paths.get(a.length > 3 ? a[3] : "dashboard-record.log");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/config", x -> reply(x, log(x) == null ? "" : Files.readString(config)));
        s.createContext("/connect", x -> { log(x); reply(x, next()); });
        s.createContext("/send", x -> { log(x); reply(x, next()); });
        s.createContext("/poll", x -> { log(x); reply(x, next()); });
        s.createContext("/pair", x -> { log(x); reply(x, "{\"paired\":true}"); });
        s.start();
        System.out.println("dashboard stub on 127.0.0.1:" + s.getAddress().getPort());
    }

    static synchronized String next() {
        StringBuilder b = new StringBuilder("[");
        while (!commands.isEmpty()) b.append(b.length() > 1 ? "," : "").append(commands.poll());
        return b.append("]").toString();
    }

    static synchronized String log(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(record, x.getRequestMethod() + " " + x.getRequestURI() + " " + body + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return body;
    }

    static void reply(HttpExchange x, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }
}
