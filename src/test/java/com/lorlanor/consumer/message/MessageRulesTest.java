/*
 * Unit tests that construct the services with new and set their private fields by reflection, so
 * no Spring context, broker or Redis runs. Mocks of LogNotifier and CacheService take the place of
 * the alert channel and the cache. Each test calls one service method on a mutable map and asserts
 * the map's contents afterwards; the date tests also check the alert sent.
 */
package com.lorlanor.consumer.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import com.lorlanor.cache.service.CacheService;
import com.lorlanor.consumer.message.attribute.service.AttributeService;
import com.lorlanor.consumer.message.date.parser.service.DateParserService;
import com.lorlanor.consumer.message.devicemeta.service.DeviceMetaDataService;
import com.lorlanor.consumer.message.util.MessageUtils;
import com.lorlanor.log.notifier.LogNotifier;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules under the jobs: date conversion and its errors, rounding and the ignore-attribute
 * setting.
 */
class MessageRulesTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
     * a fresh mock and verify sees only that test's calls.
     */
    private final LogNotifier logNotifier = mock(LogNotifier.class);

    @Test
    void eventTimeWithoutOffsetStaysAndIsReported() {
        DateParserService dateParserService = new DateParserService();
        setField(dateParserService, "logNotifier", logNotifier);
        // The message is a HashMap copy because Map.of is immutable and the service writes into
        // the message.
        Map<String, Object> message = new HashMap<>(Map.of("eventTime", "2026-12-17T10:00:00"));

        dateParserService.convertEventTime(message);

        // Without an offset in the text, the value is left as the original string and no offset
        // key is added. The failure shows only as an alert whose text begins with
        // isoDateTimeStringError.
        assertEquals("2026-12-17T10:00:00", message.get("eventTime"));
        assertFalse(message.containsKey("offset"));
        verify(logNotifier).send(startsWith("isoDateTimeStringError"), any());
    }

    @Test
    void startEventTimeStaysConvertedWhenIngestionTimestampFails() {
        DateParserService dateParserService = new DateParserService();
        setField(dateParserService, "logNotifier", logNotifier);
        Map<String, Object> message = new HashMap<>(Map.of("startEventTime", "1970-01-01T00:00:01Z", "ingestionTimestamp", "bad"));

        dateParserService.convertOtherTimeIfAvailable(message);

        // 1970-01-01T00:00:01Z is one second past the epoch, which is 1000 milliseconds. The bad
        // ingestionTimestamp stays as given and raises one otherTimeFormatError alert, and the
        // earlier conversion is kept.
        assertEquals(1000L, message.get("startEventTime"));
        assertEquals("bad", message.get("ingestionTimestamp"));
        verify(logNotifier).send(startsWith("otherTimeFormatError"), any());
    }

    @Test
    void roundingIsHalfUpOnTheDecimalTextAndSkipsWhatItCannotRound() {
        // 2.345 as a double is slightly below 2.345, so half-up rounding of the binary value would
        // give 2.34; 2.35 shows the decimal text is rounded. A scale of -1 rounds left of the
        // point, so 1234.5 gives 1230.0. A value that is not a number comes back unchanged.
        assertEquals(2.35, MessageUtils.rounding(2.345, 2));
        assertEquals(1230.0, MessageUtils.rounding(1234.5, -1));
        assertEquals("fast", MessageUtils.rounding("fast", 1));

        AttributeService attributeService = new AttributeService();
        // odometer is listed but missing from the message, and the result shows a missing key is
        // neither added nor an error. speed 2.5 at scale 0 rounds half-up to 3.0.
        setField(attributeService, "roundingMap", Map.of("speed", 0, "odometer", 1));
        Map<String, Object> message = new HashMap<>(Map.of("speed", 2.5));
        attributeService.processRoundingOff(message);
        assertEquals(Map.of("speed", 3.0), message);
    }

    @Test
    void ignoreSettingKeepsOnlyTheListedAttributesOfItsMessageType() throws Exception {
        CacheService cacheService = mock(CacheService.class);
        // thenAnswer builds a new HashMap on each call, so a change the service makes to the
        // returned map cannot leak into a later lookup.
        when(cacheService.get("deviceSN", "SN-1", Map.class))
                .thenAnswer(call -> new HashMap<>(Map.of("serialNumber", "SN-1", "vehicleName", "Cached", "vehicleId", "V-1")));
        DeviceMetaDataService deviceMetaDataService = new DeviceMetaDataService();
        setField(deviceMetaDataService, "cacheService", cacheService);
        // Entries are split by ';', and each entry is a messageType, then ':', then a comma list
        // of attributes. For type B only vehicleId is listed, so the message keeps its own
        // vehicleId while vehicleName is taken from the cache.
        setField(deviceMetaDataService, "ignoreAttributeFromCacheIfPresent", "A:vehicleName,vehicleId;B:vehicleId");
        // init reads the setting, so it has to run after the field is set and again after any
        // change to it.
        deviceMetaDataService.init();

        Map<String, Object> message = new HashMap<>(Map.of("serialNumber", "SN-1", "messageType", "B",
                "vehicleName", "Own", "vehicleId", "Own"));
        deviceMetaDataService.addVehicleInfoBySerialNumber(message);
        assertEquals("Cached", message.get("vehicleName"));
        assertEquals("Own", message.get("vehicleId"));

        // Entry B has no ':' part, and init then throws ArrayIndexOutOfBoundsException, which the
        // next line asserts.
        setField(deviceMetaDataService, "ignoreAttributeFromCacheIfPresent", "A:x;B");
        assertThrows(ArrayIndexOutOfBoundsException.class, deviceMetaDataService::init);
    }
}
