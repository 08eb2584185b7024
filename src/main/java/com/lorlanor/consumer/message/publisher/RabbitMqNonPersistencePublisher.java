/*
 * Active only when enable.non.persistence.mode equals "true". It serializes each message map to a
 * JSON string and sends it with its delivery mode forced to non-persistent, so the broker does not
 * write it to disk and it can be lost on a broker restart. A JSON serialization failure is logged
 * and reported through the log notifier with the message id, and is not rethrown. Exceptions from
 * the send itself are not caught here and reach the caller.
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
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@ConditionalOnProperty(value = "enable.non.persistence.mode", havingValue = "true")
@Service
public class RabbitMqNonPersistencePublisher implements RabbitMqPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqNonPersistencePublisher.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private LogNotifier logNotifier;

    @PostConstruct
    public void init() {
        LOGGER.info("RabbitTemplate with non-persistence mode.");
    }

    @Override
    public void publish(String exchangeName, String routingKey, Map<String, Object> incomingMessageMap) {
        try {
            publishToRabbitMQ(exchangeName, routingKey, new ObjectMapper().writeValueAsString(incomingMessageMap));
        } catch (JsonProcessingException e) {
            LOGGER.error("Exception occurred while publishing data to rmq with routing key [{}] on exchange [{}]", routingKey, exchangeName, e);
            // The message id in the notification lets the failed message be matched with the
            // per-message logs.
            logNotifier.send("JSON_ParseError " + incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()), e);
        }
    }

    private void publishToRabbitMQ(String exchangeName, String routingKey, String payload) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to publish to exchange [{}] with routing key [{}] ", exchangeName, routingKey);
            LOGGER.debug("Body {}", payload);
        }

        // The post-processor runs after conversion and before sending, so it overrides whatever
        // delivery mode the converter set.
        MessagePostProcessor messagePostProcessor = message -> {
            message.getMessageProperties().setDeliveryMode(MessageDeliveryMode.NON_PERSISTENT);
            return message;
        };

        rabbitTemplate.convertAndSend(exchangeName, routingKey, payload, messagePostProcessor);
    }
}
