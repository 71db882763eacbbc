/*
 * Feeds DailySale rows to JasperReports for a credit report. add builds each row with the
 * twelve-argument DailySale constructor, so creditType and saleId are filled. next then advances a
 * one-way cursor, and getFieldValue returns the current row's field for each requested name, or
 * null for names it does not know.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRCreditDataSource implements JRDataSource {

    private ArrayList<DailySale> items;//we have to populate this

    public ArrayList<DailySale> getItems() {
        return items;
    }

    /**
     * Starts before the first row; next increments before testing, so with an empty list the first
     * next returns false.
     */
    int index = -1;

    public JRCreditDataSource() {
        items = new ArrayList<>();
    }

    @Override
    public boolean next() throws JRException {
        index++;
        return (getItems() != null && index < getItems().size());
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        // Must follow a next that returned true; otherwise index is out of range and get throws.
        DailySale f = getItems().get(index);
        if (jrf.getName().equals("user")) {
            return f.user;
        }
        if (jrf.getName().equals("invoiceNo")) {
            return f.invoiceNo;
        }
        if (jrf.getName().equals("customer")) {
            return f.customer;
        }
        if (jrf.getName().equals("store")) {
            return f.store;
        }
        if (jrf.getName().equals("logo")) {
            return f.logo;
        }
        if (jrf.getName().equals("company")) {
            return f.company;
        }
        if (jrf.getName().equals("amount")) {
            return f.amount;
        }
        if (jrf.getName().equals("date")) {
            // Returns a java.util.Date, the type DailySale stores.
            return f.date;
        }
        if (jrf.getName().equals("customerCode")) {
            return f.customerCode;
        }
        if (jrf.getName().equals("creditType")) {
            return f.creditType;
        }
        if (jrf.getName().equals("saleId")) {
            return f.saleId;
        }
        if (jrf.getName().equals("SN")) {
            return f.SN;
        }
        return null;
    }

    public void add(byte[] logo, 
            String company,
            String invoiceNo, 
            String customerCode,
            String customer,
            String store,
            String user,
            BigDecimal amount, 
            Date date,
            String SN,
            String creditType,
            String saleId) {
        DailySale item = new DailySale(logo, company, invoiceNo, customerCode, customer, store, user,
                amount,  date, SN, creditType, saleId);
        getItems().add(item);
    }

    /**
     * Returns a fresh four-name array on each call; getFieldValue does not consult it.
     */
    public static String[] fieldNames() {
        String[] fieldNames = {"itemCode", "itemName", "qty", "amount"};
        return fieldNames;
    }
}
