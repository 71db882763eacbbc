/*
 * Pairs an item code, name and SN with an InputStream for its bar code, all held as public fields.
 */
package com.sylator.santa.report;

import java.io.InputStream;

public class StockItemBarCode
{
    public String code;
    public InputStream barCode;
    public String name;
    public String SN;
    public StockItemBarCode(String code, InputStream barCode, String name, String SN)
    {
        this.code = code;
        this.barCode = barCode;
        this.name = name;
        this.SN = SN;
    }
    
}
