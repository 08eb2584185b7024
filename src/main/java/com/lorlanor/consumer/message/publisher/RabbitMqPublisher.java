/*
 * Publishing contract, with a shortcut for RabbitMQ's direct exchange.
 */
package com.lorlanor.consumer.message.publisher;

import java.util.Map;

/**
 * RabbitMQ publisher
 *
 */
public interface RabbitMqPublisher {

    String AMQ_DIRECT = "amq.direct";

    void publish(String exchangeName, String routingKey, Map<String, Object> incomingMessageMap);

    /**
     * A direct exchange delivers only to queues bound with exactly this routing key.
     */
    default void publish(String routingKey, Map<String, Object> incomingMessageMap) {
        publish(AMQ_DIRECT, routingKey, incomingMessageMap);
    }
}
