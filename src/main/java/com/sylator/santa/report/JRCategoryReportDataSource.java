/*
 * Feeds CategoryReport rows to JasperReports as a JRDataSource. Callers fill the list with add,
 * then the engine calls next to step a cursor and getFieldValue to read named fields from the
 * current row. The cursor starts before the first row and is never rewound, so one instance can be
 * read through only once.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRCategoryReportDataSource implements JRDataSource {

    private ArrayList<CategoryReport> items;//we have to populate this

    public ArrayList<CategoryReport> getItems() {
        return items;
    }

    /**
     * Starts at -1 so the first next call moves to row 0. With three items, next returns true
     * three times and false on the fourth call.
     */
    int index = -1;

    public JRCategoryReportDataSource() {
        items = new ArrayList<>();
    }

    @Override
    public boolean next() throws JRException {
        index++;
        return (getItems() != null && index < getItems().size());
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        CategoryReport f = getItems().get(index);
        if (jrf.getName().equals("itemCode")) {
            return f.itemCode;
        }
        if (jrf.getName().equals("itemName")) {
            return f.itemName;
        }
        if (jrf.getName().equals("qty")) {
            // qty is an int and is returned boxed as an Integer.
            return f.qty;
        }
        if (jrf.getName().equals("dateSold")) {
            return f.dateSold;
        }
        if (jrf.getName().equals("logo")) {
            return f.logo;
        }
        if (jrf.getName().equals("company")) {
            return f.company;
        }
        if (jrf.getName().equals("lastPurchaseDate")) {
            return f.lastPurchaseDate;
        }
        if (jrf.getName().equals("group")) {
            return f.group;
        }
        if (jrf.getName().equals("serials")) {
            return f.serials;
        }
        if (jrf.getName().equals("storeName")) {
            return f.storeName;
        }
        if (jrf.getName().equals("price")) {
            return f.price;
        }
        if (jrf.getName().equals("b2bPrice")) {
            return f.b2bPrice;
        }
        if (jrf.getName().equals("serials")) {
            return f.serials;
        }
        if (jrf.getName().equals("costPrice")) {
            return f.costprice;
        }
        if (jrf.getName().equals("currency")) {
            return f.currency;
        }
        if (jrf.getName().equals("SN")) {
            return f.SN;
        }
       if (jrf.getName().equals("total")) {
            return f.total;
        }
        
        return null;
    }

    public void add(String SN, byte[] logo, 
            String itemCode, String itemName,
            String group, 
            String dateSold, 
            String lastPurchaseDate,
            String storeName,
            BigDecimal unitPrice,
            BigDecimal b2bPrice, 
            BigDecimal costprice,
            BigDecimal total,
            String currency,
            int qty,
            int CNSQty,
            int DSPQty,
            String serials) {
        CategoryReport item = new CategoryReport(SN, logo, itemCode, itemName, group,dateSold, lastPurchaseDate, storeName, unitPrice,
                b2bPrice, costprice, total, currency, qty, CNSQty, DSPQty, serials);
        getItems().add(item);
    }

    /**
     * Builds and returns a new array of four names on each call.
     */
    public static String[] fieldNames() {
        String[] fieldNames = {"itemCode", "itemName", "qty", "amount"};
        return fieldNames;
    }
}
