/*
 * Turns barcode images into rows that a JasperReports fill can print. add encodes each
 * BufferedImage as PNG in memory and stores it as an InputStream together with the item's code,
 * name and serial. next advances a cursor from -1, and getFieldValue returns the current row's
 * value by field name.
 */
package com.sylator.santa.report;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRStockItemBarCodeDataSource implements JRDataSource{
	private ArrayList<StockItemBarCode>stockItemBarCodes;
	public ArrayList<StockItemBarCode> getBarCodes() {
		return stockItemBarCodes;
	}
	int index = -1;
	public JRStockItemBarCodeDataSource() {
		stockItemBarCodes = new ArrayList<StockItemBarCode>();
	}
	@Override
	public boolean next() throws JRException {
		index++;
		if(getBarCodes() != null && index < getBarCodes().size()) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = null;
		// "barCode" returns the stored stream object itself, not a byte array.
		StockItemBarCode f  =getBarCodes().get(index);
		if(jrf.getName().equals("code"))
			return f.code;
		else if(jrf.getName().equals("barCode"))
			return f.barCode;
		else if(jrf.getName().equals("name"))
			return f.name;
		else if(jrf.getName().equals("SN"))
			return f.SN;
		return value;
	}
	
	/**
	 * A null image stores a null stream, so the row is still added without a picture. If encoding
	 * throws, the exception is logged at SEVERE and that row is left out instead of reaching the
	 * caller.
	 */
	public void add(String code,BufferedImage barCode,String name,String SN) {
		try {
			InputStream fis = null;
			if(barCode != null) {
				// The PNG bytes exist only in this in-memory buffer; wrapping a copy in a
				// ByteArrayInputStream lets the report read the image without any file.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageIO.write(barCode, "png", os);
				fis = new ByteArrayInputStream(os.toByteArray());
			}
			getBarCodes().add(new StockItemBarCode(code,fis,name,SN));
		} catch (Exception ex) {
			Logger.getLogger(JRStockItemBarCodeDataSource.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	public static String[] fieldNames() {
		String s[] = {"itemCode","itemName","qty","amount"};
		return s;
	}
}
