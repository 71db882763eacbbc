/*
 * Lists stock levels per item and store for a JasperReports fill. add stamps each row with the
 * current time as a java.sql.Date. next moves a cursor from -1, and getFieldValue returns the
 * current row's value for a report field name, or null when the name is unknown.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRStockListDataSource implements JRDataSource{
	ArrayList<StockList> dailySales;
	int index = -1;
	public JRStockListDataSource() {
		dailySales = new ArrayList<StockList>();
	}
	@Override
	public boolean next() throws JRException {
		index++;
		// With an empty list the first call already returns false, so the report gets no detail
		// rows.
		if(dailySales != null && index < dailySales.size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		// "DSPQty" and "CNSQty" map to the dsp and cns values, and "Date" with a capital D returns
		// the time the row was added.
		StockList f  =dailySales.get(index);
		if(jrf.getName().equals("SAPCode"))
			return f.SAPCode;
		else if(jrf.getName().equals("logo"))
			return f.logo;
		else if(jrf.getName().equals("company"))
			return f.company;
		else if(jrf.getName().equals("SKU"))
			return f.SKU;
		else if(jrf.getName().equals("itemName"))
			return f.itemName;
		else if(jrf.getName().equals("store"))
			return f.store;
		else if(jrf.getName().equals("qty"))
			return f.qty;
		else if(jrf.getName().equals("retailPrice"))
			return f.retailPrice;
		else if(jrf.getName().equals("bulkPrice"))
			return f.bulkPrice;
		else if(jrf.getName().equals("SN"))
			return f.SN;
		else if(jrf.getName().equals("DSPQty"))
			return f.dsp;
		else if(jrf.getName().equals("CNSQty"))
			return f.cns;
		else if(jrf.getName().equals("Date"))
			return f.date;
		return value;
	}
	
	public void add(byte[]logo,String company,String sapCode,String SKU,String store,String itemName,Integer qty,Integer cnsQty,Integer dspQty,BigDecimal retailPrice,BigDecimal bulkPrice,String SN) {
		// Date here is java.sql.Date, per the imports, built from the current millisecond time, so
		// rows added in one run can differ by the time between calls. The quantities are Integer
		// objects and may be null.
		dailySales.add(new StockList(logo, company,sapCode,SKU,store, itemName, qty,cnsQty,dspQty,retailPrice,bulkPrice,SN,new Date(new java.util.Date().getTime())));
	}
	/**
	 * Returns the same fixed four names on every call; none of them is looked up by getFieldValue
	 * except "qty" and "itemName".
	 */
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
