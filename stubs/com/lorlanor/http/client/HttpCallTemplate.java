// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.http.client;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP calls through RestTemplate. A status of 4xx or 5xx throws.
 */
@Service
public class HttpCallTemplate {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${backend.user.token}")
    private String backendUserToken;

    public <T> ResponseEntity<T> get(String url, Class<T> type, Config config) {
        HttpHeaders headers = new HttpHeaders();
        if (config.isUseCustomBackendToken()) {
            headers.set(HttpHeaders.AUTHORIZATION, backendUserToken);
        }
        return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), type);
    }
}
