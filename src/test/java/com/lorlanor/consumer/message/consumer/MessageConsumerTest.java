/*
 * Integration tests that start the whole Spring Boot application against the RabbitMQ and Redis it
 * is configured for. MongoDB and the device API are replaced by StandInServers on free ports,
 * registered before the context starts. Each test binds a new queue to an exchange the pipeline
 * publishes to, sends a packet to a listener queue, receives what was published and checks its
 * fields, Redis and MongoDB. The properties set a rounding scale for speed and keep a TRIP_START
 * message's own vehicleName, which enrichmentSettingsApply relies on. DirtiesContext discards the
 * context after this class, so NonPersistenceModeTest builds its own.
 */
package com.lorlanor.consumer.message.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanor.consumer.message.duplicate.check.service.DuplicateCheckService;
import com.lorlanor.standin.StandInServers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.DigestUtils;

/**
 * Each job from a packet sent to the listener's queue, through RabbitMQ, Redis and the stand-ins.
 */
@SpringBootTest(properties = {
        "tcp.packet.queue.name=test-tcp-packets",
        "udp.packet.queue.name=test-udp-packets",
        "rounding.off.key.map={'speed':1}",
        "message.attributes.ignore.populate.from.cache.if.present=TRIP_START:vehicleName"})
@DirtiesContext
class MessageConsumerTest {

    // The field is static because the DynamicPropertySource method is static and runs before the
    // context exists.
    private static final StandInServers STAND_INS = new StandInServers();
    private static final String IMEI = "356938035643809";

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private DuplicateCheckService duplicateCheckService;

    @Value("${tcp.packet.queue.name}")
    private String tcpQueue;

    @Value("${udp.packet.queue.name}")
    private String udpQueue;

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws IOException {
        start(STAND_INS, registry);
    }

