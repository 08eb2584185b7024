/*
 * Builds header maps for TCP and UDP packets from an already decoded message map, and parses JSON
 * payloads into maps through the mapper service. Both header builders share one private method and
 * differ only in where the serial number comes from. For TCP it is looked up by IMEI in device
 * metadata, and for UDP it is read straight from the message.
 */
package com.lorlanor.consumer.message.parser.service;

import com.lorlanor.consumer.message.devicemeta.service.DeviceMetaDataService;
import com.lorlanor.mapper.service.MapperService;
import com.lorlanor.meta.util.ReservedMetaData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ParserService {

    @Autowired
    private DeviceMetaDataService deviceMetaDataService;

    @Autowired
    private MapperService mapperService;

    public Map<String, Object> getTCPPacketHeaderMap(Map<String, Object> incomingMessage) {
        // If the message has no "imei" key, String.valueOf turns the null into the text "null",
        // and that text is what gets passed to the lookup.
        String serialNumber = deviceMetaDataService.getSerialNumByImei(String.valueOf(incomingMessage.get("imei")));
        return buildMessageHeader(incomingMessage, serialNumber);
    }

    /**
     * The serial number is typed as Object so that it accepts both the looked-up String and the
     * raw UDP value; any key missing from the message is stored as a null value, which HashMap
     * allows.
     */
    private Map<String, Object> buildMessageHeader(Map<String, Object> incomingMessage, Object serialNumber) {
        Map<String, Object> headerMap = new HashMap<>();
        headerMap.put(ReservedMetaData.SERIAL_NUMBER.getKey(), serialNumber);
        headerMap.put(ReservedMetaData.TRIP_NUMBER.getKey(), incomingMessage.get("tripNumber"));
        headerMap.put("protocolVersion", incomingMessage.get("protocolVersion"));
        headerMap.put("sequenceNumber", incomingMessage.get("sequenceNumber"));
        headerMap.put("ingestionTimestamp", incomingMessage.get("ingestionTimestamp"));
        // The header key differs from the source key: the message's "packetInfo" is copied out as
        // "devicePacketInfo".
        headerMap.put("devicePacketInfo", incomingMessage.get("packetInfo"));
        return headerMap;
    }

    public Map<String, Object> getUDPPacketHeaderMap(Map<String, Object> incomingMessage) {
        return buildMessageHeader(incomingMessage, incomingMessage.get("serialNumber"));
    }

    public Map<String, Object> parse(String jsonPayload) throws IOException {
        return mapperService.jsonToMap(jsonPayload);
    }

    public Map<String, Object> parse(byte[] payload) throws IOException {
        return mapperService.jsonToMap(payload);
    }

    /**
     * Mutates the caller's map; an absent key yields null and the removal does nothing, and the
     * cast is unchecked, so a type mismatch surfaces as ClassCastException at the caller's
     * assignment rather than here.
     */
    public <T> T getAndRemove(Map<String, Object> incomingMessage, String key) {
        Object value = incomingMessage.get(key);
        incomingMessage.remove(key);
        return (T) value;
    }
}
