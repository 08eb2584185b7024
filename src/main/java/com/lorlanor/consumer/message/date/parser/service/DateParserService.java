/*
 * Converts ISO-8601 timestamps that carry an offset into epoch milliseconds, replacing the values
 * in the message map in place. convertEventTime also stores the event's UTC offset in minutes, and
 * convertOtherTimeIfAvailable handles the optional start time and the ingestion timestamp. Parse
 * failures are logged and sent to LogNotifier instead of being thrown, and the entry that failed
 * keeps its original value.
 */
package com.lorlanor.consumer.message.date.parser.service;

import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.meta.util.ReservedMetaData;

import java.time.OffsetDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DateParserService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DateParserService.class);
  private static final String EVENT_TIME = ReservedMetaData.EVENT_TIME.getKey();
  private static final String START_EVENT_TIME = ReservedMetaData.START_EVENT_TIME.getKey();
  private static final String INGESTION_TIMESTAMP = ReservedMetaData.INGESTION_TIMESTAMP.getKey();

  @Autowired private LogNotifier logNotifier;

  public void convertEventTime(Map<String, Object> incomingMessageMap) {

    // String.valueOf turns a missing entry into the text "null", which fails to parse and lands in
    // the catch block instead of causing a NullPointerException.
    String isoDateTimeString = String.valueOf(incomingMessageMap.get(EVENT_TIME));
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Going to parse the date from ISO String [{}]", isoDateTimeString);

    try {
      OffsetDateTime offsetDateTime = OffsetDateTime.parse(isoDateTimeString);
      incomingMessageMap.put(EVENT_TIME, offsetDateTime.toInstant().toEpochMilli());
      // Offset seconds become whole minutes, truncated toward zero: +05:30 is 19800 seconds,
      // stored as 330, and -03:00 is stored as -180.
      incomingMessageMap.put(
          ReservedMetaData.OFFSET.getKey(), offsetDateTime.getOffset().getTotalSeconds() / 60);
    } catch (Exception e) {
      LOGGER.error("Exception occurred while parsing isoDateStringError {} ", isoDateTimeString, e);
      logNotifier.send("isoDateTimeStringError for eventTime -" + isoDateTimeString, e);
    }
  }

  public void convertOtherTimeIfAvailable(Map<String, Object> incomingMessageMap) {
    // Declared outside the try so the catch block can include it in the log and notification.
    Object dateObj = null;
    try {
      dateObj = incomingMessageMap.get(START_EVENT_TIME);
      if (dateObj != null) {
        incomingMessageMap.put(START_EVENT_TIME, toEpochMillis(dateObj));
      }
      // The ingestion timestamp is converted even when it is absent, and then fails as "null". By
      // that point the start time may already have been replaced.
      incomingMessageMap.put(INGESTION_TIMESTAMP, toEpochMillis(incomingMessageMap.get(INGESTION_TIMESTAMP)));
    } catch (Exception e) {

      LOGGER.error("Exception occurred while parsing otherTimeFormatError {} ", dateObj, e);
      logNotifier.send("otherTimeFormatError for  -" + dateObj, e);
    }
  }

  private long toEpochMillis(Object dateObj) {
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Going to convert date Obj : {}", dateObj);
    }
    // Only text with an explicit offset such as Z or +02:00 parses; a local date-time without an
    // offset throws DateTimeParseException.
    return OffsetDateTime.parse(String.valueOf(dateObj)).toInstant().toEpochMilli();
  }
}
