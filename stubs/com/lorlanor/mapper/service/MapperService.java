// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.mapper.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * JSON text to map, with Jackson.
 */
@Service
public class MapperService {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final ObjectMapper objectMapper = new ObjectMapper();

    public Map<String, Object> jsonToMap(String json) throws IOException {
        return requireObject(objectMapper.readValue(json, MAP_TYPE));
    }

    public Map<String, Object> jsonToMap(byte[] json) throws IOException {
        return requireObject(objectMapper.readValue(json, MAP_TYPE));
    }

    // Jackson reads the JSON literal null as a null map.
    private Map<String, Object> requireObject(Map<String, Object> map) throws IOException {
        if (map == null) {
            throw new IOException("JSON text is not an object");
        }
        return map;
    }
}
