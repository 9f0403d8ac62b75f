/*
 * Stand-in for the cloud services the library reaches, for runs and tests on this machine: the
 * Azure AD token endpoint (a plain sign-in stand-in) and the platform's global and tenant IoT APIs.
 * One JDK HttpsServer on localhost keeps all its state in memory.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {
    private static final String DEVICE_AUDIENCE = "device";
    /**
     * Any tenant segment in the path is accepted here, whereas Azure AD checks that the tenant
     * exists.
     */
    private static final Pattern TOKEN = Pattern.compile("/[^/]+/oauth2/token");
    private static final Pattern SERVICE_DETAILS = Pattern.compile("/api/ServiceDetails/([^/]+)/([^/]+)");
    private static final Pattern SYSTEM_COMMAND = Pattern.compile("/tenant/api/SystemCommand/([^/]+)");
    private static final Pattern SYSTEM_POINTS = Pattern.compile("/tenant/api/SystemPoints/([^/]+)");

    private final Properties settings;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] sasKey = new byte[32];
    /** token -> audience and expiry (epoch seconds) */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> points = new ConcurrentHashMap<>();
    private final Map<String, String> serviceResources = new HashMap<>();
    private HttpsServer server;

    public CloudStandIn(Properties settings) {
        this.settings = settings;
        random.nextBytes(sasKey);
        serviceResources.put("SystemCommand", "tenant-SystemCommand");
        serviceResources.put("PointsControlService", "tenant-PointsControlService");
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        CloudStandIn standIn = new CloudStandIn(settings);
        standIn.start();
        System.out.println("Cloud stand-in listening on " + standIn.baseUrl());
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = settings.getProperty("keyStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(settings.getProperty("keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "{\"Message\":\"" + e + "\"}");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Makes every token issued so far expired, as if its lifetime had run out. */
    public void expireTokens() {
        tokens.replaceAll((token, audienceAndExpiry) -> new Object[] {audienceAndExpiry[0], 0L});
    }

    public Properties getSettings() {
        return settings;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Matcher m;
        if (TOKEN.matcher(path).matches()) {
            issueAppToken(exchange, body);
        } else if (path.equals("/api/RpkChallenge/RequestChallenge")) {
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            challenges.put(json(body).get("SystemId").getAsString(), challenge);
            reply(exchange, 200, "{\"ChallengeString\":\"" + Base64.getEncoder().encodeToString(challenge) + "\"}");
        } else if (path.equals("/api/RpkChallenge/ChallengeResponse")) {
            answerChallenge(exchange, json(body));
        } else if ((m = SERVICE_DETAILS.matcher(path)).matches()) {
            if (authorized(exchange, settings.getProperty("globalResourceId"), DEVICE_AUDIENCE)) {
                String resource = serviceResources.get(m.group(2));
                if (!m.group(1).equals(settings.getProperty("systemGuid")) || resource == null) {
                    reply(exchange, 404, "{\"Message\":\"No such service\"}");
                } else {
                    reply(exchange, 200, "{\"Url\":\"" + baseUrl() + "/tenant\",\"ActiveDirectoryResourceId\":\"" + resource + "\"}");
                }
            }
        } else if (path.equals("/api/SystemRegistration")) {
            if (authorized(exchange, DEVICE_AUDIENCE)) {
                register(exchange);
            }
        } else if ((m = SYSTEM_COMMAND.matcher(path)).matches()) {
            if (authorized(exchange, serviceResources.get("SystemCommand"))) {
                JsonObject command = json(body);
                Map<String, String> point = new LinkedHashMap<>();
                point.put("Name", command.get("Name").getAsString());
                point.put("Value", command.get("Value").getAsString());
                point.put("Time", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                points.computeIfAbsent(m.group(1), k -> new ConcurrentHashMap<>()).put(point.get("Name"), point);
                reply(exchange, 200, gson.toJson(point));
            }
        } else if ((m = SYSTEM_POINTS.matcher(path)).matches()) {
            if (authorized(exchange, serviceResources.get("PointsControlService"))) {
                reply(exchange, 200, gson.toJson(points.getOrDefault(m.group(1), new HashMap<>()).values()));
            }
        } else {
            reply(exchange, 404, "{\"Message\":\"Not found\"}");
        }
    }

    private void issueAppToken(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!"client_credentials".equals(form.get("grant_type"))
                || !settings.getProperty("appClientId").equals(form.get("client_id"))
                || !settings.getProperty("appClientSecret").equals(form.get("client_secret"))) {
            reply(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Unknown client or wrong secret\"}");
            return;
        }
        // Any resource value is taken as the token's audience, whereas Azure AD refuses a resource
        // it does not know.
        String resource = form.get("resource");
        // Unlike Azure AD, which issues signed JWT access tokens, this stub returns 24 random
        // bytes in URL-safe Base64. These tokens carry no claims and are checked only by lookup in
        // the tokens map.
        String token = newToken(resource);
        long lifetime = Long.parseLong(settings.getProperty("tokenLifetimeSeconds"));
        reply(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\",\"expires_in\":\"" + lifetime
                + "\",\"expires_on\":\"" + tokens.get(token)[1] + "\",\"resource\":\"" + resource + "\"}");
    }

    private void answerChallenge(HttpExchange exchange, JsonObject response) throws Exception {
        String deviceId = response.get("SystemId").getAsString();
        byte[] challenge = challenges.remove(deviceId);
        if (!deviceId.equals(settings.getProperty("deviceId")) || challenge == null) {
            reply(exchange, 401, "{\"Message\":\"Unknown device or challenge\"}");
            return;
        }
        byte[] clientRandom = Base64.getDecoder().decode(response.get("ClientRandom").getAsString());
        byte[] signed = Arrays.copyOf(challenge, challenge.length + clientRandom.length);
        System.arraycopy(clientRandom, 0, signed, challenge.length, clientRandom.length);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(devicePublicKey());
        signature.update(signed);
        boolean valid;
        try {
            valid = signature.verify(Base64.getDecoder().decode(response.get("ClientRandomSignature").getAsString()));
        } catch (java.security.SignatureException e) {
            valid = false;
        }
        if (!valid) {
            reply(exchange, 401, "{\"Message\":\"Bad signature\"}");
            return;
        }
        reply(exchange, 200, "{\"IdentityJwt\":\"" + newToken(DEVICE_AUDIENCE) + "\"}");
    }

    private void register(HttpExchange exchange) throws Exception {
        String host = settings.getProperty("iotHubHost");
        String deviceId = settings.getProperty("deviceId");
        String resource = URLEncoder.encode(host + "/devices/" + deviceId, "UTF-8");
        long expiry = System.currentTimeMillis() / 1000 + 24 * 3600;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sasKey, "HmacSHA256"));
        String sig = Base64.getEncoder().encodeToString(mac.doFinal((resource + "\n" + expiry).getBytes(StandardCharsets.UTF_8)));
        String sas = "SharedAccessSignature sr=" + resource + "&sig=" + URLEncoder.encode(sig, "UTF-8") + "&se=" + expiry;
        List<Map<String, String>> details = new ArrayList<>();
        for (String serverType : settings.getProperty("registrationServerTypes", "IotHub2").split(",")) {
            Map<String, String> detail = new LinkedHashMap<>();
            detail.put("ServerType", serverType);
            detail.put("Path", host);
            detail.put("UserName", deviceId);
            detail.put("Password", sas);
            details.add(detail);
        }
        reply(exchange, 200, gson.toJson(details));
    }

    /** The device's public key from the X and Y of its key blob: magic, length, X, Y, d. */
    private PublicKey devicePublicKey() throws Exception {
        byte[] blob = Base64.getDecoder().decode(settings.getProperty("deviceKey"));
        int length = blob[4] & 0xFF;
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(blob, 8, 8 + length));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(blob, 8 + length, 8 + 2 * length));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }

    private String newToken(String audience) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long expiresOn = System.currentTimeMillis() / 1000 + Long.parseLong(settings.getProperty("tokenLifetimeSeconds"));
        tokens.put(token, new Object[] {audience, expiresOn});
        return token;
    }

    /** Answers 401 unless the bearer token was issued here for one of the audiences and is not expired. */
    private boolean authorized(HttpExchange exchange, String... audiences) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] token = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        if (token != null && Arrays.asList(audiences).contains(token[0]) && (Long) token[1] > System.currentTimeMillis() / 1000) {
            return true;
        }
        reply(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
        return false;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
