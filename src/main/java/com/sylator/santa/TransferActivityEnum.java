/*
 * The three transfer activity values: RELEASE, ACCEPT and RETURN.
 */
package com.sylator.santa;

public enum TransferActivityEnum {
  RELEASE,
  ACCEPT,
  RETURN
}
