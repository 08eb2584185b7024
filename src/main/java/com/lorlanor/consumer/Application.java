package com.lorlanor.consumer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans com.lorlanor, where the shared library classes lie beside this service's own.
 */
@SpringBootApplication(scanBasePackages = "com.lorlanor")
public class Application {
  /**
   * Entry point only; SpringApplication starts the service.
   */
  public static void main(String[] args) {
    SpringApplication.run(Application.class, args);
  }
}
