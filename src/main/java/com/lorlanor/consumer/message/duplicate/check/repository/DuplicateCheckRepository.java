/*
 * Stores, reads and deletes map documents in one MongoDB collection, named by the
 * duplicate.check.repository.name property, through the injected MongoTemplate.
 * DuplicateCheckService uses it as a record of seen hashes: it inserts a map whose "_id" is the
 * hash, reads it back by that id and deletes it by that id.
 */
package com.lorlanor.consumer.message.duplicate.check.repository;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * This class use for to do crud related operations.
 */
@Repository
@Configurable
public class DuplicateCheckRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DuplicateCheckRepository.class);

    @Value("${duplicate.check.repository.name}")
    private String collectionName;

    @Autowired
    private MongoTemplate mongoTemplate;

    public void insert(final Map<String, Object> messageMap) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to insert into [{}]", collectionName);
        }

        // Writes the timestamp into the caller's own map, so the passed map gains a createdAt
        // entry.
        messageMap.put("createdAt", new Date());

        // Uses insert rather than save, so an existing "_id" raises a duplicate key error instead
        // of overwriting; DuplicateCheckService relies on that error.
        mongoTemplate.insert(messageMap, collectionName);
    }

    public Map<String, Object> findById(final String id) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to get by id {}", id);
        }

        // Returns null when no document has this "_id".
        return mongoTemplate.findById(id, Map.class, collectionName);
    }

    public void deleteById(final String id) {
        // Removes by "_id"; when nothing matches, nothing is removed.
        mongoTemplate.remove(new Query(Criteria.where("_id").is(id)), Map.class, collectionName);
    }
}
