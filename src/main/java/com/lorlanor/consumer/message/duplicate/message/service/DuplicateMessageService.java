/*
 * Builds a small record for a message found to be a duplicate and hands it to
 * DuplicateMessageRepository. The record holds the id of the first message stored for the same
 * hash, under duplicateMessageId, plus the incoming message's id, event time, type and serial
 * number.
 */
package com.lorlanor.consumer.message.duplicate.message.service;

import com.lorlanor.consumer.message.duplicate.message.repository.DuplicateMessageRepository;
import com.lorlanor.meta.util.ReservedMetaData;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class use for to do store duplicate message separately.
 */
@Service
public class DuplicateMessageService {

    @Autowired
    private DuplicateMessageRepository duplicateMessageRepository;

    public void saveDuplicateMessage(final Map<String, Object> incomingMessageMap, final String messageId) {

        // A new map rather than the incoming one, so the createdAt stamp and the insert neither
        // change nor store the full message.
        final Map<String, Object> duplicateMessage = new HashMap<>();

        // The value comes from the duplicate-check record and is the text null when that record
        // lacked the key.
        duplicateMessage.put("duplicateMessageId", messageId);
        duplicateMessage.put(ReservedMetaData.MESSAGE_ID.getKey(), incomingMessageMap.get(ReservedMetaData.MESSAGE_ID.getKey()));
        duplicateMessage.put(ReservedMetaData.EVENT_TIME.getKey(), incomingMessageMap.get(ReservedMetaData.EVENT_TIME.getKey()));
        duplicateMessage.put(ReservedMetaData.MESSAGE_TYPE.getKey(), incomingMessageMap.get(ReservedMetaData.MESSAGE_TYPE.getKey()));
        duplicateMessage.put(ReservedMetaData.SERIAL_NUMBER.getKey(), incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()));

        duplicateMessageRepository.insert(duplicateMessage);
    }
}
