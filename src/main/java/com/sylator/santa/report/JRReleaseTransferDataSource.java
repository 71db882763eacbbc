/*
 * Provides stock transfer release lines to a JasperReports fill. Two add overloads build
 * ReleaseTransfer rows: one carries a transit warehouse and type, the other a document entry. Both
 * append to the list exposed by getItems. next then steps a cursor from -1, and getFieldValue
 * returns the current row's value by report field name. Nothing resets the cursor, so a second
 * fill needs a new instance.
 */
package com.sylator.santa.report;

import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRReleaseTransferDataSource implements JRDataSource{
	private ArrayList<ReleaseTransfer>items;
	public ArrayList<ReleaseTransfer> getItems() {
		return items;
	}
	int index = -1;
	public JRReleaseTransferDataSource() {
		items = new ArrayList<ReleaseTransfer>();
	}
	@Override
	public boolean next() throws JRException {
		index++;
		// Because the cursor is incremented first, the first call checks row 0, and an empty list
		// yields false straight away.
		if(getItems() != null && index < getItems().size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		// Names are matched exactly: "from" and "to" return the source and destination values, and
		// any unmatched name returns null.
		ReleaseTransfer f  =getItems().get(index);
		if(jrf.getName().equals("itemCode"))
			return f.itemCode;
		else if(jrf.getName().equals("itemName"))
			return f.itemName;
		else if(jrf.getName().equals("qty"))
			return  f.qty;
		else if(jrf.getName().equals("transferNo"))
			return f.transferNo;
		else if(jrf.getName().equals("logo"))
			return f.logo;
		else if(jrf.getName().equals("company"))
			return f.company;
		else if(jrf.getName().equals("partNumber"))
			return f.partNumber;
		else if(jrf.getName().equals("to"))
			return f.to;
		else if(jrf.getName().equals("from"))
			return f.from;
		else if(jrf.getName().equals("user"))
			return f.user;
		else if(jrf.getName().equals("date"))
			return f.date;
		else if(jrf.getName().equals("state"))
			return f.state;
		else if(jrf.getName().equals("serials"))
			return f.serials;
		else if(jrf.getName().equals("transitWH"))
			return f.transitWH;
		else if(jrf.getName().equals("type"))
			return f.type;
		else if(jrf.getName().equals("docEntry"))
			return f.docEntry;
		else if(jrf.getName().equals("rqsState"))
			return f.rqsState;
		else if(jrf.getName().equals("bin"))
			return f.bin;
		else if(jrf.getName().equals("netWeight"))
			return f.netWeight;
		else if(jrf.getName().equals("grossWeight"))
			return f.grossWeight;
		else if(jrf.getName().equals("address"))
			return f.address;
		else if(jrf.getName().equals("releaseAddress"))
			return f.releaseAddress;
                else if(jrf.getName().equals("totQty"))
			return f.totQty;
		return value;
	}
	
	/**
	 * This overload passes transitWH and type but no docEntry value, and rows are kept in
	 * insertion order.
	 */
	public void add(byte[] logo,String company,String transferNo,String user,String itemCode,String partNumber,String from,String to,String itemName,int qty,String status,Date date,String transitWH,String type,String serials,String rqsState,String bin,Float netWeight,String address,String releaseAddress,int totQty) {
		getItems().add(new ReleaseTransfer(logo,company, transferNo, user, itemCode,partNumber,from,to, itemName, qty, status, date,transitWH,type,serials,rqsState,bin,netWeight,address,releaseAddress,totQty));
	}
	/**
	 * This overload passes docEntry and leaves out transitWH and type; rows from both overloads
	 * can be mixed in one source.
	 */
	public void add(byte[] logo,String docEntry,String company,String transferNo,String user,String itemCode,String partNumber,String from,String to,String itemName,int qty,String status,Date date,String serials,String rqsState,String bin,Float netWeight,String address,String releaseAddress,int totQty) {
		getItems().add(new ReleaseTransfer(logo,docEntry,company, transferNo, user, itemCode,partNumber,from,to, itemName, qty, status, date,serials,rqsState,bin,netWeight,address,releaseAddress,totQty));
	}
	/**
	 * Returns the same fixed four names on every call, independent of the transfer fields served
	 * above.
	 */
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
