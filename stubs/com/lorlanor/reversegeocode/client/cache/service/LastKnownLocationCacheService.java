// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.reversegeocode.client.cache.service;

import com.lorlanor.cache.service.CacheService;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the last known location of a device, a JSON object in the cache "lastKnownLocation"
 * keyed by serial number.
 */
@Service
public class LastKnownLocationCacheService {

    private static final String LAST_KNOWN_LOCATION = "lastKnownLocation";

    @Autowired
    private CacheService cacheService;

    /**
     * The location's "address", or null where no location or address is cached.
     */
    public String getAddress(Object serialNumber) {
        Map<?, ?> location = cacheService.get(LAST_KNOWN_LOCATION, String.valueOf(serialNumber), Map.class);
        return location == null ? null : Objects.toString(location.get("address"), null);
    }
}
