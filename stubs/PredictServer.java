/*
 * A plain stand-in for the SDK's prediction server, for runs and tries on this machine. It reads no
 * label: it answers from a small products file (EAN code -> mrp, qty, mfg_date, expiry_date,
 * batch_no) keyed by the ean_code that the SDK sends with each photo.
 *
 *   java stubs/PredictServer.java PORT PRODUCTS_FILE      (listens on 127.0.0.1 only)
 *
 * POST /qcr/process, /qcr/recapture    multipart form (image, ean_code, env_id; recapture also metadata_id)
 * POST /qcr/update_data                JSON {"env_id": ..., "key_value": {changed fields}}
 * POST /qcr/updateProductStatus        JSON {"env_id": ...}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PredictServer {
    static final String[] FIELDS = {"mrp", "qty", "mfg_date", "expiry_date", "batch_no"};
    static final Map<String, Map<String, String>> products = new HashMap<>();
    static final Map<String, String> eanByEnv = new HashMap<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(args[1]));
        String[] header = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] cells = line.split(",", -1);
            Map<String, String> product = new LinkedHashMap<>();
            for (int i = 1; i < header.length; i++) product.put(header[i].trim(), cells[i].trim());
            products.put(cells[0].trim(), product);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/qcr/process", ex -> photo(ex, false));
        server.createContext("/qcr/recapture", ex -> photo(ex, true));
        server.createContext("/qcr/update_data", PredictServer::updateData);
        server.createContext("/qcr/updateProductStatus", PredictServer::productStatus);
        server.start();
        System.out.println("prediction stand-in on http://127.0.0.1:" + args[0] + " with " + products.size() + " products");
    }

    static synchronized void photo(HttpExchange ex, boolean recapture) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> form = multipart(ex.getRequestBody().readAllBytes(), type);
        String env = text(form.get("env_id")), ean = text(form.get("ean_code"));
        byte[] image = form.get("image");
        if (image == null || image.length == 0 || (recapture && text(form.get("metadata_id")).isEmpty())) {
            answer(ex, 400, "{\"error\":\"missing image" + (recapture ? " or metadata_id" : "") + "\"}", env, ean);
            return;
        }
        Map<String, String> product = products.get(ean);
        if (product == null) {
            answer(ex, 404, "{\"error\":\"unknown ean_code\"}", env, ean);
            return;
        }
        eanByEnv.put(env, ean);
        StringBuilder metadata = new StringBuilder("{");
        for (String field : FIELDS) metadata.append(quote(field)).append(':').append(quote(product.get(field))).append(',');
        metadata.append("\"metadata_id\":").append(quote(UUID.randomUUID().toString())).append('}');
        answer(ex, 200, "{\"metadata\":" + metadata + "}", env, ean);
    }

    static synchronized void updateData(HttpExchange ex) throws IOException {
        Map<String, Object> body = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object();
        String env = String.valueOf(body.get("env_id"));
        String ean = eanByEnv.get(env);
        if (ean == null) {
            answer(ex, 404, "{\"error\":\"unknown env_id\"}", env, null);
            return;
        }
        if (!(body.get("key_value") instanceof Map<?, ?> changes)) {
            answer(ex, 400, "{\"error\":\"missing key_value\"}", env, ean);
            return;
        }
        Map<String, String> product = products.get(ean);
        for (String field : FIELDS) {
            if (changes.containsKey(field)) product.put(field, String.valueOf(changes.get(field)));
        }
        Object barcode = changes.get("barcode_no");
        String newEan = barcode == null || barcode.toString().isEmpty() ? ean : barcode.toString();
        if (!newEan.equals(ean)) {
            products.put(newEan, products.remove(ean));
            eanByEnv.replaceAll((e, code) -> code.equals(ean) ? newEan : code);
        }
        answer(ex, 200, "{\"status\":\"updated\"}", env, newEan);
    }

    static synchronized void productStatus(HttpExchange ex) throws IOException {
        Map<String, Object> body = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object();
        Object env = body.get("env_id");
        if (env == null || env.toString().isEmpty()) answer(ex, 400, "{\"error\":\"missing env_id\"}", null, null);
        else if (!eanByEnv.containsKey(env.toString())) answer(ex, 404, "{\"error\":\"unknown env_id\"}", env.toString(), null);
        else answer(ex, 200, "{\"status\":\"ok\"}", env.toString(), eanByEnv.get(env.toString()));
    }

    static void answer(HttpExchange ex, int status, String json, String env, String ean) throws IOException {
        System.out.println(ex.getRequestURI().getPath() + " env_id=" + env + " ean=" + ean + " status=" + status);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    /** Just enough JSON for the SDK's bodies: objects, strings, numbers, true, false, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            skip();
            if (i >= s.length() || s.charAt(i) != '{') return map;
            i++;
            skip();
            if (s.charAt(i) == '}') { i++; return map; }
            while (true) {
                skip();
                String key = string();
                skip();
                i++; // ':'
                map.put(key, value());
                skip();
                if (s.charAt(i++) == '}') return map;
            }
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') return object();
            if (c == '"') return string();
            int end = i;
            while (end < s.length() && ",}] \n\r\t".indexOf(s.charAt(end)) < 0) end++;
            String word = s.substring(i, end);
            i = end;
            return word.equals("null") ? null : word;
        }

        String string() {
            StringBuilder out = new StringBuilder();
            i++; // opening quote
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                } else out.append(c);
            }
            i++;
            return out.toString();
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
