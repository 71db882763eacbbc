/*
 * Holds daily sale rows in memory and serves them to a JasperReports fill. add appends rows, next
 * moves a cursor that starts at -1, and getFieldValue reads a field of the current row by name.
 * Nothing in the class resets the cursor, so the rows can be walked once per instance.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRDailySaleDataSource implements JRDataSource{
	ArrayList<DailySale> dailySales;
	int index = -1;
	public JRDailySaleDataSource() {
		dailySales = new ArrayList<DailySale>();
	}
	@Override
	public boolean next() throws JRException {
		// Incrementing before the bounds check makes the first call land on row 0, and an empty
		// list returns false at once.
		index++;
		if(dailySales != null && index < dailySales.size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		// Throws IndexOutOfBoundsException if next has not yet returned true; a name that no
		// branch matches returns null.
		DailySale f  =dailySales.get(index);
		if(jrf.getName().equals("amount"))
			value = f.amount;
		else if(jrf.getName().equals("logo"))
			return f.logo;
		else if(jrf.getName().equals("company"))
			return f.company;
		else if(jrf.getName().equals("invoiceNo"))
			return f.invoiceNo;
		else if(jrf.getName().equals("customer"))
			return f.customer;
		else if(jrf.getName().equals("store"))
			return f.store;
		else if(jrf.getName().equals("user"))
			return f.user;
		else if(jrf.getName().equals("date"))
			return f.date;
		else if(jrf.getName().equals("customerCode"))
			return f.customerCode;
		else if(jrf.getName().equals("SN"))
			return f.SN;
		return value;
	}
	
	/**
	 * Rows are reported in the order they are added.
	 */
	public void add(byte[] logo,String company,String invoiceNo,String customerCode,String customer,String store,String user,BigDecimal amount,Date date,String SN) {
		dailySales.add(new DailySale(logo,company, invoiceNo, customerCode, customer, store, user, amount,date,SN));
	}
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
