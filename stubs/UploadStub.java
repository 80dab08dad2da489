// Upload stand-in server: a small local replacement for the event upload server.
// Accepts any POSTed event batch, appends it as one line to uploads.log (cwd) and prints it,
// answers 200 with a Date header (the uploader reads status + Date). Run: java stubs/UploadStub.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

public class UploadStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.replace('\n', ' ') + "\n";
            synchronized (UploadStub.class) {
                Files.writeString(Path.of("uploads.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.print(line);
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().add("Date", f.format(new Date()));
            byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        s.start();
        System.out.println("UploadStub listening on 127.0.0.1:" + port);
    }
}
