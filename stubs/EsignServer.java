// Stand-in for the electronic-signature server, which can't be had here. JDK only:
//   java stubs/EsignServer.java PORT NIK PASSPHRASE
// POST /api/sign/pdf with multipart parts file, nik, passphrase: a NIK or passphrase other than
// its own, or no file part, gets 400 with a JSON error; else 200 with the uploaded bytes followed
// by a line "%ESIGN nik=<nik> sha256=<hash of the uploaded bytes>".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class EsignServer {

    public static void main(String[] args) throws Exception {
        String nik = args[1];
        String passphrase = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/sign/pdf", exchange -> {
            try {
                Map<String, String> parts = parts(exchange);
                String file = parts.get("file");
                if (!nik.equals(parts.get("nik")) || !passphrase.equals(parts.get("passphrase"))) {
                    answer(exchange, 400, "application/json", "{\"error\":\"invalid nik or passphrase\"}".getBytes());
                } else if (file == null) {
                    answer(exchange, 400, "application/json", "{\"error\":\"file is required\"}".getBytes());
                } else {
                    byte[] pdf = file.getBytes(StandardCharsets.ISO_8859_1);
                    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pdf));
                    String signature = "\n%ESIGN nik=" + nik + " sha256=" + hash + "\n";
                    answer(exchange, 200, "application/pdf", (file + signature).getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (Exception e) {
                answer(exchange, 500, "application/json", ("{\"error\":\"" + e.getMessage() + "\"}").getBytes());
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("e-sign stand-in on port " + args[0]);
    }

    // Multipart parts by name; bytes are kept one char each (ISO-8859-1) so a PDF passes unchanged.
    static Map<String, String> parts(HttpExchange exchange) throws Exception {
        Map<String, String> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            parts.put(name, part.substring(headerEnd + 4, part.length() - 2));
        }
        return parts;
    }

    static void answer(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
