package com.sylator.santa;

/**
 * This is the Manual Pending Status enumeration
 *
 */
public enum ManualPendingStatus {

  /**
   * This to hold value for created
   */
    Created,

  /**
   * This holds value for declined
   */
    Declined,

  /**
   * This value holds Approved values
   */
    Approved,

  /**
   * This value holds pending values
   */
    Pending,

  /**
   * This value holds completed values
   */
    Completed
}
