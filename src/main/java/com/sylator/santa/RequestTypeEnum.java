/*
 * Declares four constants named PUT, GET, POST and DELETE.
 */
package com.sylator.santa;

public enum RequestTypeEnum {
    PUT,GET,POST,DELETE;
}
