/*
 * Takes a parsed message map, enriches it in place and fans it out to RabbitMQ. The order is date
 * conversion, then an address from the last-known-location cache keyed by serial number, then
 * latitude and longitude defaulting to 0.0, then rounding, then publishing. Any exception along
 * the way is logged together with a JSON dump of the map and passed to the error handler, so
 * callers never see it. An empty map is only warned about and is not published.
 */
package com.lorlanor.consumer.message.processor.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanor.consumer.message.attribute.service.AttributeService;
import com.lorlanor.consumer.message.date.parser.service.DateParserService;
import com.lorlanor.consumer.message.devicemeta.service.DeviceMetaDataService;
import com.lorlanor.consumer.message.duplicate.check.service.DuplicateCheckService;
import com.lorlanor.consumer.message.error.handler.service.ErrorHandlerService;
import com.lorlanor.consumer.message.publisher.RabbitMqPublisher;
import com.lorlanor.meta.util.ReservedMetaData;
import com.lorlanor.reversegeocode.client.cache.service.LastKnownLocationCacheService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Message processor
 *
 */
@Service
public class MessageProcessorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageProcessorService.class);

    /**
     * RabbitMQ's predefined fanout exchange copies each message to every bound queue and ignores
     * the routing key, which is why publishing passes an empty key.
     */
    private static final String AMQ_FANOUT_EXCHANGE = "amq.fanout";
    @Autowired
    private DeviceMetaDataService deviceMetaDataService;

    @Autowired
    private DateParserService dateParserService;

    @Autowired
    private RabbitMqPublisher rabbitMqPublisher;

    @Autowired
    private DuplicateCheckService duplicateCheckService;

    @Autowired
    private AttributeService attributeService;

    @Autowired
    private ErrorHandlerService errorHandlerService;

    @Autowired
    private LastKnownLocationCacheService lastKnownLocationCacheService;

    public void process(Map<String, Object> incomingMessageMap) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Message id is {}", incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()));
            }
            if (!incomingMessageMap.isEmpty()) {
                compute(incomingMessageMap);
                // putIfAbsent also fills a key that is present with a null value, so a message
                // carrying a null latitude ends up with 0.0.
                incomingMessageMap.putIfAbsent(ReservedMetaData.LATITUDE.getKey(), 0.0);
                incomingMessageMap.putIfAbsent(ReservedMetaData.LONGITUDE.getKey(), 0.0);
                attributeService.processRoundingOff(incomingMessageMap);
                fanoutToRmq(incomingMessageMap);
            } else {
                LOGGER.warn("Message is blank, nothing to push....!!");
            }
        } catch (Exception exception) {
            LOGGER.error("Exception occurred while processing the message ", exception);
            try {
                // If the map itself cannot be serialized, the fallback below logs it through its
                // toString instead.
                LOGGER.error("EXCEPTION_PAYLOAD [{}]", new ObjectMapper().writeValueAsString(incomingMessageMap));
            } catch (JsonProcessingException e) {
                LOGGER.error("Unable to make json from map [{}]", incomingMessageMap, e);
            }

            // The map is handed over in whatever partially enriched state it had reached when the
            // failure happened.
            errorHandlerService.processError(incomingMessageMap, exception);
        }
    }

    private void compute(Map<String, Object> incomingMessageMap) {
        convertDateAttributes(incomingMessageMap);
        getAndProcessAddress(incomingMessageMap);
    }

    private void getAndProcessAddress(Map<String, Object> incomingMessageMap) {
        String address = lastKnownLocationCacheService.getAddress(incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()));
        // When the cache has no address, any existing address value in the message is left
        // untouched.
        if (address != null) {
            incomingMessageMap.put(ReservedMetaData.ADDRESS.getKey(), address);
        }
    }

    private void convertDateAttributes(Map<String, Object> incomingMessageMap) {
        dateParserService.convertEventTime(incomingMessageMap);
        dateParserService.convertOtherTimeIfAvailable(incomingMessageMap);
    }

    private void fanoutToRmq(Map<String, Object> incomingMessageMap) {
        rabbitMqPublisher.publish(AMQ_FANOUT_EXCHANGE, "", incomingMessageMap);
    }
}
