/*
 * Active only when enable.non.persistence.mode equals "false"; if the property is missing, neither
 * this nor the non-persistence publisher bean is created. It serializes each message map to JSON
 * and sends it as is. Serialization failures are logged and reported through the log notifier and
 * are not rethrown.
 */
package com.lorlanor.consumer.message.publisher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.meta.util.ReservedMetaData;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@ConditionalOnProperty(value = "enable.non.persistence.mode", havingValue = "false")
@Service
public class RabbitMqPersistencePublisher implements RabbitMqPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqPersistencePublisher.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private LogNotifier logNotifier;

    @PostConstruct
    public void init() {
        LOGGER.info("RabbitTemplate with persistence mode.");
    }

    @Override
    public void publish(String exchangeName, String routingKey, Map<String, Object> incomingMessageMap) {
        try {
            publishToRabbitMQ(exchangeName, routingKey, new ObjectMapper().writeValueAsString(incomingMessageMap));
        } catch (JsonProcessingException e) {
            LOGGER.error("Exception occurred while publishing data to rmq with routing key [{}] on exchange [{}]", routingKey, exchangeName, e);
            logNotifier.send("JSON_ParseError " + incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()), e);
        }
    }

    private void publishToRabbitMQ(String exchangeName, String routingKey, String payload) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to publish to exchange [{}] with routing key [{}] ", exchangeName, routingKey);
            LOGGER.debug("Body {}", payload);
        }
        // No post-processor is applied, so Spring AMQP's default message properties apply, whose
        // delivery mode is persistent.
        rabbitTemplate.convertAndSend(exchangeName, routingKey, payload);
    }
}
