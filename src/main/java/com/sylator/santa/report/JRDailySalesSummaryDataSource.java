/*
 * Feeds item-level daily sales summary rows to a JasperReports fill. Rows are appended through
 * add, which converts the sale date to java.sql.Date. The engine then alternates next, which
 * advances a shared index from -1, with getFieldValue, which looks up a field of the current row
 * by name. Unknown names yield null.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRDailySalesSummaryDataSource implements JRDataSource{
	ArrayList<DailySalesSummary> dailySalesSummarys;
	int index = -1;
	public JRDailySalesSummaryDataSource() {
		dailySalesSummarys = new ArrayList<DailySalesSummary>();
	}
	@Override
	public boolean next() throws JRException {
		// With two rows, next returns true twice and false on the third call, leaving index at 2.
		index++;
		if(dailySalesSummarys != null && index < dailySalesSummarys.size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		DailySalesSummary f  =dailySalesSummarys.get(index);
		// Names are compared case-sensitively, so the total is exposed only under "Total" with a
		// capital T, while the other names start lower-case apart from "SN".
		if(jrf.getName().equals("itemCode"))
			return f.itemCode;
		else if(jrf.getName().equals("itemName"))
			return f.itemName;
		else if(jrf.getName().equals("qty"))
			return f.qty;
		else if(jrf.getName().equals("unitPrice"))
			return f.unitPrice;
		else if(jrf.getName().equals("logo"))
			return f.logo;
		else if(jrf.getName().equals("company"))
			return f.company;
		else if(jrf.getName().equals("partNumber"))
			return f.partNumber;
		else if(jrf.getName().equals("customer"))
			return f.customer;
		else if(jrf.getName().equals("store"))
			return f.store;
		else if(jrf.getName().equals("user"))
			return f.user;
		else if(jrf.getName().equals("date"))
			return f.date;
		else if(jrf.getName().equals("unitPrice"))
			return f.unitPrice;
		else if(jrf.getName().equals("SN"))
			return f.SN;
		else if(jrf.getName().equals("type"))
			return f.type;
		else if(jrf.getName().equals("invoiceNo"))
			return f.invoiceNo;
		else if(jrf.getName().equals("Total"))
			return f.total;
		else if(jrf.getName().equals("serials"))
			return f.serials;
		else if(jrf.getName().equals("saleId"))
			return f.saleId;
		return value;
	}
	
	public void add(byte[] logo,String company,String invoiceNumber,String customer,String store,String user,String itemCode,String itemName,int qty,BigDecimal unitPrice,String SN,String type,String partnumber,BigDecimal total,Date date,String serials,String saleId) {
		// date must be non-null, since getTime is called on it to build the java.sql.Date. The
		// arguments reach the row constructor in a different order from this method's parameters,
		// with customer placed after unitPrice, so a change to either signature must be checked
		// against that order.
		dailySalesSummarys.add(new DailySalesSummary(logo, company, invoiceNumber, store, user, itemCode, itemName, qty, unitPrice, customer,new java.sql.Date(date.getTime()),SN,type,partnumber,total,serials,saleId));
	}
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
