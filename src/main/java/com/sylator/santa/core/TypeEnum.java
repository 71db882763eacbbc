/*
 * Plain enum of five value-kind constants, with no fields or methods.
 */
package com.sylator.santa.core;

/**
 * date,string,image,double,number
 */
public enum TypeEnum {
    DateType,
    StringType,
    NumberType,
    Image,
    DoubleType
}
