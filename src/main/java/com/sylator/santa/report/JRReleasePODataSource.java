/*
 * Feeds purchase order release lines to a JasperReports fill. add wraps each line in a Purchase
 * numbered by its position in the list. next moves the shared cursor forward from -1, and
 * getFieldValue returns the current line's value for a report field name, or null when the name is
 * unknown. The list is exposed through getItems, so callers can also read it or add lines
 * directly.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRReleasePODataSource implements JRDataSource{
	private ArrayList<Purchase>items;
	public ArrayList<Purchase> getItems() {
		return items;
	}
	int index = -1;
	public JRReleasePODataSource() {
		items = new ArrayList<Purchase>();
	}
	@Override
	public boolean next() throws JRException {
		index++;
		// Returns false once the cursor passes the last line, for example on the fourth call when
		// there are three lines.
		if(getItems() != null && index < getItems().size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		// Must follow a call to next that returned true; an index of -1, or one past the end,
		// makes get throw.
		Purchase f  =getItems().get(index);
		if(jrf.getName().equals("itemCode"))
			return f.itemCode;
		else if(jrf.getName().equals("itemName"))
			return f.itemName;
		else if(jrf.getName().equals("qty"))
			return  f.qty;
		else if(jrf.getName().equals("POCode"))
			return f.POCode;
		else if(jrf.getName().equals("logo"))
			return f.logo;
		else if(jrf.getName().equals("company"))
			return f.company;
		else if(jrf.getName().equals("documentNo"))
			return f.documentNo;
		else if(jrf.getName().equals("supplier"))
			return f.supplier;
		else if(jrf.getName().equals("unitPrice"))
			return f.unitPrice;
		else if(jrf.getName().equals("amount"))
			return f.amount;
		else if(jrf.getName().equals("dateApproved"))
			return f.dateApproved;
		else if(jrf.getName().equals("status"))
			return f.status;
		else if(jrf.getName().equals("serials"))
			return f.serials;
		else if(jrf.getName().equals("remark"))
			return f.remark;
		else if(jrf.getName().equals("paymentTerm"))
			return f.paymentTerm;
		else if(jrf.getName().equals("supplierCode"))
			return f.supplierCode;
		else if(jrf.getName().equals("companyAddress"))
			return f.companyAddress;
		else if(jrf.getName().equals("eMail"))
			return f.eMail;
		else if(jrf.getName().equals("phoneNumber"))
			return f.phoneNumber;
		else if(jrf.getName().equals("website"))
			return f.website;
		else if(jrf.getName().equals("deliveryAddress"))
			return f.deliveryAddress;
		else if(jrf.getName().equals("approvalUser"))
			return f.approvalUser;
		else if(jrf.getName().equals("purchaseType"))
			return f.purchaseType;
		else if(jrf.getName().equals("SN"))
			return f.SN;
		else if(jrf.getName().equals("date"))
			return f.date;
		else if(jrf.getName().equals("orderId"))
			return f.orderId;
		else if(jrf.getName().equals("taxAmount"))
			return f.taxAmount;
		else if(jrf.getName().equals("totalTaxPec"))
			return f.totalTaxPec;
		else if(jrf.getName().equals("parentCode"))
			return f.parentCode;
		else if(jrf.getName().equals("currency"))
			return f.currency;
		else if(jrf.getName().equals("partNumber"))
			return f.partNumber;

		return value;
	}
	
	/**
	 * The first argument to Purchase is a running line number taken from the size before adding,
	 * so the first line gets "1" and the third gets "3". Lines added to the list directly through
	 * getItems skip this numbering and shift the numbers given to later lines.
	 */
	public void add(byte[] logo,String POCode,String partNumber,String itemCode,String itemName,String documentNo,String supplier,String supplierCode,BigDecimal unitPrice,BigDecimal amount,BigDecimal taxAmount,BigDecimal totalTaxPec,
			int qty,String status,Date date,Date dateApproved,Date dateDelevery,String remark,String paymentTerm,String approvalUser,String purchaseType,String orderId,String parentCode,String serials,String currency) {
		getItems().add(new Purchase(Integer.toString((getItems().size()+1)), logo, POCode, partNumber,itemCode, itemName, documentNo, supplier, supplierCode, unitPrice, amount, taxAmount, totalTaxPec,qty,status,
				date,dateApproved,dateDelevery,remark,paymentTerm,approvalUser,purchaseType,orderId,parentCode,serials,currency));
	}
	/**
	 * Returns the same fixed four names on every call; the lookup in getFieldValue does not use
	 * them.
	 */
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
