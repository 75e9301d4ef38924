// Stand-in for the receiver server, the app's only outside server, which can't be had here. Written from what
// the app sends and reads: it takes form POSTs to /gps/<token> and answers each from the request alone.
// Run with the JDK as it is: java stubs/Receiver.java <port> <keystore.p12> <password> <phone id>=<token>...
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Receiver {
    record Receipt(long receivedAt, Long observedAt, String result) {}

    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, Receipt> receipts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[1]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            tokens.put(pair[0], pair[1]);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/gps/", exchange -> {
            String token = exchange.getRequestURI().getPath().substring("/gps/".length());
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            boolean status = "v1".equals(exchange.getRequestHeaders().getFirst("X-SPS-Phone-Receipt-Status"));
            String phone = status ? exchange.getRequestHeaders().getFirst("X-SPS-Phone-Id") : form.get("id");
            int code;
            String body = "";
            if (!tokens.containsValue(token)) {
                code = 404;
            } else if (status) {
                Receipt receipt = token.equals(tokens.get(phone)) ? receipts.get(phone) : null;
                code = receipt == null ? 404 : 200;
                if (receipt != null) {
                    body = "{\"received_at_ms\":" + receipt.receivedAt()
                        + (receipt.observedAt() == null ? "" : ",\"observed_at_ms\":" + receipt.observedAt())
                        + ",\"result\":\"" + receipt.result() + "\"}";
                }
            } else {
                code = upload(token, phone, form, "fresh-receipt-v1".equals(exchange.getRequestHeaders().getFirst("X-SPS-Phone-Ack")));
            }
            System.out.printf("%s %s id=%s %s-> %d%n", exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                phone, status ? "receipt status " : "", code);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Receiver stand-in listening on " + args[0]);
    }

    static int upload(String token, String phone, Map<String, String> form, boolean freshAck) {
        if (phone == null) return 401;
        if (!token.equals(tokens.get(phone))) return 403;
        Double timestamp = number(form.get("timestamp"));
        Long observedAt = timestamp == null ? null : timestamp.longValue();
        long now = System.currentTimeMillis();
        int code;
        String result;
        if (number(form.get("lat")) == null || number(form.get("lon")) == null || timestamp == null) {
            code = 422;
            result = "invalid_measurement";
        } else if (form.get("speed") == null) {
            code = 204;
            result = "no_speed";
        } else if (observedAt > now + 60_000) {
            return 409;
        } else {
            code = freshAck ? 201 : 200;
            result = "forwarded";
        }
        receipts.put(phone, new Receipt(now, observedAt, result));
        return code;
    }

    static Double number(String text) {
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }
}
