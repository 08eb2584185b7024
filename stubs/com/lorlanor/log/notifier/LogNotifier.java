// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.log.notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The maker's alert channel, as a plain stand-in: it only logs the alert.
 */
@Service
public class LogNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogNotifier.class);

    public void send(String text, Throwable throwable) {
        LOGGER.error("NOTIFY {}", text, throwable);
    }
}
