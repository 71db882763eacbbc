/*
 * Loads StockItem rows from the database into the inherited original list, writes that list back
 * in batches, and offers static helpers that read or replace lookup tables such as SaleChannel,
 * PaymentTerm, PaymentMode, the business dimension tables and YUPRODUCT. Each loader builds one
 * StockItem per row, numbers it from 1 with setSn, calls setTotalQty and stores a clone in vclone;
 * BatchUpdate later reads the item code as loaded from that clone. All but forward paging clear
 * the list before reading. Reads go through DataAccess.select and end with closeConnection, and
 * SQL errors there are logged, so the list keeps whatever rows were read before the failure. The
 * insert helpers delete existing rows before inserting the given ones and rethrow any failure to
 * the caller.
 */
package com.sylator.santa.list;

import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.SearchClass;
import com.sylator.santa.StockItem;
import com.sylator.santa.StockItemData;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class StockItemList extends DataList<StockItem> {
     public StockItemList(DataAccess da) {
           
          // Binds the inherited t to a StockItem that uses the given DataAccess; the no-argument
          // constructor leaves t unset.
          t = new StockItem(da);
     }

     public StockItemList(){
       
     }

     /**
      * Left empty, so calling select() loads nothing; rows arrive through selectAll, the paged
      * select, or the search and serial methods.
      */
     @Override
     public void select() {
          
     }

     /**
      * Kept as a field rather than a local because a lambda can only read effectively final
      * locals, and the forEach below must increment it.
      */
     int counter = 0;

     /**
      * Renumbers the list 1..n in its current order, e.g. after rows are removed: three remaining
      * items get sn 1, 2 and 3.
      */
     public void resetNumbering() {
          counter = 0;
          this.getOriginalList().forEach((val) -> {
               counter++;
               val.setSn(counter);
          });
     }
     
      /**
       * Returns the StockItem row count, or 0 when select returns null, yields no row, or throws
       * SQLException; the finally block closes the connection even after an early return.
       */
      public int countStock() {
        try {

            String query = "select count(*) as Total from STOCKITEM";
            // The count query has no placeholders, so the empty parameter set from DataAccess is
            // passed.
            ResultSet rslt = getDataAccess().select(query, getDataAccess().getEmptyParameterValues());
            if (rslt == null) {
                return 0;
            }
            // An aggregate count normally yields exactly one row; the empty case is still treated
            // as zero.
            if (!rslt.next()) {
                rslt.close();
                return 0;
            }
            return rslt.getInt("Total");

        } catch (SQLException ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

     
     /**
      * Free-text search over seven StockItem columns, each matched as a substring by wrapping the
      * text in % wildcards; e.g. "abc" becomes "%abc%" for every column.
      */
     public void searchStock(String searchString) {
                ArrayList<ParameterValue> tempParamValue = new ArrayList<>();

                // The parameter names double as column names, since the paged select writes each
                // name into the WHERE clause as "name like ?".
                tempParamValue.add(new ParameterValue("barCode", JDBCType.VARCHAR, "%" + searchString + "%"));
                tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
                tempParamValue.add(new ParameterValue("maker", JDBCType.VARCHAR, "%" + searchString + "%"));
                tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
                tempParamValue.add(new ParameterValue("size", JDBCType.VARCHAR, "%" + searchString + "%"));
                tempParamValue.add(new ParameterValue("itemCode", JDBCType.VARCHAR, "%" + searchString + "%"));
                tempParamValue.add(new ParameterValue("type", JDBCType.VARCHAR, "%" + searchString + "%"));

                SearchCondition searchCondition = new SearchCondition();
                searchCondition.setParametersvalues(tempParamValue);
                // A null or empty search string skips the filter and loads the whole table ordered
                // by name; the wildcard parameters built above are then unused.
                if (searchString != null && !searchString.equals("")) {
                    // Cleared here because the forward page request below appends to the list
                    // instead of replacing it.
                    getOriginalList().clear();
                    // Starts at the first page (reset) and moves forward, so the list holds at
                    // most one page of matches afterwards.
                    select(searchCondition, true, true);

                } else {
                    this.selectAll("Select * From StockItem order by name", getDataAccess().getEmptyParameterValues());

                }

            }

     /**
      * Loads the items whose itemCode equals the argument exactly, with no wildcards, replacing
      * the list's contents.
      */
     public void searPrecise(String searString) {
          String query = "Select Distinct * From StockItem where itemCode=? order by name";
          StockItem stockItem;
          try {
               // Cleared before the query, so a failed query leaves an empty list rather than the
               // previous results.
               getOriginalList().clear();

               ResultSet rs = getDataAccess().select(query, new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, searString)});
               // Serial numbers restart at 1 for every load, in the order the rows come back.
               int i = 1;
               if (rs != null) {
                    while (rs.next()) {

                         // A null image column is replaced by whatever DataAccess.getNull returns
                         // for "byte[]" before it reaches the constructor.
                         stockItem = new StockItem(rs.getString("itemCode"),
                                 rs.getString("companyName"), rs.getDouble("costPrice"),
                                 rs.getBytes("image") == null ? (byte[]) getDataAccess().getNull("byte[]") : rs.getBytes("image"),
                                 rs.getString("maker"), rs.getString("name"), rs.getBoolean("preload"),
                                 rs.getFloat("quantity"), rs.getFloat("cnsQty"), rs.getFloat("dspQty"), rs.getDouble("sellingPrice")
                                 , rs.getString("size"), rs.getString("stockUnit"), rs.getString("type"), rs.getDouble("directPurchaseQty"),
                                 rs.getDate("dateLastSold"), rs.getDouble("priceB2B"), rs.getBoolean("isActive"), rs.getBoolean("syncFlag"),
                                 rs.getString("manufacture"), rs.getString("itemUnit"), rs.getFloat("netWeight"), this.getDataAccess());
                         stockItem.setSn(i);
                         // setTotalQty runs after construction, once all quantity fields are set
                         // from the row.
                         stockItem.setTotalQty();
                         // The clone keeps the values as loaded; BatchUpdate reads its item code
                         // as cloneItemCode, so an item whose code is later edited still carries
                         // its original code.
                         stockItem.vclone = stockItem.clone();
                         getOriginalList().add(stockItem);
                         i++;
                    }
                    // The result set is closed only after a full read; on a SQLException the
                    // finally block still closes the connection.
                    rs.close();

               }
          } catch (SQLException ex) {
               Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
          } finally {
              try {
                  getDataAccess().closeConnection();
              } catch (SQLException ex) {
                  Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
              }
          }

     }

     /**
      * Looks up a product serial and loads the stock item it belongs to, using the serial-aware
      * StockItem constructor, which also takes serial, status, sysSerial and warehouse code.
      */
     public void selectWithSerial(String serial) {

          StockItem stockItem;
          try {

               // Quantity comes from PRODUCTSERIAL rather than STOCKITEM, so the item carries the
               // quantity recorded for that serial; the inner join drops serials whose item code
               // has no StockItem row.
               String query = "select  STOCKITEM.\"NAME\",STOCKITEM.ItemCode,barCode,size,companyName,PRODUCTSERIAL.WHSCODE"
                       + ",STOCKITEM.COSTPRICE,stockUnit, STOCKITEM.CNSQTY, STOCKITEM.DATELASTSOLD, STOCKITEM.DIRECTPURCHASEQTY,"
                       + " PRODUCTSERIAL.SERIAL, STOCKITEM.DSPQTY, STOCKITEM.MAKER, STOCKITEM.PRICEB2B, PRODUCTSERIAL.STATUS,"
                       + "PRODUCTSERIAL.SYSSERIAL, PRODUCTSERIAL.QUANTITY, STOCKITEM.SELLINGPRICE, STOCKITEM.\"TYPE\", STOCKITEM.NETWEIGHT from PRODUCTSERIAL "
                       + "JOIN   STOCKITEM on PRODUCTSERIAL.ITEMCODE= STOCKITEM.ITEMCODE "
                       + "where PRODUCTSERIAL.SERIAL=?";
               getOriginalList().clear();
               ParameterValue[] param = {new ParameterValue("serial", JDBCType.VARCHAR, serial)};
               ResultSet rs = getDataAccess().select(query, param);
               if (rs != null) {
                    int i = 1;
                    while (rs.next()) {

                         // No image is selected, so the DataAccess null for byte[] is always
                         // passed, and preload is always false.
                         stockItem = new StockItem(rs.getString("itemCode"),
                                 rs.getString("companyName"), rs.getDouble("costPrice"),
                                 (byte[]) getDataAccess().getNull("byte[]"),
                                 rs.getString("maker"), rs.getString("name"), false,
                                 rs.getFloat("quantity"), rs.getFloat("cnsQty"), rs.getFloat("dspQty"), rs.getDouble("sellingPrice")
                                 , rs.getString("size"), rs.getString("stockUnit"), rs.getString("type"), rs.getDouble("directPurchaseQty"),
                                 rs.getDate("dateLastSold"), rs.getDouble("priceB2B"), rs.getString("serial"), rs.getString("status"), rs.getInt("sysSerial"), rs.getString("WHSCODE"),
                                 "", "", rs.getFloat("netWeight"), this.getDataAccess());

                         stockItem.setSn(i);
                         stockItem.setTotalQty();
                         stockItem.vclone = stockItem.clone();
                         getOriginalList().add(stockItem);
                         i++;
                    }
                    rs.close();

               }
          } catch (SQLException ex) {
               Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
          } finally {
              try {
                  getDataAccess().closeConnection();
              } catch (SQLException ex) {
                  Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
              }
          }

     }

     
     /**
      * Like selectWithSerial but starts from REQUESTITEMSERIAL, so it finds serials named in a
      * request even before they exist in PRODUCTSERIAL.
      */
     public void selectWithSerialRequest(String serial) {

          StockItem stockItem;
          try {

               // ISACCEPTED is aliased as Status so it can be read with the same column label as
               // in selectWithSerial.
               String query = "select  STOCKITEM.\"NAME\",STOCKITEM.ItemCode,barCode,size,companyName"
                       + ",STOCKITEM.COSTPRICE,stockUnit, STOCKITEM.CNSQTY, STOCKITEM.DATELASTSOLD, STOCKITEM.DIRECTPURCHASEQTY,"
                       + "  REQUESTITEMSERIAL.SERIAL, STOCKITEM.DSPQTY, STOCKITEM.MAKER, STOCKITEM.PRICEB2B, REQUESTITEMSERIAL.ISACCEPTED as Status, "
                       + "PRODUCTSERIAL.QUANTITY, STOCKITEM.SELLINGPRICE, STOCKITEM.\"TYPE\", STOCKITEM.NETWEIGHT from REQUESTITEMSERIAL "
                       + "JOIN   STOCKITEM on REQUESTITEMSERIAL.ITEMCODE= STOCKITEM.ITEMCODE "
                       + "LEFT JOIN PRODUCTSERIAL on PRODUCTSERIAL.SERIAL= REQUESTITEMSERIAL.SERIAL and PRODUCTSERIAL.ITEMCODE= REQUESTITEMSERIAL.ITEMCODE "
                       + "where REQUESTITEMSERIAL.SERIAL=?";
               getOriginalList().clear();
               ParameterValue[] param = {new ParameterValue("serial", JDBCType.VARCHAR, serial)};
               ResultSet rs = getDataAccess().select(query, param);
               if (rs != null) {
                    int i = 1;
                    while (rs.next()) {

                         stockItem = new StockItem(rs.getString("itemCode"),
                                 rs.getString("companyName"), rs.getDouble("costPrice"),
                                 (byte[]) getDataAccess().getNull("byte[]"),
                                 rs.getString("maker"), rs.getString("name"), false,
                                 rs.getFloat("quantity"), rs.getFloat("cnsQty"), rs.getFloat("dspQty"), rs.getDouble("sellingPrice")
                                 , rs.getString("size"), rs.getString("stockUnit"), rs.getString("type"), rs.getDouble("directPurchaseQty"),
                                 rs.getDate("dateLastSold"), rs.getDouble("priceB2B"), rs.getString("serial"), rs.getString("status"),
                                 0, "", "", "", rs.getFloat("netWeight"), this.getDataAccess());

                         stockItem.setSn(i);
                         stockItem.setTotalQty();
                         stockItem.vclone = stockItem.clone();
                         getOriginalList().add(stockItem);
                         i++;
                    }
                    rs.close();

               }
          } catch (SQLException ex) {
               Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
          } finally {
              try {
                  getDataAccess().closeConnection();
              } catch (SQLException ex) {
                  Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
              }
          }

     }


     /**
      * Runs any caller-supplied query and maps each row to a full StockItem, replacing the list;
      * the query must return every column read below, including image, preload, isActive and
      * syncFlag.
      */
     @Override
     public void selectAll(String query, ParameterValue[] param) {
          StockItem stockItem;
          try {
               getOriginalList().clear();
               // Parameters go straight to DataAccess, so a query without placeholders must be
               // passed getEmptyParameterValues, as searchStock does.
               ResultSet rs = getDataAccess().select(query, param);
               if (rs != null) {
                    int i = 1;
                    while (rs.next()) {

                         stockItem = new StockItem(rs.getString("itemCode"),
                                 rs.getString("companyName"), rs.getDouble("costPrice"),
                                 rs.getBytes("image") == null ? (byte[]) getDataAccess().getNull("byte[]") : rs.getBytes("image"),
                                 rs.getString("maker"), rs.getString("name"), rs.getBoolean("preload"),
                                 rs.getFloat("quantity"), rs.getFloat("cnsQty"), rs.getFloat("dspQty"), rs.getDouble("sellingPrice")
                                 , rs.getString("size"), rs.getString("stockUnit"), rs.getString("type"), rs.getDouble("directPurchaseQty"),
                                 rs.getDate("dateLastSold"), rs.getDouble("priceB2B"), rs.getBoolean("isActive"), rs.getBoolean("syncFlag"), rs.getString("manufacture"), rs.getString("itemUnit"),
                                 rs.getFloat("netWeight"), this.getDataAccess());

                         stockItem.setSn(i);
                         stockItem.setTotalQty();
                         stockItem.vclone = stockItem.clone();
                         getOriginalList().add(stockItem);
                         i++;
                    }
                    rs.close();

               }
          } catch (SQLException ex) {
               Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
          } finally {
              try {
                  getDataAccess().closeConnection();
              } catch (SQLException ex) {
                  Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
              }
          }

     }
     
     /**
      * Sets quantity, cnsQty and dspQty to 0 on every StockItem row, since the update has no WHERE
      * clause; failures are logged, not thrown.
      */
     public static void zeroRizeAllProduct(DataAccess da) {

          try {
               da.performDbOperation("update StockItem set quantity=?,cnsQty=?,dspQty=?",
                       new ParameterValue[]{new ParameterValue("quantity", JDBCType.FLOAT, 0f),
                            new ParameterValue("cnsQty", JDBCType.FLOAT, 0f),new ParameterValue("dspQty", JDBCType.FLOAT, 0f)});
          } catch (Exception ex) {
               Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
          }

     }
     
     /**
      * Removes every PRODUCTSERIAL row for one item code; exceptions are logged and swallowed, so
      * callers cannot tell whether the delete ran.
      */
     public static void deleteAllProductwithItemCodeFromProductSerial(DataAccess da, String itemCode) {

          try {
               da.performDbOperation("delete from PRODUCTSERIAL where itemCode=?",
                       new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode)});
          } catch (Exception ex) {
               Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
          }

     }

     
     
     
    /**
     * Appends matching rows to the list going forward; going back clears it first, as selectAll
     * does. With reset, currentPage goes back to 0 before the query is built.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
         
                // The same DataAccess instance is used for the query and for closing the
                // connection afterwards.
                DataAccess dt = getDataAccess();
               
                if (reset) {
                    currentPage = 0;

                }
                if (!forward) {
                    // currentPage points one past the page on screen; stepping back subtracts 2 to
                    // reach the page before it. With page 3 shown (currentPage 3), it becomes 1
                    // (offset 1×pagesize), and the increment after reading restores 2. On the
                    // first page it floors at 0.
                    currentPage = currentPage > 1 ? currentPage - 2 : 0;
                }
                // With the seven searchStock parameters this becomes "barCode like ? or
                // companyName like ? or ... type like ? " before the ordering is appended; the
                // placeholders follow the list order, so the values must be converted in that same
                // order.
                String query = "Select * From StockItem Where ";
                for (ParameterValue pv : searchCondition.getParametersvalues()) {

                    query += pv.getParameterName() + " like ? or ";
                }
                // drop the trailing "or " before appending the ordering and paging
                query = query.substring(0, query.length() - 3) + "order by itemCode ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);

                // The array is built from the same list walked above, one value per "like ?"
                // placeholder.
                ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

                // The select happens outside the try, so if rs is null the connection is not
                // closed here and currentPage is not advanced.
                ResultSet rs = dt.select(query, parameterValue);
               
                StockItem stockItem;
                if (rs != null) {
                    try {
                         // Serial numbers restart at 1 for every page, even when the rows are
                         // appended to earlier pages.
                         int i=1;
                        
                        if (!forward) {
                            getOriginalList().clear();
                        }
                        while (rs.next()) {

                            // Unlike the other loaders, the image bytes are passed exactly as
                            // read, null included, with no getNull substitution.
                            stockItem = new StockItem(rs.getString("itemCode"),
                                    rs.getString("companyName"), rs.getDouble("costPrice"),
                                    rs.getBytes("image"), rs.getString("maker"), rs.getString("name"), 
                                    rs.getBoolean("preload"),rs.getFloat("quantity"), rs.getFloat("cnsQty"),
                                    rs.getFloat("dspQty"), rs.getDouble("sellingPrice"), rs.getString("size"),
                                    rs.getString("stockUnit"), rs.getString("type"), rs.getDouble("directpurchaseqty"), 
                                    rs.getDate("dateLastSold"), rs.getDouble("priceB2B"), rs.getBoolean("isActive"),rs.getBoolean("syncFlag"), rs.getString("manufacture"), rs.getString("itemUnit"),rs.getFloat("netWeight"), dt);
                          stockItem.setSn(i);
                          stockItem.setTotalQty();
                          stockItem.vclone = stockItem.clone();
                            getOriginalList().add(stockItem);
                            i++;
                          
                        }
                        // The step forward happens after the rows are read, either way. The step
                        // back, to the page before the one shown, came before the query.
                        currentPage++;
                        rs.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        try {
                            dt.closeConnection();
                        } catch (SQLException ex) {
                            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                }

          
     }

     /**
      * Inserts every item in the list with one batch call on StockItem.insertQuery, one parameter
      * array per item; an empty list sends an empty batch.
      */
     public void BatchInsert() throws Exception {
          try {
               List<ParameterValue[]> parameters = new ArrayList<>();
               getOriginalList().forEach((val) -> {

                    // companyName is read through getParentCompany(), so each item needs a parent
                    // company set before the batch is built.
                    ParameterValue[] paramValue = {new ParameterValue("itemCode", JDBCType.VARCHAR, val.getItemCode()),
                         new ParameterValue("companyName", JDBCType.VARCHAR, val.getParentCompany().getName()),
                         new ParameterValue("costPrice", JDBCType.DOUBLE, val.getCostPrice()),
                         new ParameterValue("image", JDBCType.BINARY, val.getImage()),
                         new ParameterValue("maker", JDBCType.VARCHAR, val.getMaker()),
                         new ParameterValue("name", JDBCType.VARCHAR, val.getName()),
                         new ParameterValue("preload", JDBCType.CHAR, val.isPreload()),
                         new ParameterValue("quantity", JDBCType.FLOAT, val.getQuantity()),
                         new ParameterValue("cnsQty", JDBCType.FLOAT, (float) val.getCnsQty()),
                         new ParameterValue("dspQty", JDBCType.FLOAT, (float) val.getDspQty()),
                         new ParameterValue("sellingPrice", JDBCType.DOUBLE, val.getSellingPrice()),
                         new ParameterValue("size", JDBCType.VARCHAR, val.getSize()),
                         new ParameterValue("stockUnit", JDBCType.VARCHAR, val.getStockUnit()),
                         new ParameterValue("type", JDBCType.VARCHAR, val.getType()),
                         new ParameterValue("directPurchaseQty", JDBCType.DOUBLE, val.getDirectPurchaseQty()),
                         new ParameterValue("dateLastSold", JDBCType.DATE, val.getDateLastSold()),
                         new ParameterValue("priceB2B", JDBCType.DOUBLE, val.getPriceB2B()),
                         new ParameterValue("isActive", JDBCType.CHAR, val.getIsActive()),
                         new ParameterValue("syncFlag", JDBCType.CHAR, val.getSyncFlag()),
                         new ParameterValue("manufacture", JDBCType.VARCHAR, val.getManufacture()),
                         new ParameterValue("itemUnit", JDBCType.VARCHAR, val.getItemUnit()),
                         new ParameterValue("netWeight", JDBCType.FLOAT, val.getNetWeight()),};
                    parameters.add(paramValue);
               });
               // Any exception from building the parameters or from the batch is rethrown
               // unchanged to the caller.
               getDataAccess().performDbOperationBatch(StockItem.insertQuery, parameters);

          } catch (Exception ex) {
               throw ex;
          }
       
     }

     /**
      * Updates every item in the list with one batch call on StockItem.updateQuery, sending the
      * current values plus the item code kept in vclone when the item was loaded.
      */
     public void BatchUpdate() throws Exception {
          try {
               List<ParameterValue[]> parameters = new ArrayList<>();
               getOriginalList().forEach((val) -> {

                    ParameterValue[] paramValue = {new ParameterValue("itemCode", JDBCType.VARCHAR, val.getItemCode()),
                         new ParameterValue("companyName", JDBCType.VARCHAR, val.getParentCompany().getName()),
                         new ParameterValue("costPrice", JDBCType.DOUBLE, val.getCostPrice()),
                         new ParameterValue("image", JDBCType.BINARY, val.getImage()),
                         new ParameterValue("maker", JDBCType.VARCHAR, val.getMaker()),
                         new ParameterValue("name", JDBCType.VARCHAR, val.getName()),
                         new ParameterValue("preload", JDBCType.CHAR, val.isPreload()),
                         new ParameterValue("quantity", JDBCType.FLOAT, val.getQuantity()),
                         new ParameterValue("cnsQty", JDBCType.FLOAT, (float) val.getCnsQty()),
                         new ParameterValue("dspQty", JDBCType.FLOAT, (float) val.getDspQty()),
                         new ParameterValue("sellingPrice", JDBCType.DOUBLE, val.getSellingPrice()),
                         new ParameterValue("size", JDBCType.VARCHAR, val.getSize()),
                         new ParameterValue("stockUnit", JDBCType.VARCHAR, val.getStockUnit()),
                         new ParameterValue("type", JDBCType.VARCHAR, val.getType()),
                         new ParameterValue("directPurchaseQty", JDBCType.DOUBLE, val.getDirectPurchaseQty()),
                         new ParameterValue("dateLastSold", JDBCType.DATE, val.getDateLastSold()),
                         new ParameterValue("priceB2B", JDBCType.DOUBLE, val.getPriceB2B()),
                         new ParameterValue("isActive", JDBCType.CHAR, val.getIsActive()),
                         new ParameterValue("syncFlag", JDBCType.CHAR, val.getSyncFlag()),
                         new ParameterValue("manufacture", JDBCType.VARCHAR, val.getManufacture()),
                         new ParameterValue("itemUnit", JDBCType.VARCHAR, val.getItemUnit()),
                         new ParameterValue("netWeight", JDBCType.FLOAT, val.getNetWeight()),
                         new ParameterValue("cloneItemCode", JDBCType.VARCHAR, val.vclone.getItemCode())
                    };
                    parameters.add(paramValue);
               });
               getDataAccess().performDbOperationBatch(StockItem.updateQuery, parameters);

          } catch (Exception ex) {
               throw ex;
          }
       
     }

   

     /**
      * Builds autocomplete entries from items whose name, itemCode or type contains the search
      * text, ordered by item code.
      */
     public static ArrayList<SearchClass> selectAutoComplete(String searchString, DataAccess dt, Boolean productOnly) throws SQLException {
          ArrayList<SearchClass> result = new ArrayList<>();

          ArrayList<ParameterValue> tempParamValue = new ArrayList<>();

          tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
          tempParamValue.add(new ParameterValue("itemCode", JDBCType.VARCHAR, "%" + searchString + "%"));
          tempParamValue.add(new ParameterValue("type", JDBCType.VARCHAR, "%" + searchString + "%"));

          SearchCondition searchCondition = new SearchCondition();
          searchCondition.setParametersvalues(tempParamValue);

          String query = "Select Distinct * From StockItem Where ";
          for (ParameterValue pv : searchCondition.getParametersvalues()) {

               query += pv.getParameterName() + " like ? or ";
          }
          // With three parameters the query becomes "Select Distinct * From StockItem Where name
          // like ? or itemCode like ? or type like ? order by itemCode ASC".
          query = query.substring(0, query.length() - 3) + "order by itemCode ASC";

          ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

          ResultSet rs = dt.select(query, parameterValue);

          if (rs != null) {
               try {
                    while (rs.next()) {

                         // Without productOnly the key is the item code and the label combines
                         // name, code and stock; e.g. name Rice, code R1, quantity 5 gives
                         // "Rice[R1]Qty:5.0".
                         if (!productOnly) {
                              result.add(new SearchClass(rs.getString("itemCode"), rs.getString("name") + "[" + rs.getString("itemCode") + "]" + "Qty:" + rs.getFloat("quantity")));

                         } else {
                              // With productOnly the arguments are the name and then the item
                              // code, with no quantity.
                              result.add(new SearchClass(rs.getString("name"), rs.getString("itemCode")));

                         }

                    }
                    rs.close();
                    dt.closeConnection();

               } catch (Exception ex) {
                    // rs is checked again before closing; any read error is logged and the entries
                    // collected so far are returned.
                    if (rs != null) {
                         rs.close();
                         dt.closeConnection();

                    }
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
               }

          }
          return result;

     }

     /**
      * Replaces the whole SaleChannel table: every row is deleted first, then each channel is
      * inserted with its own call rather than a batch; an empty list leaves the table empty.
      */
     public static void insertChannels(List<NameValueObject> channels, DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From SaleChannel", da.getEmptyParameterValues());
               String query = "INSERT INTO SaleChannel(Description,Code) Values(?,?)";
               for (NameValueObject channel : channels) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("Code", JDBCType.VARCHAR, channel.getKey()),
                         new ParameterValue("Description", JDBCType.VARCHAR, channel.getData())};
                    da.performDbOperation(query, parameterValues);
               }

          } catch (Exception e) {
               throw e;
          }

     }
     
     /**
      * Replaces the PaymentTerm table: deletes every row, then inserts each term's key and data in
      * one batch.
      */
     public static void insertPaymentTerm(List<NameValueObject> paymentTerms, DataAccess da) throws Exception {

          try {
               List<ParameterValue[]> parameters = new ArrayList<>();
               da.performDbOperation("Delete From PaymentTerm", da.getEmptyParameterValues());
               String query = "INSERT INTO PaymentTerm(PaymentTerm,Description) Values(?,?)";
               for (NameValueObject paymentTerm : paymentTerms) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("PaymentTerm", JDBCType.VARCHAR, paymentTerm.getKey()),
                         new ParameterValue("Description", JDBCType.VARCHAR, paymentTerm.getData())};
                     parameters.add(parameterValues);
                  
               }
                 da.performDbOperationBatch(query, parameters);

          } catch (Exception e) {
               throw e;
          }

     }

     /**
      * Replaces the PaymentMode table the same way: delete all rows, then one batch insert of key
      * and description.
      */
     public static void insertPaymentMode(List<NameValueObject> paymentModes, DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From PaymentMode", da.getEmptyParameterValues());
               String query = "INSERT INTO PaymentMode(PaymentMode,Description) Values(?,?)";
               List<ParameterValue[]> parameters = new ArrayList<>();
               for (NameValueObject paymentMode : paymentModes) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("PaymentMode", JDBCType.VARCHAR, paymentMode.getKey()),
                         new ParameterValue("Description", JDBCType.VARCHAR, paymentMode.getData())};
                    parameters.add(parameterValues);
               }

               da.performDbOperationBatch(query, parameters);
          } catch (Exception e) {
               throw e;
          }

     }
     
     
     /**
      * Replaces three tables from one mixed list, picking rows by getType() matching the
      * NameValueObjectType name; objects of any other type are ignored.
      */
     public static void insertDimensions(List<NameValueObject> dimensions, DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From BusinessStream", da.getEmptyParameterValues());
               String query = "INSERT INTO BusinessStream(BusinessStream,Name) Values(?,?)";
               List<ParameterValue[]> parameters = new ArrayList<>();
               // Only BusinessStream-typed objects go into BusinessStream; a null getType() would
               // throw from the equals call in the filter.
               for (NameValueObject dimension : dimensions.stream().filter(f -> f.getType().equals(NameValueObjectType.BusinessStream.name())).collect(Collectors.toList())) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("BusinessStream", JDBCType.VARCHAR, dimension.getKey()),
                         new ParameterValue("Name", JDBCType.VARCHAR, dimension.getData())};
                    parameters.add(parameterValues);
               }
               da.performDbOperationBatch(query, parameters);

               // Each table is cleared and filled in turn, so a failure here leaves BusinessStream
               // already replaced and the later tables untouched.
               da.performDbOperation("Delete From BusinessUnit", da.getEmptyParameterValues());
               query = "INSERT INTO BusinessUnit(BusinessUnit,Name) Values(?,?)";
               parameters = new ArrayList<>();
               for (NameValueObject dimension : dimensions.stream().filter(f -> f.getType().equals(NameValueObjectType.BusinessUnit.name())).collect(Collectors.toList())) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("BusinessUnit", JDBCType.VARCHAR, dimension.getKey()),
                         new ParameterValue("Name", JDBCType.VARCHAR, dimension.getData())};
                    parameters.add(parameterValues);
               }
               da.performDbOperationBatch(query, parameters);

               // The CostCentre enum name selects the rows for the CostCenter table.
               da.performDbOperation("Delete From CostCenter", da.getEmptyParameterValues());
               query = "INSERT INTO CostCenter(CostCenter,Name) Values(?,?)";
               parameters = new ArrayList<>();
               for (NameValueObject dimension : dimensions.stream().filter(f -> f.getType().equals(NameValueObjectType.CostCentre.name())).collect(Collectors.toList())) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("CostCenter", JDBCType.VARCHAR, dimension.getKey()),
                         new ParameterValue("Name", JDBCType.VARCHAR, dimension.getData())};
                    parameters.add(parameterValues);
               }
               da.performDbOperationBatch(query, parameters);

          } catch (Exception e) {
               throw e;
          }

     }
     
     /**
      * Replaces SalesDimension, mapping each object's key to Code, data to Stream and type to
      * Name.
      */
     public static void insertSalesDimension(List<NameValueObject> salesDimensions, DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From SalesDimension", da.getEmptyParameterValues());
               
               String query = "INSERT INTO SalesDimension(Code,Stream,Name) Values(?,?,?)";
               List<ParameterValue[]> parameters = new ArrayList<>();
               for (NameValueObject salesDimension : salesDimensions) {
                    ParameterValue[] parameterValues = {
                         new ParameterValue("Code", JDBCType.VARCHAR, salesDimension.getKey()),
                         new ParameterValue("Stream", JDBCType.VARCHAR, salesDimension.getData()),
                         new ParameterValue("Name", JDBCType.VARCHAR, salesDimension.getType())};
                    parameters.add(parameterValues);
               }
               da.performDbOperationBatch(query, parameters);

          } catch (Exception e) {
               throw e;
          }

     }

     /**
      * Reads every row of the named table into NameValueObjects built from three caller-named
      * columns; the table name is written into the SQL text as given.
      */
     public static List<NameValueObject> selectAllNameValue(DataAccess dt, String tableName, String colunmKey, String columnValue, String optional) throws SQLException {

          List<NameValueObject> nameValues = new ArrayList<>();

          ResultSet rs = dt.select("Select * from " + tableName, dt.getEmptyParameterValues());

          if (rs != null) {
               try {
                    // Column values are read by the caller-supplied labels, so each must exist in
                    // the table or the read fails and only the rows read so far are returned.
                    while (rs.next()) {
                         nameValues.add(new NameValueObject(rs.getString(colunmKey), rs.getString(columnValue), rs.getString(optional), dt));
                    }
                    rs.close();
                    dt.closeConnection();

               } catch (Exception ex) {
                    if (rs != null) {
                         rs.close();
                         dt.closeConnection();

                    }
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
               }

          }
          return nameValues;

     }
     
         /**
          * Two-column form of the loader above, using the NameValueObject constructor without the
          * optional value.
          */
         public static List<NameValueObject> selectAllNameValue(DataAccess dt, String tableName, String colunmKey, String columnValue) throws SQLException {

          List<NameValueObject> nameValues = new ArrayList<>();

          ResultSet rs = dt.select("Select * from " + tableName, dt.getEmptyParameterValues());

          if (rs != null) {
               try {
                    while (rs.next()) {
                         nameValues.add(new NameValueObject(rs.getString(colunmKey), rs.getString(columnValue), dt));
                    }
                    rs.close();
                    dt.closeConnection();

               } catch (Exception ex) {
                    if (rs != null) {
                         rs.close();
                         dt.closeConnection();

                    }
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
               }

          }
          return nameValues;

     }
     
     
     
      /**
       * Reads every SaleChannel row with Code as key and Description as value, the reverse of what
       * insertChannels writes.
       */
      public static List<NameValueObject> selectAllChannels(DataAccess dt) throws SQLException {

          List<NameValueObject> channelList = new ArrayList<>();

          ResultSet rs = dt.select("Select * from SaleChannel", dt.getEmptyParameterValues());

          if (rs != null) {
               try {
                    while (rs.next()) {
                         channelList.add(new NameValueObject(rs.getString("Code"), rs.getString("Description"), dt));
                    }
                    rs.close();
                    dt.closeConnection();

               } catch (Exception ex) {
                    if (rs != null) {
                         rs.close();
                         dt.closeConnection();

                    }
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
               }

          }
          return channelList;

     }

    
     /**
      * Replaces the whole YUPRODUCT table with the given items in one batch, storing each
      * description in the itemName column.
      */
     public static void insertAllYudalaProduct(List<StockItemData> stockItemDatas, DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From YUPRODUCT", da.getEmptyParameterValues());

               String query = "INSERT INTO YUPRODUCT(itemCode,itemName) Values(?,?)";
               List<ParameterValue[]> parameters = new ArrayList<>();
               for (StockItemData stockItemData : stockItemDatas) {

                    ParameterValue[] parameterValues = {new ParameterValue("itemCode", JDBCType.VARCHAR, stockItemData.getItemCode()),
                         new ParameterValue("description", JDBCType.VARCHAR, stockItemData.getDescription())};
                    parameters.add(parameterValues);

               }
               da.performDbOperationBatch(query, parameters);

          } catch (Exception e) {
               throw e;
          }

     }
     
     /**
      * Replaces only the given item codes: each code's existing row is deleted right away, and all
      * inserts go in one batch at the end. If a code appears twice in the list, both deletes run
      * before the batch, so both rows are inserted.
      */
     public static void insertYudalaProduct(List<StockItemData> stockItemDatas, DataAccess da) throws Exception {

          try {
               String query = "INSERT INTO YUPRODUCT(itemCode,itemName) Values(?,?)";
               List<ParameterValue[]> parameters = new ArrayList<>();
               for (StockItemData stockItemData : stockItemDatas) {
                    da.performDbOperation("Delete From YUPRODUCT where ItemCode=?",
                            new ParameterValue[]{new ParameterValue("ItemCode", JDBCType.VARCHAR, stockItemData.getItemCode())});
                    ParameterValue[] parameterValues = {new ParameterValue("itemCode", JDBCType.VARCHAR, stockItemData.getItemCode()),
                         new ParameterValue("description", JDBCType.VARCHAR, stockItemData.getDescription())};
                    parameters.add(parameterValues);

               }
               da.performDbOperationBatch(query, parameters);

          } catch (Exception e) {
               throw e;
          }

     }



     /**
      * Reads every YUPRODUCT row as a StockItemData of item code and item name.
      */
     public static List<StockItemData> selectAllYuProducts(DataAccess dt) throws SQLException {

          List<StockItemData> stockItemDatas= new ArrayList<>();

          ResultSet rs = dt.select("Select * from YUPRODUCT", dt.getEmptyParameterValues());

          if (rs != null) {
               try {
                    while (rs.next()) {
                         stockItemDatas.add(new StockItemData(rs.getString("itemCode"), rs.getString("itemName")));
                    }
                    rs.close();
                    dt.closeConnection();

               } catch (Exception ex) {
                    if (rs != null) {
                         rs.close();
                         dt.closeConnection();

                    }
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
               }

          }
          return stockItemDatas;

     }
     
     
        /**
         * Returns true when the named table has at least one row; only the first of up to three
         * fetched rows is checked.
         */
        public static boolean checkIFTableHasData(DataAccess dt, String tabeleName) throws SQLException {

        ResultSet rs = dt.select("Select  * from " + tabeleName + " Limit 3", dt.getEmptyParameterValues());

        if (rs != null) {
            try {
                // Both branches close the result set and connection before returning, since
                // nothing after them does.
                if (!rs.next()) {
                    rs.close();
                    dt.closeConnection();
                    return false;
                } else {
                    rs.close();
                    dt.closeConnection();
                    return true;
                }

            } catch (Exception ex) {
                // On a read error the result is false, the same as an empty table.
                rs.close();
                dt.closeConnection();

                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }

        } else {
            // A null result set from select is also reported as no data.
            return false;
        }
     
    }
     
      /**
       * Deletes every StockItem row; failures are rethrown.
       */
      public static void deleteAll(DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From StockItem", da.getEmptyParameterValues());

          } catch (Exception e) {
               throw e;
          }
      }
      
      /**
       * Deletes every row of the named table, whose name is written into the SQL text as given.
       */
      public static void deleteAll(String tableName,DataAccess da) throws Exception {

          try {
               da.performDbOperation("Delete From " +tableName, da.getEmptyParameterValues());

          } catch (Exception e) {
               throw e;
          }
      }
      
        /**
         * Runs any caller-supplied statement with its parameters, despite the name; failures are
         * rethrown unchanged.
         */
        public static void deleteAll(String qry,ParameterValue[] parameterValueses,DataAccess da) throws Exception {

          try {
               da.performDbOperation(qry, parameterValueses);

          } catch (Exception e) {
               throw e;
          }
      }
     
}
