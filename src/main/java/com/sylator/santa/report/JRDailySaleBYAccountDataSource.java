/*
 * Collects per-account daily sale rows in memory and feeds them to a JasperReports fill one row at
 * a time. Callers build the list with either add overload. The engine then calls next to advance
 * the shared index and getFieldValue to read the current row by field name. The index starts at -1
 * and nothing in the class resets it, so each instance serves a single pass over its rows.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRDailySaleBYAccountDataSource implements JRDataSource{
	ArrayList<DailySaleByAccount> dailySales;
	/**
	 * Cursor into dailySales, where -1 means before the first row; getFieldValue must not be
	 * called until next has returned true, or get(-1) throws.
	 */
	int index = -1;
	public JRDailySaleBYAccountDataSource() {
		dailySales = new ArrayList<DailySaleByAccount>();
	}
	@Override
	public boolean next() throws JRException {
		// The index is advanced first and then tested: with three rows the calls see 0, 1 and 2
		// and return true, and the fourth call sees 3 and returns false.
		index++;
		if(dailySales != null && index < dailySales.size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		DailySaleByAccount f  =dailySales.get(index);
		// Field names are matched exactly and case-sensitively, and a name no branch matches
		// yields null. "typeAccount" joins type and number with a hyphen, so "CA" and "001" give
		// "CA-001", and a null part appears as the text "null".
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
		else if(jrf.getName().equals("account"))
			return f.account;
		else if(jrf.getName().equals("date"))
			return f.date;
		else if(jrf.getName().equals("customerCode"))
			return f.customerCode;
		else if(jrf.getName().equals("SN"))
			return f.SN;
		else if(jrf.getName().equals("posting"))
			return f.postingUser;
		else if(jrf.getName().equals("user"))
			return f.storeUser;
		else if(jrf.getName().equals("type"))
			return f.accType;
		else if(jrf.getName().equals("from"))
			return f.fromDate;
		else if(jrf.getName().equals("to"))
			return f.toDate;
		else if(jrf.getName().equals("typeAccount"))
			return f.accType+"-"+f.accnumber;
		else if(jrf.getName().equals("accNo"))
			return f.accnumber;
		else if(jrf.getName().equals("stream"))
			return f.stream;
		else if(jrf.getName().equals("saleId"))
			return f.saleId;
		return value;
	}
	
	/**
	 * Same as the overload below, but passes an empty string as the stream value.
	 */
	public void add(byte[] logo,String company,String invoiceNo,String customerCode,String customer,String store,String account,BigDecimal amount,Date date,String SN,Date fromDate,Date toDate,String postingUser,String storeUser,String accType,String accnumber,String saleId) {
		dailySales.add(new DailySaleByAccount(logo, company, invoiceNo, customerCode, customer, store, account, amount, date, SN, fromDate,toDate,postingUser,storeUser, accType, accnumber,"",saleId));
	}
	
	public void add(byte[] logo,String company,String invoiceNo,String customerCode,String customer,String store,String account,BigDecimal amount,Date date,String SN,Date fromDate,Date toDate,String postingUser,String storeUser,String accType,String accnumber,String stream,String saleId) {
		dailySales.add(new DailySaleByAccount(logo, company, invoiceNo, customerCode, customer, store, account, amount, date, SN, fromDate,toDate,postingUser,storeUser, accType, accnumber,stream,saleId));
	}
	/**
	 * Returns a new array holding the same four names on every call; getFieldValue does not
	 * consult it.
	 */
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
