package com.lorlanor.consumer;

public class Application {
  /**
   * Entry point only; main does nothing itself.
   */
  public static void main(String[] args) {}
}
