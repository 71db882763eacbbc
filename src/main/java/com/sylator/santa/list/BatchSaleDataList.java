/*
 * Loads batch-sale records into the inherited list and gathers sales not yet placed in any batch.
 * The instance loaders fill the list from a given query or from the PaymentBatch table, and the
 * paged search appends or replaces one page and advances currentPage. Each loader closes the
 * connection of the DataAccess it used when done. Two static helpers work on a DataAccess passed
 * in: one builds a new list by summing each unbatched sale's payment lines into cash and non-cash
 * totals, and the other returns invoice numbers for autocompletion.
 */
package com.sylator.santa.list;

import com.sylator.santa.AccountPaymentType;
import com.sylator.santa.BatchSale;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BatchSaleDataList extends DataList <BatchSale> {

    public BatchSaleDataList(DataAccess dm) {
        // Only t is set here; the instance loaders reach the database through the inherited
        // getDataAccess.
        t=new BatchSale(dm);
    }

    public BatchSaleDataList() {
    }
    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt=getDataAccess();
            // Emptied before the query, so a failure leaves it empty or holding only the rows read
            // before it.
            getOriginalList().clear();
            ResultSet rs=dt.select(query,param);
            if(rs!=null){
                while(rs.next()){
                    // Builds one BatchSale per row from the invoiceNumber column, whereas
                    // selectAll(DataAccess) reads PaymentBatch's invoiceNo column instead.
                    BatchSale batchSale=new BatchSale(rs.getString("invoiceNumber"),rs.getString("batchCode"),rs.getString("salesChannel"), rs.getDouble("amount"),rs.getDouble("amountNotCash"),getDataAccess());
                    batchSale.vClone=batchSale.clone();
                    getOriginalList().add(batchSale);
                }
                 rs.close();
            }
           
            
        } catch (SQLException ex) {
            Logger.getLogger(BatchSaleDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Runs whether or not the query fails, so the connection is closed on both paths;
                // rs itself is closed only after a full read.
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(BatchSaleDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    
    }
     /**
      * Both branches exclude any invoice already present in BatchSale. An empty invNo selects by
      * date range; otherwise the method selects only that invoice, with no date limit. A null
      * invNo throws inside the try, the exception is logged, and the list comes back with no rows
      * added.
      */
     public static BatchSaleDataList SearchSaleNotBatch(String invNo,Date FromDate,Date ToDate,DataAccess dt){
        BatchSaleDataList saleLst=new BatchSaleDataList(dt);
        ResultSet rslt=null;
        try {
            String query;
            if(invNo.isEmpty()){
                // Widens the range to whole days: start is midnight of FromDate and end is the
                // last millisecond of ToDate. getYear and getMonth give values on the same base that this
                // constructor takes, so they pass straight through.
                java.util.Date start=new java.util.Date(FromDate.getYear(), FromDate.getMonth(), FromDate.getDate(), 0, 0, 0);
                // Takes midnight of the day after ToDate and subtracts one millisecond. The Date
                // constructor rolls an out-of-range day over, so ToDate 31 January gives 1
                // February 00:00 minus 1 ms, which is 31 January 23:59:59.999.
                java.util.Date end=new java.util.Date(new java.util.Date(ToDate.getYear(), ToDate.getMonth(), ToDate.getDate()+1, 0, 0, 0).getTime()-1);
                // The join yields one row per payment line of a sale, and the rows are sorted by
                // invoice number.
                query="Select Sale.invoiceNumber,Sale.AMOUNTPAID as TotalAmount,description,SALEACCOUNTDETAILRESOLVER.amountPaid,SALEACCOUNTDETAILRESOLVER.accType "
                            +" from Sale join SALEACCOUNTDETAILRESOLVER on Sale.INVOICENUMBER=SALEACCOUNTDETAILRESOLVER.INVOICENUMBER "
                            +"join SaleChannel on Sale.SalesChannel=SaleChannel.Code "
                            +"where Sale.INVOICENUMBER not in (Select  invoiceNumber from  BatchSale ) and (\"date\" between ? and ?)   order by Sale.INVOICENUMBER";
                // Both bounds are bound as timestamps, and between includes both ends, so a sale
                // at midnight of FromDate or at the last millisecond of ToDate still counts.
                rslt=dt.select(query,new ParameterValue[]{
                    new ParameterValue("date", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                    new ParameterValue("date", JDBCType.TIMESTAMP, new Timestamp(end.getTime())),});
            }else {
                query="Select Sale.invoiceNumber,Sale.AMOUNTPAID as TotalAmount,description,SALEACCOUNTDETAILRESOLVER.amountPaid,SALEACCOUNTDETAILRESOLVER.accType "
                           +" from Sale join SALEACCOUNTDETAILRESOLVER on Sale.INVOICENUMBER=SALEACCOUNTDETAILRESOLVER.INVOICENUMBER "
                           +"join SaleChannel on Sale.SalesChannel=SaleChannel.Code "
                           +"where Sale.INVOICENUMBER not in (Select  invoiceNumber from  BatchSale ) and (Sale.invoiceNumber=?) order by Sale.INVOICENUMBER";
                rslt=dt.select(query,new ParameterValue[]{
                    new ParameterValue("invoice", JDBCType.VARCHAR, invNo),
                });
            }   
            if(rslt!=null){
                while(rslt.next()){
                   String invoice=rslt.getString("invoiceNumber");
                   String channel=rslt.getString("description");
                   double amountPaid=rslt.getDouble("amountPaid");
                   String accType=rslt.getString("accType");
                   // Lines of an invoice already seen are folded into its existing BatchSale. The
                   // search scans the whole list for each row, so its cost grows with the number
                   // of invoices.
                   BatchSale found=saleLst.getOriginalList().stream().filter(val->val.getInvoiceNumber().equals(invoice)).findAny().orElse(null);
                   if(found!=null){
                       // Cash lines add to amount, and lines of every other account type add to
                       // amountNotCash. Worked case: an invoice with a Cash line of 30 and another
                       // line of 20 ends with amount 30 and amountNotCash 20. A null accType
                       // throws, and the catch logs it and leaves the list as built so far.
                       if(accType.equals(AccountPaymentType.Cash.name()))
                           found.setAmount(found.getAmount()+amountPaid);
                       else
                          found.setAmountNotCash(found.getAmountNotCash()+amountPaid);
                       
                   }else{
                       // The first line of an invoice creates its BatchSale, taking the channel's
                       // description rather than its code as the sales channel.
                       found=new BatchSale(dt);
                       found.setInvoiceNumber(invoice);
                       found.setSalesChannel(channel);
                       if(accType.equals(AccountPaymentType.Cash.name()))
                          found.setAmount(amountPaid);
                       else
                       found.setAmountNotCash(amountPaid);
                       saleLst.getOriginalList().add(found);
                   } 
                }
                rslt.close();
            }

        } catch (Exception ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Closes the result again in case the loop stopped on an exception. Closing an
                // already closed ResultSet has no effect under JDBC, and the connection is closed
                // on every path.
                if(rslt!=null) rslt.close();
                dt.closeConnection();
            } catch (Exception ex) {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return saleLst;
          
    }

    /**
     * Matches the search text anywhere in the invoice number or the selling staff, among sales
     * with no batch entry and a null or empty CreditToken. Each hit gives a SearchClass with the
     * invoice number in both places. An exception from closing inside the catch reaches the
     * caller.
     */
    public static ArrayList<SearchClass> selectAutoComplete(String searchString,DataAccess dt) throws SQLException {
        ArrayList<SearchClass> result=new ArrayList<>();
        ArrayList<ParameterValue>  tempParamValue=new ArrayList<>(); 
        // The % on both sides makes like a substring match, and any % or _ inside searchString
        // also acts as a wildcard.
        tempParamValue.add(new ParameterValue("Sale.invoiceNumber", JDBCType.VARCHAR, "%"+searchString+"%"));
        tempParamValue.add(new ParameterValue("sellingStaff", JDBCType.VARCHAR, "%"+searchString+"%"));
        SearchCondition searchCondition=new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);   
        String query;
        query = "Select Sale.invoiceNumber,Sale.AMOUNTPAID as TotalAmount,salesChannel from Sale  where Sale.INVOICENUMBER not in (Select  invoiceNumber from  BatchSale ) and (";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query +=pv.getParameterName()+" like ? or ";
        }
        // Drops the trailing "or ". The two terms sit inside parentheses, so the or does not
        // loosen the batch and CreditToken conditions.
        query=query.substring(0, query.length()-3);
        query+=") and (sale.CreditToken  is null or  sale.CreditToken ='') order by Sale.INVOICENUMBER ASC";
        ParameterValue[] parameterValue=searchCondition.ConvertoparameterValuesArray();
        ResultSet rs=dt.select(query, parameterValue);
        if(rs!=null){
            try {
                while(rs.next()){
                   
                    result.add(new SearchClass(rs.getString("invoiceNumber"),rs.getString("invoiceNumber")));
                }
                
                rs.close();
                dt.closeConnection();
            } catch (Exception ex) {
                if(rs!=null){
                   rs.close();
                   dt.closeConnection(); 
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
        return result;
    }


    /**
     * Reads every PaymentBatch row through da and closes da's connection at the end, yet builds
     * each item with getDataAccess() rather than da.
     */
    public void selectAll(DataAccess da) {
        try {
            getOriginalList().clear();
            ResultSet rs=da.select("Select * from PaymentBatch",da.getEmptyParameterValues());
            if(rs!=null){
                while(rs.next()){
                    BatchSale batchSale=new BatchSale(rs.getString("invoiceNo"),rs.getString("batchCode"),rs.getString("salesChannel"), rs.getDouble("amount"),rs.getDouble("amountNotCash"),getDataAccess());
                    batchSale.vClone=batchSale.clone();
                    getOriginalList().add(batchSale);
                }
                 rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(BatchSaleDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(BatchSaleDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Fetches one page of 50 PaymentBatch rows and appends them, or going back replaces the list
     * with them. reset sets currentPage back to 0 first. The offset is 50 times currentPage, so
     * page 2 starts at row 100.
     */
    @Override
    public void select( SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        if(reset){
            currentPage=0;
        } 
        if(!forward) currentPage=(currentPage>1)?currentPage-2:0;
        String query;
        query = "Select  * From PaymentBatch Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        // The limit and offset come from the inherited pagesize and are written into the SQL. The
        // space left after cutting "or " keeps the last term apart from order by.
        query += "order by batchCode ASC Limit "+pagesize+" Offset "+(pagesize*currentPage);
        ParameterValue[] parameterValue=searchCondition.ConvertoparameterValuesArray();
        ResultSet rs=dt.select(query,parameterValue);
        try {
                if(rs!=null){
                    // Forward appends to what is shown. Back clears the list before adding, and
                    // does so only when a result came back.
                    if(!forward) getOriginalList().clear();
                    while(rs.next()){
                            BatchSale batchSale=new BatchSale(rs.getString("invoiceNo"),rs.getString("batchCode"),rs.getString("salesChannel"), rs.getDouble("amount"),rs.getDouble("amountNotCash"),getDataAccess());
                            batchSale.vClone=batchSale.clone();
                            getOriginalList().add(batchSale);
                    }
                    // The page moves only after a successful read, and then names the next page
                    // forward. Going back loaded the page before the one shown, never below 0.
                    currentPage++;
                    rs.close();
                }
               
                            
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
