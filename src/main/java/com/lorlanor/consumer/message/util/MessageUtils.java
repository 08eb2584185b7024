package com.lorlanor.consumer.message.util;

import com.lorlanor.meta.util.ReservedMetaData;
import com.lorlanor.request.mdc.logger.MDCRequestLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message utilities
 *
 */
public class MessageUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtils.class);

    private static final String DEVICE_COMM_PROTOCOL = "deviceCommProtocol";

    private static final String UDP = "UDP";

    private static final String TCP = "TCP";

    /**
     * This method generate messageId and also set it to MDC logger
     *
     * @param incomingMessageMap message object
     */
    public static void setMessageIdAndMdcLogger(Map<String, Object> incomingMessageMap) {
        // A new id on every call, so calling twice replaces the message id already in the map.
        String messageId = UUID.randomUUID().toString();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Generating messageId is {}", messageId);
        }
        incomingMessageMap.put(ReservedMetaData.MESSAGE_ID.getKey(), messageId);
        // Later log lines on this thread carry the same id as the message.
        MDCRequestLogger.setReferenceId(messageId);
    }

    /**
     * This method adds deviceCommProtocol as "UDP"
     *
     * @param incomingMessageMap message object
     */
    public static void addUDPCommProtocol(Map<String, Object> incomingMessageMap) {
        incomingMessageMap.put(DEVICE_COMM_PROTOCOL, UDP);
    }

    /**
     * This method adds deviceCommProtocol as "TCP"
     *
     * @param incomingMessageMap message object
     */
    public static void addTCPCommProtocol(Map<String, Object> incomingMessageMap) {
        incomingMessageMap.put(DEVICE_COMM_PROTOCOL, TCP);
    }

    /**
     * Rounds the value half-up to the given scale; returns the input unchanged if it is not numeric.
     *
     * @param inputData value to round
     * @param scale     number of decimal places
     * @return rounded value as double, or the original input on failure
     */
    public static Object rounding(Object inputData, int scale) {
        try {
            // Going through the string avoids binary double error. For example, 2.345 at scale 2
            // gives 2.35, whereas new BigDecimal(2.345) would give 2.34. A negative scale rounds
            // left of the point: 1234.5 at scale -1 gives 1230.0.
            return new BigDecimal(String.valueOf(inputData)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
            LOGGER.error("Exception occurred while rounding off for value {}", inputData, e);
            // Null or non-numeric input is returned as given, so the result is not always a
            // Double.
            return inputData;
        }
    }
}
