// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.cache.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Caches on Redis: one hash per cache name, with the key as its field and the value as JSON
 * text.
 */
@Service
public class CacheService {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Null for a missing entry; an entry that is not JSON of the given type throws.
     */
    public <T> T get(String cacheName, String key, Class<T> type) {
        Object json = redisTemplate.opsForHash().get(cacheName, key);
        try {
            return json == null ? null : objectMapper.readValue(json.toString(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cache " + cacheName + " holds no " + type.getSimpleName() + " for " + key, e);
        }
    }

    public void put(String cacheName, String key, Object value) {
        try {
            redisTemplate.opsForHash().put(cacheName, key, objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Value for " + key + " is not JSON", e);
        }
    }
}
