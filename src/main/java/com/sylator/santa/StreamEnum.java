/*
 * Fixed pair of named values, B2B and Retail, with B2B's ordinal 0.
 */
package com.sylator.santa;

public enum StreamEnum {
    B2B, Retail
}
