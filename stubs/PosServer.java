// Stand-in for the shop's server, its WordPress POS plugin (REST namespace pos/v1), which can't be had here.
// java stubs/PosServer.java CATALOGUE.json: HTTPS on this machine's port 443, with a self-signed certificate
// for pos.shop.example in target/pos.jks. It serves the catalogue file and checks, numbers and prints sales.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PosServer {
    private static final String PASSWORD = "changeit";
    private static int sales;

    public static void main(String[] args) throws Exception {
        Path catalogue = Path.of(args.length > 0 ? args[0] : "stubs/products.json");
        File store = new File("target/pos.jks");
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", PASSWORD, "-alias", "pos", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=pos.shop.example", "-ext", "SAN=dns:pos.shop.example").inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // WordPress takes "//wp-json/…" as "/wp-json/…"; the URI would read "//wp-json" as a host.
            String route = exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
            String body = null;
            int code = 404;
            try {
                if (route.equals("GET /wp-json/pos/v1/products")) {
                    body = Files.readString(catalogue);
                    code = 200;
                } else if (route.equals("POST /wp-json/pos/v1/sale")) {
                    body = sale(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                            Files.readString(catalogue));
                    code = body == null ? 400 : 201;
                }
            } catch (IOException e) {
                code = 500;
            } catch (RuntimeException e) {
                code = 400;
            }
            // Every failure here answers only {"code": <status>} with a numeric code, unlike the
            // WordPress REST API, whose errors carry a string code, a message and a data object
            // holding the status.
            byte[] bytes = (body == null ? "{\"code\":" + code + "}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("PosServer: https://pos.shop.example/ serves " + catalogue);
    }

    /** Records a sale and gives its answer, or null when the method, the items or a product is wrong. */
    @SuppressWarnings("unchecked")
    static String sale(String request, String catalogue) {
        Map<String, Object> sale = (Map<String, Object>) new Json(request).value();
        List<Map<String, Object>> items = (List<Map<String, Object>>) sale.get("items");
        Set<Object> products = ((List<Map<String, Object>>) new Json(catalogue).value()).stream()
                .map(product -> product.get("id")).collect(Collectors.toSet());
        if (!List.of("cash", "card", "twint").contains(sale.get("payment_method")) || items == null || items.isEmpty()
                || !items.stream().allMatch(item -> products.contains(item.get("product_id")))) {
            return null;
        }
        double total = 0;
        for (Map<String, Object> item : items) {
            total += (Double) item.get("quantity") * (Double) item.get("unit_price");
        }
        sales++;
        System.out.printf(Locale.ROOT, "sale %d: device %s, %s, items %s, total %.2f%n",
                sales, sale.get("device_id"), sale.get("payment_method"), items, total);
        return String.format(Locale.ROOT, "{\"id\": %d, \"total\": %.2f}", sales, total);
    }

    /** Reads JSON into maps, lists, strings, doubles, booleans and null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        private boolean take(char c) {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            boolean found = at < text.length() && text.charAt(at) == c;
            if (found) at++;
            return found;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("'" + c + "' expected at " + at);
        }

        Object value() {
            if (take('{')) {
                Map<String, Object> map = new HashMap<>();
                if (!take('}')) {
                    do {
                        String key = (String) value();
                        expect(':');
                        map.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (!take(']')) {
                    do list.add(value()); while (take(','));
                    expect(']');
                }
                return list;
            }
            if (take('"')) {
                StringBuilder string = new StringBuilder();
                for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                    if (c == '\\') {
                        c = text.charAt(at++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                    string.append(c);
                }
                return string.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }
    }
}
