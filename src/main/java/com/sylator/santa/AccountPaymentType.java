/*
 * Enumerates four constants, Cash, POS, Cheque and Transfer, in that declaration order.
 */
package com.sylator.santa;

public enum AccountPaymentType 
{
  Cash,POS,Cheque,Transfer;
}
