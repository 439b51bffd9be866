/*
 * Holds one shared SLF4J logger named locationmanager. warn and error only put a level tag in
 * front of the text and log nothing, so callers must pass what they return to the logger.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's one log: callers write {@code TSLog.logger.warn(TSLog.warn(message))}.
 */
public class TSLog {

  public static final Logger logger = LoggerFactory.getLogger("locationmanager");

  /**
   * Returns the message marked as a warning.
   */
  public static String warn(String message) {
    return "[warn] " + message;
  }

  /**
   * Returns the message marked as an error.
   */
  public static String error(String message) {
    return "[error] " + message;
  }
}
