/*
 * Inserts records of detected duplicate messages into the MongoDB collection named by
 * duplicate.message.repository.name, through the injected MongoTemplate; it offers no read or
 * delete.
 */
package com.lorlanor.consumer.message.duplicate.message.repository;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

/**
 * This class use for to do crud related operations.
 */
@Repository
@Configurable
public class DuplicateMessageRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DuplicateMessageRepository.class);

    @Value("${duplicate.message.repository.name}")
    private String collectionName;

    @Autowired
    private MongoTemplate mongoTemplate;

    public void insert(final Map<String, Object> messageMap) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to insert into [{}]", collectionName);
        }

        // Stamps the caller's map; DuplicateMessageService passes a fresh map, so the incoming
        // message is not changed.
        messageMap.put("createdAt", new Date());

        // No "_id" is set, so MongoDB generates one and each repeat of a message gets its own
        // document.
        mongoTemplate.insert(messageMap, collectionName);
    }
}
