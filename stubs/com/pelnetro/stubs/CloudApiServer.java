// Stand-in for the access-control cloud API, which cannot be reached from here: a small HTTP
// server on this machine that does the API's work for the calls the SDK makes. It registers mobiles
// and their public keys, serves the accessor config it was given encrypted for the phone's key,
// opens access points remotely, keeps access records, SDK logs and uploaded log files, and answers
// 401 to a token it rejects. Errors come as {"message":{"errorMessage":"..."}}.
package com.pelnetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudApiServer {
    private static final Pattern SDK_DATA = Pattern.compile("/v2/mobileManagement/mobile/(\\d+)/getSdkData/(\\d+)");
    private static final Pattern LOG_UPLOAD = Pattern.compile("/v2/mobileEvents/mobiles/(\\d+)/logs");

    private final HttpServer server;
    private final AtomicInteger nextMobileId = new AtomicInteger(100);
    private final AtomicInteger sdkDataId = new AtomicInteger(1);
    private final Map<String, Integer> mobileIds = new ConcurrentHashMap<>();
    private final Map<Integer, String> keyPairIds = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> publicKeys = new ConcurrentHashMap<>();

    /** Every request as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> publicKeyPems = new ConcurrentHashMap<>();
    public final List<JSONObject> remoteOpens = new CopyOnWriteArrayList<>();
    public final List<JSONObject> accessRecords = new CopyOnWriteArrayList<>();
    public final List<JSONObject> sdkLogs = new CopyOnWriteArrayList<>();
    /** Uploaded log files: file name to content. */
    public final Map<String, String> logFiles = new ConcurrentHashMap<>();
    /** Tokens answered with 401. */
    public final Set<String> rejectedTokens = ConcurrentHashMap.newKeySet();
    /** Paths answered with 500, as a failing server would. */
    public final Set<String> refusedPaths = ConcurrentHashMap.newKeySet();

    private volatile JSONObject accessorConfig;
    private volatile JSONObject debugSettings;
    private volatile String dataKeyPairId;

    public CloudApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The accessor config that getSdkData serves from now on. */
    public void setAccessorConfig(JSONObject config) {
        accessorConfig = config;
        sdkDataId.incrementAndGet();
    }

    /** Debug (diagnostic log) settings served beside the config, or null for none. */
    public void setDebugSettings(JSONObject settings) {
        debugSettings = settings;
    }

    /** Encrypts the served config for this key pair instead of the calling phone's own. */
    public void encryptFor(String keyPairId, PublicKey publicKey) {
        publicKeys.put(keyPairId, publicKey);
        dataKeyPairId = keyPairId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            if (token == null || rejectedTokens.contains(token)) {
                send(exchange, 401, error("Unauthorized"));
            } else if (refusedPaths.contains(path)) {
                send(exchange, 500, error("Internal server error"));
            } else {
                route(exchange, path, body);
            }
        } catch (Exception e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange exchange, String path, String body) throws Exception {
        Matcher sdkData = SDK_DATA.matcher(path);
        Matcher logUpload = LOG_UPLOAD.matcher(path);
        if (path.equals("/v2/mobileManagement/mobileInformation")) {
            String keyPairId = new JSONObject(body).getString("keyPairId");
            int mobileId = mobileIds.computeIfAbsent(keyPairId, id -> nextMobileId.getAndIncrement());
            keyPairIds.put(mobileId, keyPairId);
            send(exchange, 200, message(new JSONObject().put("mobileId", mobileId)));
        } else if (path.equals("/v2/mobileManagement/attachPublicKey")) {
            JSONObject payload = new JSONObject(body);
            String keyPairId = payload.getString("keyPairId");
            if (!keyPairId.equals(keyPairIds.get(payload.getInt("mobileId")))) {
                send(exchange, 400, error("Unknown mobile"));
                return;
            }
            String pem = payload.getString("publicKey");
            publicKeys.put(keyPairId, parsePem(pem));
            publicKeyPems.put(keyPairId, pem);
            send(exchange, 200, message(new JSONObject().put("mobileId", payload.getInt("mobileId"))));
        } else if (sdkData.matches()) {
            int mobileId = Integer.parseInt(sdkData.group(1));
            String keyPairId = dataKeyPairId != null ? dataKeyPairId : keyPairIds.get(mobileId);
            PublicKey key = keyPairId == null ? null : publicKeys.get(keyPairId);
            if (key == null) {
                send(exchange, 404, error("No public key attached for this mobile"));
                return;
            }
            int dataId = sdkDataId.get();
            JSONObject response = new JSONObject()
                    .put("sdkVersion", "2")
                    .put("keyPairId", keyPairId)
                    .put("sdkDataId", dataId)
                    .put("debug", debugSettings);
            JSONObject config = accessorConfig;
            // The path names the data id the phone holds; data it already has is not sent again.
            if (config != null && Integer.parseInt(sdkData.group(2)) != dataId) {
                JSONObject forMobile = new JSONObject(config.toString()).put("mobileId", mobileId);
                response.put("sdkFormatVersion", 2).put("sdkData", encrypt(forMobile.toString(), key));
            }
            send(exchange, 200, message(response));
        } else if (path.equals("/v2/mobileManagement/remoteOpen")) {
            JSONObject request = new JSONObject(body);
            JSONObject accessPoint = findAccessPoint(request.getString("accessPointId"));
            if (accessPoint == null || !accessPoint.optBoolean("remoteAccess")) {
                send(exchange, 403, error("Remote access not permitted"));
                return;
            }
            remoteOpens.add(request);
            send(exchange, 200, message("Access point opened"));
        } else if (path.equals("/mobileEvents/v3/batchAccessHistory")) {
            JSONArray records = new JSONObject(body).getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                accessRecords.add(records.getJSONObject(i));
            }
            send(exchange, 200, message("Records saved"));
        } else if (path.equals("/v2/mobileEvents/sdkLogs")) {
            sdkLogs.add(new JSONObject(body));
            send(exchange, 200, message("Log saved"));
        } else if (logUpload.matches()) {
            saveLogFile(body);
            send(exchange, 200, message("Log file saved"));
        } else {
            send(exchange, 404, error("Not found: " + path));
        }
    }

    private JSONObject findAccessPoint(String id) throws Exception {
        JSONObject config = accessorConfig;
        JSONArray accessPoints = config == null ? new JSONArray() : config.getJSONArray("accessPoints");
        for (int i = 0; i < accessPoints.length(); i++) {
            if (id.equals(accessPoints.getJSONObject(i).getString("id"))) {
                return accessPoints.getJSONObject(i);
            }
        }
        return null;
    }

    /** Keeps the part named logFile of a multipart/form-data body. */
    private void saveLogFile(String body) {
        Matcher part = Pattern.compile("name=\"logFile\"; filename=\"([^\"]+)\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL)
                .matcher(body);
        if (!part.find()) {
            throw new IllegalArgumentException("No logFile part");
        }
        logFiles.put(part.group(1), part.group(2));
    }

    private static PublicKey parsePem(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * Three hex digits giving the length of the Base64 RSA block, that block (the hex of a 32-byte
     * AES key and a 16-byte IV), then the Base64 AES/CBC ciphertext of the text.
     */
    static String encrypt(String text, PublicKey publicKey) throws Exception {
        byte[] keyIv = new byte[48];
        new SecureRandom().nextBytes(keyIv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
        String cipherText = Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));

        StringBuilder hex = new StringBuilder();
        for (byte b : keyIv) {
            hex.append(String.format("%02X", b));
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        String keyBlock = Base64.getEncoder().encodeToString(rsa.doFinal(hex.toString().getBytes(StandardCharsets.UTF_8)));
        return String.format("%03x", keyBlock.length()) + keyBlock + cipherText;
    }

    private static JSONObject message(Object content) throws Exception {
        return new JSONObject().put("message", content);
    }

    private static JSONObject error(String errorMessage) {
        try {
            return message(new JSONObject().put("errorMessage", errorMessage));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
