// Stand-ins for MongoDB and the maker's device API, which this machine lacks.
package com.lorlanor.standin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * Stand-ins for the servers that this machine lacks, on 127.0.0.1: MongoDB (mongo-java-server, in
 * memory) and the maker's device API, which answers from the devices listed in stubs/devices.json.
 * main starts both on the ports that application.properties names; tests start them on free ports.
 */
public class StandInServers {

    private static final String DEVICES_PATH = "/v1/devices/backend/";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The data lives only in memory and is lost when this process ends, unlike a real MongoDB
     * server, which keeps it on disk.
     */
    private final MongoServer mongoServer = new MongoServer(new MemoryBackend());
    private HttpServer deviceApi;
    private List<Map<String, Object>> devices;

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        Properties properties = new Properties();
        try (InputStream in = StandInServers.class.getResourceAsStream("/application.properties")) {
            properties.load(in);
        }
        StandInServers standIns = new StandInServers();
        standIns.start(URI.create(properties.getProperty("spring.data.mongodb.uri")).getPort(),
                URI.create(properties.getProperty("device.base.url")).getPort());
        System.out.println("MongoDB stand-in on " + standIns.mongoPort() + ", device API stand-in on " + standIns.deviceApiPort());
        Thread.currentThread().join();
    }

    /**
     * Port 0 takes a free port.
     */
    public void start(int mongoPort, int deviceApiPort) throws IOException {
        devices = OBJECT_MAPPER.readValue(new File("stubs/devices.json"), new TypeReference<>() {});
        mongoServer.bind("127.0.0.1", mongoPort);
        deviceApi = HttpServer.create(new InetSocketAddress("127.0.0.1", deviceApiPort), 0);
        deviceApi.createContext(DEVICES_PATH, this::answer);
        deviceApi.start();
    }

    public int mongoPort() {
        return mongoServer.getLocalAddress().getPort();
    }

    public int deviceApiPort() {
        return deviceApi.getAddress().getPort();
    }

    /**
     * serialNumber/{serialNumber}/cache gives the device's data, imei/{imei} its serial number.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(DEVICES_PATH.length()).split("/");
        Object body = null;
        if (path.length == 3 && path[0].equals(SERIAL_NUMBER) && path[2].equals("cache")) {
            body = findDevice(SERIAL_NUMBER, path[1]);
        } else if (path.length == 2 && path[0].equals("imei")) {
            Map<String, Object> device = findDevice("imei", path[1]);
            body = device == null ? null : Map.of(SERIAL_NUMBER, device.get(SERIAL_NUMBER));
        }
        byte[] json = OBJECT_MAPPER.writeValueAsBytes(body == null ? Map.of("error", "Device not found") : body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private Map<String, Object> findDevice(String key, String value) {
        return devices.stream().filter(device -> value.equals(String.valueOf(device.get(key)))).findFirst().orElse(null);
    }
}
