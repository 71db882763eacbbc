package com.sylator.santa;

/**
 * This is the Log Status enumeration
 *
 */
public enum LogStatus {

  /**
   * This error occurred
   */
    Failure,

  /**
   * This process was successful
   */
    Success,

  /**
   * This holds the warning status
   *
   */
    Warning
}
