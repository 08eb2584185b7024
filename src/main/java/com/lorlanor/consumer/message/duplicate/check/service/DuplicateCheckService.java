/*
 * Decides whether an incoming message map repeats an earlier one by joining its serial number,
 * message type and event time, optionally with an extra suffix, and taking the MD5 hex of that
 * key. The hex string is the "_id" of a record in the duplicate-check collection.
 * isDuplicateMessage builds the hash, then process looks it up and tries to insert it. A found
 * record marks the message as a duplicate and saves a copy through DuplicateMessageService. The
 * unique "_id" on insert settles races between consumers checking the same hash.
 */
package com.lorlanor.consumer.message.duplicate.check.service;

import com.lorlanor.consumer.message.duplicate.check.repository.DuplicateCheckRepository;
import com.lorlanor.consumer.message.duplicate.message.service.DuplicateMessageService;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.meta.util.ReservedMetaData;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

/**
 * This class use for to do check for duplicate message.
 */
@Service
public class DuplicateCheckService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DuplicateCheckService.class);

    @Autowired
    private DuplicateCheckRepository duplicateCheckRepository;

    @Autowired
    private DuplicateMessageService duplicateMessageService;

    @Autowired
    private LogNotifier logNotifier;

    public boolean insert(final String id, final String messageId) {
        try {
            final Map<String, Object> map = new HashMap<>();
            map.put("_id", id);
            map.put("messageId", messageId);

            // A duplicate key error means the hash is already recorded. It is reported as false so
            // the original record is kept.
            duplicateCheckRepository.insert(map);
            return true;
        } catch (DuplicateKeyException exception) {
            return false;
        }
    }

    /**
     * Removing the record lets a later message with the same hash count as new again.
     */
    public void deleteById(final String id) {
        duplicateCheckRepository.deleteById(id);
    }

    /**
     * Returns true only when a record for the hash exists. Any exception is logged, sent through
     * LogNotifier and answered with false, so a failing check treats the message as new.
     */
    public boolean isDuplicateMessage(final Map<String, Object> incomingMessageMap) {
        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Duplicate check started for messageId [{}] ", incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()));
            }

            // With serial SN1, type T and event time 100, the hashed key is SN1_T_100.
            return process(incomingMessageMap, getDuplicateHashing(incomingMessageMap));
        } catch (Exception exception) {
            LOGGER.error("Exception occurred while getting for the Duplicate call ", exception);

            logNotifier.send("duplicateCheckMessage SN-" + incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()), exception);
        }

        return false;
    }

    /**
     * Same as the one-argument form, but the hash also covers extraHashing, so one message checked
     * with different extra values gets separate records.
     */
    public boolean isDuplicateMessage(final Map<String, Object> incomingMessageMap, final String extraHashing) {
        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Duplicate check started for messageId [{}] ", incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()));
            }

            return process(incomingMessageMap, getDuplicateHashing(incomingMessageMap, extraHashing));
        } catch (Exception exception) {
            LOGGER.error("Exception occurred while getting for the Duplicate call ", exception);

            logNotifier.send("duplicateCheckMessage SN-" + incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()), exception);
        }

        return false;
    }

    private boolean process(final Map<String, Object> incomingMessageMap, final String duplicateCheckHashing) {

        // A hit here also writes the incoming message to the duplicate-message collection.
        boolean duplicate = processDuplicateValidation(incomingMessageMap, duplicateCheckHashing);

        // Runs even for a duplicate. That insert fails on the existing "_id", so the stored
        // messageId stays the first one seen for this hash. Where it fails for a message found
        // new, another consumer recorded the hash in between: the lookup runs once more.
        if (!insert(duplicateCheckHashing, String.valueOf(incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()))) && !duplicate) {
            // If the other consumer's record is already deleted again, this lookup returns false
            // and the message stays new.
            duplicate = processDuplicateValidation(incomingMessageMap, duplicateCheckHashing);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Duplicate message - {}", duplicate);
        }

        return duplicate;
    }

    /**
     * A non-empty record means a duplicate. The earlier message id is read with the reserved
     * MESSAGE_ID key and becomes the text null when that key is absent.
     */
    private boolean processDuplicateValidation(final Map<String, Object> incomingMessageMap, final String id) {
        final Map<String, Object> duplicateMessage = duplicateCheckRepository.findById(id);
        if ((duplicateMessage != null) && !duplicateMessage.isEmpty()) {
            final String duplicateMessageId = String.valueOf(duplicateMessage.get(ReservedMetaData.MESSAGE_ID.getKey()));
            LOGGER.warn("Duplicate message, old messageId {}", duplicateMessageId);

            duplicateMessageService.saveDuplicateMessage(incomingMessageMap, duplicateMessageId);

            return true;
        }

        return false;
    }

    private String getDuplicateHashing(final Map<String, Object> incomingMessageMap) {

        String key = getDefaultDuplicateCheckHash(incomingMessageMap);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Duplicate Hashing check key is [{}]", key);
        }

        // getBytes uses the platform default charset, so non-ASCII values give the same hash only
        // on JVMs with the same default.
        return DigestUtils.md5DigestAsHex(key.getBytes());
    }

    private String getDuplicateHashing(final Map<String, Object> incomingMessageMap, final String extraHashing) {

        // With serial SN1, type T, time 100 and extra X, the key is SN1_T_100_X.
        String key = getDefaultDuplicateCheckHash(incomingMessageMap) + "_" + extraHashing;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Duplicate Hashing check key is [{}]", key);
        }

        return DigestUtils.md5DigestAsHex(key.getBytes());
    }

    private String getDefaultDuplicateCheckHash(final Map<String, Object> incomingMessageMap) {

        // String concatenation turns a missing value into the text null, so messages that lack the
        // same fields and share the rest get one hash.
        return (incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()) + "_" +
                incomingMessageMap.get(ReservedMetaData.MESSAGE_TYPE.getKey()) + "_" +
                incomingMessageMap.get(ReservedMetaData.EVENT_TIME.getKey()));
    }
}
