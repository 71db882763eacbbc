/*
 * Supplies invoice line rows to a JasperReports fill. add appends one Invoice per line through the
 * public getInvoiceItems accessor, which returns the list object itself, so callers can read or
 * change it. next advances an index from -1, and getFieldValue maps a report field name to the
 * current line's value.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRInvoiceDataSource implements JRDataSource{
	private ArrayList<Invoice>items;
	public ArrayList<Invoice> getInvoiceItems() {
		return items;
	}
	/**
	 * Position of the current line; it stays at -1 until the first call to next.
	 */
	int index = -1;
	public JRInvoiceDataSource() {
		items = new ArrayList<Invoice>();
	}
	@Override
	public boolean next() throws JRException {
		index++;
		// Reads through the accessor rather than the field, so it sees the same list callers
		// obtain from getInvoiceItems.
		if(getInvoiceItems() != null && index < getInvoiceItems().size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		// A name with no matching branch returns null, and so does a name that differs only in
		// case.
		Invoice f  =getInvoiceItems().get(index);
		if(jrf.getName().equals("itemCode"))
			value = f.itemCode;
		else if(jrf.getName().equals("itemName"))
			value = f.itemName;
		else if(jrf.getName().equals("qty"))
			value =  f.qty;
		else if(jrf.getName().equals("amount"))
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
		else if(jrf.getName().equals("unitPrice"))
			return f.unitPrice;
		else if(jrf.getName().equals("state"))
			return f.state;
		else if(jrf.getName().equals("paymentDetail"))
			return f.paymentDetail;
		else if(jrf.getName().equals("serials"))
			return f.serials;
		else if(jrf.getName().equals("address"))
			return f.address;
		else if(jrf.getName().equals("phone"))
			return f.phone;
		else if(jrf.getName().equals("location"))
			return f.location;
		return value;
	}
	
	/**
	 * Each call adds one line, and header values such as company and invoice number are repeated
	 * on every line.
	 */
	public void add(byte[] logo,String company,String invoiceNo,String customerCode,String customer,String store,String user,String itemCode,String itemName,int qty,BigDecimal amount,BigDecimal unitPrice,String state,Date date,String paymentDetail,String serials,String address,String phone,String location) {
		getInvoiceItems().add(new Invoice(logo,company,invoiceNo,customerCode,customer,store,user,itemCode,itemName,qty,amount,unitPrice,state,date,paymentDetail,serials,address,phone,location));
	}
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
