/*
 * Four search fields: invoice, name, phone and email.
 */
package com.sylator.santa.ui;

enum SearchParams {
    INVOICE,
    NAME,
    PHONE,
    EMAIL
}