    // Package-visible and static so NonPersistenceModeTest can reuse it with its own
    // StandInServers. start runs first, so the port suppliers return the ports already bound when
    // the context reads them.
    static void start(StandInServers standIns, DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets each server take a free port, so runs do not clash over fixed ports.
        standIns.start(0, 0);
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + standIns.mongoPort() + "/test");
        registry.add("device.base.url", () -> "http://127.0.0.1:" + standIns.deviceApiPort());
    }

    @Test
    void tcpPacketFansOutEachMessageEnriched() throws IOException {
        // Removing the cached IMEI mapping forces the serial number to come from the device API.
        // The last assertion shows it is then cached as JSON text, hence the quoted "SN-1001".
        redisTemplate.opsForHash().delete("device-IMEI", IMEI);
        String fanout = bind("amq.fanout", "");
        // The TCP packet carries only imei, so the serial number must be looked up. Header fields
        // such as tripNumber and packetInfo must reach both messages.
        send(tcpQueue, "{'imei':'" + IMEI + "','tripNumber':7,'protocolVersion':'1.0','sequenceNumber':42,"
                + "'ingestionTimestamp':'2026-12-17T10:00:05+05:30','packetInfo':{'firmware':'2.1'},'messages':["
                + "{'messageType':'LOCATION','eventTime':'2026-12-17T10:00:00+05:30','latitude':12.97,'longitude':77.59},"
                + "{'messageType':'IGNITION_ON','eventTime':'2026-12-17T10:00:01+05:30','startEventTime':'2026-12-17T09:59:00-01:00'}]}");

        // The first message is kept raw to check its delivery mode, which is PERSISTENT here.
        // NonPersistenceModeTest checks the opposite setting.
        Message first = rabbitTemplate.receive(fanout, 10000);
        assertEquals(MessageDeliveryMode.PERSISTENT, first.getMessageProperties().getReceivedDeliveryMode());
        Map<String, Object> location = json(first);
        Map<String, Object> ignition = receive(fanout);
        assertEquals("SN-1001", location.get("serialNumber"));
        assertEquals("TCP", location.get("deviceCommProtocol"));
        assertEquals(7, location.get("tripNumber"));
        // packetInfo from the packet arrives in the message as devicePacketInfo.
        assertEquals(Map.of("firmware", "2.1"), location.get("devicePacketInfo"));
        // 2026-12-17T10:00:00+05:30 is 04:30:00Z, which is 20804 days plus 16200 seconds after the
        // epoch: 1797481800000 ms. The offset 330 is +05:30 in minutes, and the ingestion time 5 s
        // later gives 1797481805000.
        assertEquals(1797481800000L, location.get("eventTime"));
        assertEquals(330, location.get("offset"));
        assertEquals(1797481805000L, location.get("ingestionTimestamp"));
        assertEquals("Truck 1", location.get("vehicleName"));
        // 09:59:00-01:00 is 10:59:00Z, which is 1797465600 s plus 39540 s: 1797505140000 ms.
        assertEquals(1797505140000L, ignition.get("startEventTime"));
        assertNotEquals(location.get("messageId"), ignition.get("messageId"));
        assertEquals("\"SN-1001\"", redisTemplate.opsForHash().get("device-IMEI", IMEI));
    }

    @Test
    void udpPacketKeepsItsSerialNumber() throws IOException {
        String fanout = bind("amq.fanout", "");
        send(udpQueue, "{'serialNumber':'SN-1002','tripNumber':3,'ingestionTimestamp':'2026-12-17T04:30:05Z',"
                + "'messages':[{'messageType':'LOCATION','eventTime':'2026-12-17T04:30:00Z','latitude':1.5}]}");

        Map<String, Object> message = receive(fanout);
        assertEquals("SN-1002", message.get("serialNumber"));
        assertEquals("UDP", message.get("deviceCommProtocol"));
        assertEquals("Van 2", message.get("vehicleName"));
        assertEquals(0, message.get("offset"));
    }

    @Test
    void repeatedMessageIsStoredAsDuplicateAndNotPublished() throws IOException {
        String fanout = bind("amq.fanout", "");
        String message = "{'messageType':'LOCATION','eventTime':'2026-12-17T05:00:00Z'}";
        // Three messages go in one packet, and the first two are identical.
        send(udpQueue, "{'serialNumber':'SN-1001','messages':[" + message + "," + message
                + ",{'messageType':'LOCATION','eventTime':'2026-12-17T05:00:01Z'}]}");

        Map<String, Object> original = receive(fanout);
        // The next message published is the third one: the repeat in between went no further.
        assertEquals(1797483601000L, receive(fanout).get("eventTime"));
        // The stored duplicate points to the first message through duplicateMessageId and keeps
        // its own messageId.
        Map<?, ?> duplicate = mongoTemplate.findOne(Query.query(Criteria.where("duplicateMessageId").is(original.get("messageId"))),
                Map.class, "duplicateMessages");
        assertEquals("SN-1001", duplicate.get("serialNumber"));
        assertNotEquals(original.get("messageId"), duplicate.get("messageId"));
    }

    @Test
    void duplicateKeyIsSerialNumberTypeAndEventTime() {
        Map<String, Object> message = new HashMap<>(Map.of("serialNumber", "SN-7", "messageType", "A", "eventTime", "T1"));
        // The first call returns false and records the key, which is what makes the second call a
        // duplicate.
        assertFalse(duplicateCheckService.isDuplicateMessage(message));
        // latitude is not part of the key, so adding it still gives a duplicate.
        message.put("latitude", 1.0);
        assertTrue(duplicateCheckService.isDuplicateMessage(message));
        message.put("eventTime", "T2");
        assertFalse(duplicateCheckService.isDuplicateMessage(message));
        // The T2 key was recorded by the call before this one. Deleting the record whose id is the
        // MD5 hex of "SN-7_A_T2" makes the same message new again, which shows how the id is
        // formed.
        duplicateCheckService.deleteById(DigestUtils.md5DigestAsHex("SN-7_A_T2".getBytes()));
        assertFalse(duplicateCheckService.isDuplicateMessage(message));
    }

    // SpringExtension resolves the @Value parameter from the application's properties.
    @Test
    void unknownSerialNumberGoesToItsRoutingKeyOnly(@Value("${unknown.vehicle.device.error.routing.key}") String routingKey)
            throws IOException {
        // On amq.direct the queue gets only messages published with this routing key.
        String unknown = bind("amq.direct", routingKey);
        String fanout = bind("amq.fanout", "");
        send(udpQueue, "{'serialNumber':'SN-9999','messages':[{'messageType':'LOCATION','eventTime':'2026-12-17T06:00:00Z'}]}");
        // The test checks that SN-9999 did not also reach the fanout by expecting SN-1002 as the
        // fanout queue's first message.
        send(udpQueue, "{'serialNumber':'SN-1002','messages':[{'messageType':'LOCATION','eventTime':'2026-12-17T06:00:00Z'}]}");

        Map<String, Object> error = receive(unknown);
        assertEquals("SN-9999", error.get("serialNumber"));
        assertEquals("SERIAL_NUMBER_NOT_EXISTS", error.get("error"));
        assertEquals("SN-1002", receive(fanout).get("serialNumber"));
    }

    @Test
    void enrichmentSettingsApply() throws IOException {
        // The cached location has only an address. The message has no coordinates, and lines below
        // show both set to 0.0.
        redisTemplate.opsForHash().put("lastKnownLocation", "SN-1002", "{\"address\":\"MG Road\"}");
        try {
            String fanout = bind("amq.fanout", "");
            send(udpQueue, "{'serialNumber':'SN-1002','messages':[{'messageType':'TRIP_START',"
                    + "'eventTime':'2026-12-17T07:00:00Z','speed':41.25,'vehicleName':'Own name'}]}");

            Map<String, Object> message = receive(fanout);
            assertEquals("MG Road", message.get("address"));
            assertEquals(0.0, message.get("latitude"));
            assertEquals(0.0, message.get("longitude"));
            // 41.25 at scale 1 rounds half-up to 41.3 under the speed rounding property.
            assertEquals(41.3, message.get("speed"));
            // The TRIP_START setting keeps the message's own vehicleName, while vehicleId still
            // comes from the device data.
            assertEquals("Own name", message.get("vehicleName"));
            assertEquals("V-2", message.get("vehicleId"));
        } finally {
            // The cleanup sits in finally so later tests that use SN-1002 see no cached address
            // even if an assertion fails.
            redisTemplate.opsForHash().delete("lastKnownLocation", "SN-1002");
        }
    }

    @Test
    void failedMessageIsStoredOrElsePublished(@Value("${process.error.routing.key}") String routingKey) throws IOException {
        // A cached entry that is not JSON makes the enrichment of every SN-1003 message fail. The
        // stored error text names the cache.
        redisTemplate.opsForHash().put("lastKnownLocation", "SN-1003", "not a JSON object");
        try {
            String processError = bind("amq.direct", routingKey);
            // A key with a dot can't be stored, so the second failure is published instead.
            send(udpQueue, "{'serialNumber':'SN-1003','messages':[{'messageType':'LOCATION','eventTime':'2026-12-17T08:00:00Z'},"
                    + "{'messageType':'LOCATION','eventTime':'2026-12-17T08:00:01Z','a.b':1}]}");

            Map<String, Object> published = receive(processError);
            // 08:00:01Z is 1797465600 s plus 28801 s, which gives 1797494401000; the stored first
            // message is at 1797494400000.
            assertEquals(1797494401000L, published.get("eventTime"));
            assertNotNull(published.get("errorMessage"));
            Map<?, ?> stored = mongoTemplate.findOne(Query.query(Criteria.where("eventTime").is(1797494400000L)),
                    Map.class, "errorMessages");
            assertNotNull(stored.get("createdAt"));
            assertTrue(String.valueOf(stored.get("errorMessage")).contains("lastKnownLocation"));
        } finally {
            redisTemplate.opsForHash().delete("lastKnownLocation", "SN-1003");
        }
    }

    String bind(String exchange, String routingKey) {
        return bind(amqpAdmin, exchange, routingKey);
    }

    static String bind(AmqpAdmin amqpAdmin, String exchange, String routingKey) {
        // Exclusive but not auto-delete: each receive consumes and cancels.
        String queue = amqpAdmin.declareQueue(new Queue("test-" + UUID.randomUUID(), false, true, false));
        // A fanout binding with an empty key receives every message published to amq.fanout.
        amqpAdmin.declareBinding(new Binding(queue, Binding.DestinationType.QUEUE, exchange, routingKey, null));
        return queue;
    }

    void send(String queue, String packet) {
        // The default exchange "" routes by queue name. Single quotes become double quotes, so no
        // value in a test packet can contain an apostrophe.
        rabbitTemplate.convertAndSend("", queue, packet.replace('\'', '"'));
    }

    Map<String, Object> receive(String queue) throws IOException {
        // receive waits up to 10 seconds and gives null if nothing arrives, which json turns into
        // an assertion failure.
        return json(rabbitTemplate.receive(queue, 10000));
    }

    private static Map<String, Object> json(Message message) throws IOException {
        assertNotNull(message, "nothing published");
        // Jackson reads whole numbers that fit an int as Integer and larger ones as Long. This is
        // why tripNumber compares to 7 and eventTime to long literals.
        return new ObjectMapper().readValue(message.getBody(), Map.class);
    }
}
