/*
 * Handles a message whose processing failed. It logs the error with the message serialized as
 * JSON, then stores the message in the error collection. When logging or storing throws, it
 * publishes the message to RabbitMQ under the process-error routing key instead. The finally block
 * sends a notification with the serial number and the original throwable, whether or not storing
 * succeeded.
 */
package com.lorlanor.consumer.message.error.handler.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanor.consumer.message.error.handler.repository.ErrorHandlerRepository;
import com.lorlanor.consumer.message.publisher.RabbitMqPublisher;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.meta.util.ReservedMetaData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class use for to do process error messages.
 */
@Service
public class ErrorHandlerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandlerService.class);

    /**
     * Defaults to process-error-rk when the property is absent.
     */
    @Value("${process.error.routing.key:process-error-rk}")
    private String processErrorRk;

    @Autowired
    private RabbitMqPublisher rabbitMqPublisher;

    @Autowired
    private ErrorHandlerRepository errorHandlerRepository;

    @Autowired
    private LogNotifier logNotifier;

    public void processError(final Map<String, Object> incomingMessageMap, final Throwable throwable) {

        try {
            LOGGER.error("Exception occurred while processing consume packed  ", throwable);
            // If JSON serialization throws, nothing is stored and the message takes the publish
            // path.
            LOGGER.error("MessageConsumerException with body {} ", new ObjectMapper().writeValueAsString(incomingMessageMap), throwable);

            // If the insert fails after stamping, the published message carries createdAt and
            // errorMessage.
            errorHandlerRepository.insert(incomingMessageMap, throwable);
        } catch (Exception exception) {
            LOGGER.error("Exception occurred processing error message to error collection, going to publish to RMQ with routing key {}",
                    processErrorRk, exception);

            // A publish failure is not caught; the notification in finally is still sent, then the
            // exception reaches the caller.
            publishError(incomingMessageMap);
        } finally {
            logNotifier.send("Exception occurred while processing consumed messages " +
                    incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()), throwable);
        }
    }

    void publishError(final Map<String, Object> incomingMessageMap) {
        rabbitMqPublisher.publish(processErrorRk, incomingMessageMap);
    }
}
