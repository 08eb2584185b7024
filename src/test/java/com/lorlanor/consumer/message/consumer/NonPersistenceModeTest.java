/*
 * Checks that with enable.non.persistence.mode set, messages are published with non-persistent
 * delivery mode, the opposite of the PERSISTENT check in MessageConsumerTest. It starts its own
 * StandInServers through MessageConsumerTest.start and uses the same queue names. DirtiesContext
 * keeps its context apart from the other class's.
 */
package com.lorlanor.consumer.message.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorlanor.standin.StandInServers;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(properties = {
        "tcp.packet.queue.name=test-tcp-packets",
        "udp.packet.queue.name=test-udp-packets",
        "enable.non.persistence.mode=true"})
@DirtiesContext
class NonPersistenceModeTest {

    private static final StandInServers STAND_INS = new StandInServers();

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws IOException {
        MessageConsumerTest.start(STAND_INS, registry);
    }

    @Test
    void messagesArePublishedNonPersistent() {
        String fanout = MessageConsumerTest.bind(amqpAdmin, "amq.fanout", "");
        // The packet is written with escaped double quotes because this class does not use the
        // single-quote helper.
        rabbitTemplate.convertAndSend("", "test-udp-packets",
                "{\"serialNumber\":\"SN-1002\",\"messages\":[{\"messageType\":\"LOCATION\",\"eventTime\":\"2026-12-17T09:00:00Z\"}]}");

        Message message = rabbitTemplate.receive(fanout, 10000);
        assertEquals(MessageDeliveryMode.NON_PERSISTENT, message.getMessageProperties().getReceivedDeliveryMode());
    }
}
