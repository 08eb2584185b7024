package com.lorlanor.log.notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the maker's alert channel (shared library, not served by any registry): it
 * only logs the alert.
 */
@Service
public class LogNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogNotifier.class);

    public void send(String text, Throwable throwable) {
        LOGGER.error("NOTIFY {}", text, throwable);
    }
}
