// Stand-in for the analytics collector (time sync, configuration and log intake servers).
package com.callalin.collector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A plain JDK HTTP server on 127.0.0.1 (a free port): GET /timesync and GET /config answer from the
 * fields below, POST /client.all takes a JSON array of logs and keeps it. The library finds it
 * through NxAnalytics.setCollectorAddress(collector.getAddress()).
 */
public class NxLogCollector implements Closeable {
    public volatile boolean nxlogFlag = true;
    public volatile int storageCapacity = 1000;
    public volatile int chunkCount = 100;
    public volatile String logPeriod = "60s";
    public volatile String reloadPeriod = "24h";
    public volatile String snapshotPeriod = "10m";
    /** What /client.all answers; anything but 200 refuses the batch. */
    public volatile int intakeStatus = 200;

    private final HttpServer server;
    private final List<JsonArray> batches = new ArrayList<>();
    private int intakeRequests;

    public NxLogCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/timesync", this::timeSync);
        server.createContext("/config", this::config);
        server.createContext("/client.all", this::intake);
        server.start();
    }

    public String getAddress() {
        return "http://" + getHost();
    }

    private String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The batches taken so far, in order. */
    public synchronized List<JsonArray> getBatches() {
        return new ArrayList<>(batches);
    }

    /** Every log taken so far, in order. */
    public synchronized List<JsonObject> getLogs() {
        List<JsonObject> logs = new ArrayList<>();
        for (JsonArray batch : batches) {
            for (JsonElement log : batch) {
                logs.add(log.getAsJsonObject());
            }
        }
        return logs;
    }

    /** POSTs to /client.all, refused ones included. */
    public synchronized int getIntakeRequests() {
        return intakeRequests;
    }

    private void timeSync(HttpExchange exchange) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject reply = new JsonObject();
        reply.addProperty("nxlogFlag", nxlogFlag);
        reply.addProperty("logServer", getAddress());
        reply.addProperty("syncedTime", format.format(new Date()));
        reply.addProperty("ipAddress", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer(exchange, 200, reply.toString());
    }

    private void config(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("configServer", server("http"));
        reply.add("logServer", server("http"));
        JsonObject environment = new JsonObject();
        environment.addProperty("storageCapacity", storageCapacity);
        environment.addProperty("chunkCount", chunkCount);
        environment.addProperty("logPeriod", logPeriod);
        environment.addProperty("reloadPeriod", reloadPeriod);
        environment.addProperty("snapshotPeriod", snapshotPeriod);
        reply.add("environment", environment);
        answer(exchange, 200, reply.toString());
    }

    private JsonObject server(String protocol) {
        JsonObject server = new JsonObject();
        server.addProperty("protocol", protocol);
        JsonArray addressList = new JsonArray();
        addressList.add(getHost());
        server.add("addressList", addressList);
        return server;
    }

    private void intake(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        int status = intakeStatus;
        synchronized (this) {
            intakeRequests++;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        if (status != 200) {
            answer(exchange, status, "collector refused the batch");
            return;
        }
        JsonArray batch;
        try {
            batch = JsonParser.parseString(body).getAsJsonArray();
        } catch (RuntimeException e) {
            answer(exchange, 400, "not a JSON array of logs");
            return;
        }
        synchronized (this) {
            batches.add(batch);
        }
        answer(exchange, 200, null);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
