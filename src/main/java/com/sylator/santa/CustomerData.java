package com.sylator.santa;

/**
 * A customer as the remote sync sends it.
 */
public class CustomerData {
}
