package com.sylator.santa.ui;

import com.sylator.santa.Account;
import com.sylator.santa.SaleAccountDetailResolver;

import java.util.List;

/**
 * Account name cell for sale payments: suggests accounts by name or number, and sets the payment's
 * account name and number.
 */
public class CustomEditableTableColumnsAutocomplete<T extends SaleAccountDetailResolver> extends AutocompleteTableCell<T, Account> {

    public CustomEditableTableColumnsAutocomplete(List<Account> accounts) {
        super(accounts);
    }

    @Override
    protected String key(Account v) {
        return v.getName();
    }

    @Override
    protected String second(Account v) {
        return v.getAccNumber();
    }

    @Override
    protected void fill(T row, Account v) {
        row.setAccNumber(v.getAccNumber());
        row.setAccountName(v.getName());
    }
}
