/*
 * Saves a failed message into the MongoDB collection named by error.message.collection.name,
 * through the injected MongoTemplate, adding when it was saved and the error's message.
 */
package com.lorlanor.consumer.message.error.handler.repository;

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
public class ErrorHandlerRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandlerRepository.class);

    @Value("${error.message.collection.name}")
    private String collectionName;

    @Autowired
    private MongoTemplate mongoTemplate;

    public void insert(final Map<String, Object> messageMap, Throwable throwable) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to insert into [{}]", collectionName);
        }

        // Both fields go into the caller's map itself, so the message keeps them after the call;
        // existing keys with those names are overwritten.
        messageMap.put("createdAt", new Date());
        // A throwable with no message stores a null errorMessage; a null throwable throws here,
        // before the insert.
        messageMap.put("errorMessage", throwable.getLocalizedMessage());

        mongoTemplate.insert(messageMap, collectionName);
    }
}
