/*
 * Rewrites selected values of an incoming message map in place, using a key-to-scale map read from
 * configuration at startup. Only keys that are configured and also hold a non-null value in the
 * message are replaced.
 */
package com.lorlanor.consumer.message.attribute.service;

import com.lorlanor.consumer.message.util.MessageUtils;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AttributeService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AttributeService.class);

  /**
   * SpEL evaluates the property as an inline map literal; an absent property yields null, which
   * turns processRoundingOff into a no-op.
   */
  @Value("#{${rounding.off.key.map:#null}}")
  private Map<String, Integer> roundingMap;

  @PostConstruct
  public void init() {
    LOGGER.info("Rounding config is {}", roundingMap);
  }

  public void processRoundingOff(Map<String, Object> incomingMessageMap) {
    if (LOGGER.isDebugEnabled()) LOGGER.debug("Going to process rounding off");
    if (roundingMap != null) {
      roundingMap.forEach(
          (key, scale) -> {
            if (LOGGER.isDebugEnabled())
              LOGGER.debug("Going to round of key [{}] to scale [{}]", key, scale);
            Object val = incomingMessageMap.get(key);
            // Null or missing values are skipped, so no key is added to the message.
            if (val != null) incomingMessageMap.put(key, MessageUtils.rounding(val, scale));
          });
    }
  }
}
