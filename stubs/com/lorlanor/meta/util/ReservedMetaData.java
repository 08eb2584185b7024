// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.meta.util;

/**
 * The reserved message keys.
 */
public enum ReservedMetaData {

    SERIAL_NUMBER("serialNumber"),
    TRIP_NUMBER("tripNumber"),
    MESSAGE_ID("messageId"),
    MESSAGE_TYPE("messageType"),
    EVENT_TIME("eventTime"),
    START_EVENT_TIME("startEventTime"),
    INGESTION_TIMESTAMP("ingestionTimestamp"),
    OFFSET("offset"),
    LATITUDE("latitude"),
    LONGITUDE("longitude"),
    ADDRESS("address"),
    ERROR("error");

    private final String key;

    ReservedMetaData(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
