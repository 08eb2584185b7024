/*
 * Enriches incoming device messages with device and vehicle attributes looked up by serial number,
 * and resolves IMEIs to serial numbers. Each lookup tries CacheService first and then falls back
 * to an HTTP GET against the device service, sent with the custom backend token. If the lookup
 * finds no serial number, the message is tagged with an error, published to RabbitMQ under a
 * configured routing key and then emptied. Per-message-type ignore lists are parsed once in init
 * and remove selected looked-up attributes before they are merged into the message.
 */
package com.lorlanor.consumer.message.devicemeta.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanor.cache.service.CacheService;
import com.lorlanor.consumer.message.publisher.RabbitMqPublisher;
import com.lorlanor.http.client.Config;
import com.lorlanor.http.client.HttpCallTemplate;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.meta.util.ReservedMetaData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Configurable
@Service
public class DeviceMetaDataService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeviceMetaDataService.class);

  private static final String DEVICES_CACHE_SERIAL_NUMBER = "/v1/devices/backend/serialNumber/";
  private static final String DEVICES_IMEI_TO_SERIAL_NUMBER = "/v1/devices/backend/imei/";

  /**
   * Keyed by message type. init replaces it, and it stays empty when the property is unset.
   */
  private Map<String, List<String>> ignoreAttributeFromCacheIfPresentMap = new HashMap<>();

  /**
   * Expected format, from parseConfigMap: entries separated by ";", each written as
   * "type:attr1,attr2". For example, "GPS:speed,fuel;ALERT:fuel" gives GPS to [speed, fuel] and
   * ALERT to [fuel].
   */
  @Value("${message.attributes.ignore.populate.from.cache.if.present:#{null}}")
  private String ignoreAttributeFromCacheIfPresent;

  @Autowired private LogNotifier logNotifier;
  @Autowired private CacheService cacheService;
  @Autowired private HttpCallTemplate httpCallTemplate;
  @Autowired private RabbitMqPublisher rabbitMqPublisher;

  @Value("${device.base.url}")
  private String deviceBaseURL;

  @Value("${backend.user.token}")
  private String backendUserToken;

  @Value("${unknown.vehicle.device.error.routing.key}")
  private String unknownVehicleDeviceErrorRoutingKey;

  @PostConstruct
  public void init() throws JsonProcessingException {
    LOGGER.info(
        "Going to build attribute ignore config map from cache with ignoreAttributeFromCacheIfPresent value {}",
        ignoreAttributeFromCacheIfPresent);
    ignoreAttributeFromCacheIfPresentMap = parseConfigMap();
  }

  public void addVehicleInfoBySerialNumber(Map<String, Object> incomingMessageMap) {
    if (LOGGER.isDebugEnabled())
      LOGGER.debug(
          "Going to add device meta from cache for serial number [{}]",
          getSerialNumber(incomingMessageMap));

    Map<String, Object> vehicleDeviceCacheMap =
        getCachedDeviceData(getSerialNumber(incomingMessageMap));
    // Existence is tested by the serial number key in the looked-up data. The empty map returned
    // after an API failure therefore also takes the error path.
    if (!vehicleDeviceCacheMap.containsKey(ReservedMetaData.SERIAL_NUMBER.getKey()))
      publishErrorMessage(incomingMessageMap, "SERIAL_NUMBER_NOT_EXISTS");
    else addCacheAttributes(incomingMessageMap, vehicleDeviceCacheMap);
  }

  private void publishErrorMessage(Map<String, Object> incomingMessageMap, String error) {
    LOGGER.warn("{} for serial number [{}]", error, getSerialNumber(incomingMessageMap));
    // The error label is set before publishing so it travels with the published message.
    incomingMessageMap.put(ReservedMetaData.ERROR.getKey(), error);
    rabbitMqPublisher.publish(unknownVehicleDeviceErrorRoutingKey, incomingMessageMap);
    // Clearing empties the caller's map in place, so any later step working on the same map sees
    // no entries.
    incomingMessageMap.clear();
  }

  public Map<String, Object> getCachedDeviceData(String serialNumber) {
    // Looks in the "deviceSN" cache region. Unlike the IMEI path, the API result is not written
    // back to the cache here.
    Map deviceCache = cacheService.get("deviceSN", serialNumber, Map.class);
    if (deviceCache != null) {
      return deviceCache;
    }
    // For a serial number SN1 the URL is the base URL followed by
    // /v1/devices/backend/serialNumber/SN1/cache.
    String url = deviceBaseURL + DEVICES_CACHE_SERIAL_NUMBER + serialNumber + "/cache";
    LOGGER.info("DeviceNotFoundInCache , going to get from API with url: [{}]", url);
    try {
      Config config = new Config();
      config.setUseCustomBackendToken(true);
      return httpCallTemplate.get(url, Map.class, config).getBody();
    } catch (Exception e) {
      LOGGER.error("Exception occurred while getting data vehicle for url: [{}]", url, e);
      logNotifier.send("DeviceNotFoundInCache " + serialNumber, e);
      // Any failure, including an HTTP error, yields an empty map, which
      // addVehicleInfoBySerialNumber treats as an unknown serial number.
      return new HashMap<>();
    }
  }

  private String getSerialNumber(Map<String, Object> incomingMessageMap) {
    return String.valueOf(incomingMessageMap.get(ReservedMetaData.SERIAL_NUMBER.getKey()));
  }

  private void addCacheAttributes(
      Map<String, Object> incomingMessageMap, Map<String, Object> vehicleDeviceCacheMap) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Going to add following from device/vehicle to message: {}", vehicleDeviceCacheMap);
    }

    // A missing message type becomes the text "null", which matches only a configured entry
    // literally named "null".
    String incomingMessageType =
        String.valueOf(incomingMessageMap.get(ReservedMetaData.MESSAGE_TYPE.getKey()));

    List<String> configuredIgnoreCacheList =
        ignoreAttributeFromCacheIfPresentMap.get(incomingMessageType);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          "Cache key  ignore for messageType [{}]  is : [{}]",
          incomingMessageType,
          configuredIgnoreCacheList);
    }

    if (configuredIgnoreCacheList != null) {
      configuredIgnoreCacheList.forEach(
          key -> {
            if (LOGGER.isDebugEnabled())
              LOGGER.debug("Key is [{}], going to remove from Header", key);
            // The listed keys are removed from the looked-up data, so they are never copied into
            // the message, whatever the message already holds.
            vehicleDeviceCacheMap.remove(key);
          });
    }

    // Looked-up entries overwrite message entries that have the same key.
    incomingMessageMap.putAll(vehicleDeviceCacheMap);
  }

  private Map<String, List<String>> parseConfigMap() throws JsonProcessingException {
    Map<String, List<String>> map = new HashMap<>();
    if (ignoreAttributeFromCacheIfPresent != null) {
      // Each entry must contain ":" followed by names. Otherwise tokens[1] throws
      // ArrayIndexOutOfBoundsException, init fails and the bean is not created.
      String[] messageTypeTokens = ignoreAttributeFromCacheIfPresent.split(";");
      LOGGER.info("Total message type configured is [{}]", messageTypeTokens.length);
      for (String individualConfig : messageTypeTokens) {
        LOGGER.info("Individual Config [{}]", individualConfig);
        String[] tokens = individualConfig.split(":");
        String messageType = tokens[0];
        LOGGER.info("Message Type [{}]", messageType);
        map.put(messageType, Arrays.asList(tokens[1].split(",")));
      }
      // ObjectMapper is used only to log the map as JSON; a JsonProcessingException propagates out
      // of init.
      LOGGER.info(" Final Config Map  [{}]", new ObjectMapper().writeValueAsString(map));
    } else LOGGER.info("configAttribute is [NULL]");
    return map;
  }

  public String getSerialNumByImei(String imei) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Going to get Serial number fom IMEI [{}]", imei);
    }
    // The "device-IMEI" cache region maps IMEIs to serial number strings and is filled by
    // getSerialNumberFromImeiByApi.
    String serialNumber = cacheService.get("device-IMEI", imei, String.class);
    if (serialNumber == null) {
      serialNumber = getSerialNumberFromImeiByApi(imei);
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("SerialNumber is [{}] from IMEI [{}]", serialNumber, imei);
    }
    return serialNumber;
  }

  private String getSerialNumberFromImeiByApi(String imei) {
    String url = deviceBaseURL + DEVICES_IMEI_TO_SERIAL_NUMBER + imei;
    LOGGER.info("IMEIToSerialNumberNotFound in cache going to get from API [{}]", url);

    try {
      Config config = new Config();
      config.setUseCustomBackendToken(true);

      Map<String, Object> response =
          httpCallTemplate.get(url, Map.class, config).getBody();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("API response is [{}]", new ObjectMapper().writeValueAsString(response));
      }

      // Only a response that contains the serial number is cached. Unknown IMEIs are not cached,
      // so every later lookup repeats the API call.
      if (response != null && response.containsKey(ReservedMetaData.SERIAL_NUMBER.getKey())) {
        String serialNumber =
            String.valueOf(response.get(ReservedMetaData.SERIAL_NUMBER.getKey()));
        LOGGER.info("Setting_Into_cache_IMEI {}", serialNumber);
        cacheService.put("device-IMEI", imei, serialNumber);
        return serialNumber;
      } else {
        LOGGER.warn("Unknown_device_IMEI [{}]", imei);
      }
    } catch (Exception e) {
      LOGGER.error("Exception occurred while getting the DeviceImeiError {}", imei, e);
      logNotifier.send("DeviceImeiErrorApi - " + imei, e);
    }
    // When the API has no mapping or the call fails, the IMEI itself is returned as the serial
    // number. Callers can tell it is unresolved only by comparing the result with their input.
    return imei;
  }
}
