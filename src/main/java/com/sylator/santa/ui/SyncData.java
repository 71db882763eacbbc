/*
 * Keeps a store client's local database in step with remote REST services, in both directions.
 * Synchronize is the timed entry point. It loads base data until that succeeds once, pushes unsent
 * sales, then pulls transfer requests and retail and B2B stock, and saves each step's Log in one
 * batch. Screens call the other public methods with an IDBEntity or ISaleCallBack; these parse the
 * reply, usually replace a local table, and deliver results through Platform.runLater. Shared
 * state is the SyncSetting passed in, whose read marks gate and window each pull, plus the
 * saleSynced flag that stops Synchronize from starting a second sale push while one is under way.
 * Some loaders call Apache HttpClient directly with the timeouts held on Santa, while the rest go
 * through WebRequest with an IWebCallBack.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Account;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.AccountPaymentType;
import com.sylator.santa.Approval;
import com.sylator.santa.ApprovalStage;
import com.sylator.santa.BatchSale;
import com.sylator.santa.BatchStatusEnum;
import com.sylator.santa.Company;
import com.sylator.santa.Customer;
import com.sylator.santa.CustomerData;
import com.sylator.santa.Employee;
import com.sylator.santa.FileBodyPart;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.ISaleCallBack;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.InventoryMovement;
import com.sylator.santa.Log;
import com.sylator.santa.ManualPendingStatus;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.ObjectDb;
import com.sylator.santa.PaymentBatch;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleAccountDetailResolver;
import com.sylator.santa.SaleItem;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.StageUser;
import com.sylator.santa.StockItem;
import com.sylator.santa.StockItemB2B;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.UserType;
import com.sylator.santa.WebRequest;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDataList;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.ApprovalDataList;
import com.sylator.santa.list.ApprovalStageDataList;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.EmployeeDataList;
import com.sylator.santa.list.LogDataList;
import com.sylator.santa.list.PaymentBatchDataList;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.RequestItemDataList;
import com.sylator.santa.list.SaleItemList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StageUserDataList;
import com.sylator.santa.list.StockItemB2BList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.SyncSettingDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves data between the local database, reached through DataAccess, and the remote services. It
 * pulls reference data, stock, transfers and sales, and pushes sales, customers and payment
 * batches. Background steps report through Log records. Interactive calls hand results to
 * IDBEntity callbacks on the JavaFX application thread.
 */
public class SyncData {

    /**
     * Shared DataAccess given to the entities and lists built by the background steps and by
     * several lookups. getLocations, getEmployee, getBank, getPaymentTerms, getPaymentModes,
     * getDimenssions and getSale take their own DataAccess argument and build their rows with that
     * one instead.
     */
    DataAccess da = null;
    /**
     * The signed-in company. It supplies the store code, B2B location code, hub location code and
     * main-hub flag for request bodies and URLs. Only the constructor checks it for null;
     * Synchronize, getProducts, getRequest and pushSales dereference it directly, so those calls
     * need a non-null company.
     */
    Company companyName;
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    List<CustomerData> customers;
    List<StockItemData> products;
    /**
     * Application object. Synchronize reads its main page, current users and timer from it,
     * loadYuproductDated refreshes its Products list, and pushSales and getRequest reach the main
     * page through it for notifications and the sales list.
     */
    Santa app;
    boolean oneTimeSynced = false;
    /**
     * Stays empty unless the constructor finds the company's store. It is appended as a path
     * segment to both transfer URLs in Synchronize, so an empty value leaves that last segment
     * blank.
     */
    String myStoreName = "";
    /**
     * Starts true so the first Synchronize pass is allowed to push sales; pushSales lowers it
     * while chunks are being sent and raises it again afterwards.
     */
    boolean saleSynced = true;
    
    /**
     * Looks up the company's own store name in the local Store table. myStoreName stays "" when
     * companyName is null or no store code matches. Every stored Store needs a non-null code,
     * because equals is called on it.
     */
    public SyncData(Santa app,DataAccess da,Company companyName){
      this.da=da;
      this.app = app;
      this.companyName=companyName;
      if(companyName!=null){               
                // Every store row is loaded and searched in memory; the list is used only for this
                // lookup and is not kept.
                StoreDataList stores = new StoreDataList(da);
                stores.selectAll(da);
                // The comparison is exact, with case and surrounding spaces counted. Synchronize
                // trims the store code when it builds the transfer URL, but this lookup uses the
                // code untrimmed, so a code stored with a trailing space finds no store here.
                Store store = stores.getOriginalList().stream()
                .filter(prdct -> prdct.getCode().equals(companyName.getStoreCode()))
                .findAny().orElse(null);
                // Only the name is kept; when several stores share the code, findAny picks one of
                // them.
                if(store!=null){myStoreName = store.getName();}
                
                        
            }
    }
    
    /**
     * Checks connectivity by opening a connection to a public web host. Any exception, including a
     * timeout, counts as offline. It blocks the calling thread until connect returns.
     */
    public static boolean isInternetAvailable() {
         try {
             // The URL is used only to open a connection; no content is read from it.
             final URL url = new URL("http://www.google.com");
             final URLConnection conn = url.openConnection();
             // No timeouts are set on conn, so connect waits for the platform's defaults before a
             // failure is reported.
             conn.connect();
             System.out.println("Internet Connected");
             // Boolean.TRUE is unboxed to the primitive boolean that the method returns; the catch
             // branch likewise returns false.
             return Boolean.TRUE;
         } catch (Exception e) {
             System.out.println("Sorry, No Internet Connection");
             return Boolean.FALSE;
         }
     }
    /**
     * Field initializers run before the constructor body, so objectDb is set before the store
     * lookup there. A null from loadLocalDb gives a fresh ObjectDb; otherwise loadLocalDb runs a
     * second time and that result is kept.
     */
    ObjectDb objectDb=ObjectDb.loadLocalDb()==null?new ObjectDb():ObjectDb.loadLocalDb(); 

    /**
     * One pass of the background sync: push sales, fetch retail and B2B transfers and products,
     * then save every Log produced. It returns at once while there is no main page.
     */
    public void Synchronize(SyncSetting syncSet){
        // The later steps read the current user through the main page and show notifications on
        // it, so nothing is attempted until the main page exists, and the base-data load is
        // deferred too.
        if(app.mainpage==null){return;}
        // A null flag counts as not loaded, so a fresh local ObjectDb triggers getBaseData. Both
        // getBaseData and loadYuproductDated set the flag once they succeed, after which later
        // passes skip this call.
        if(!Boolean.TRUE.equals(objectDb.getOneTimeEndPointsLoaded())){getBaseData(syncSet);}
                try {
                    // A role that may not run background sync cancels the timer, but the rest of
                    // this pass still runs.
                    boolean canRunBackgroundSync = TempRoleManagement.canRunBackgroundSync(UserType.valueOf(app.mainpage.currentUser.getRoleDescription()));
                    
                    if (!canRunBackgroundSync) {
                        //Stop the background sync timer
                        app.timer.cancel();
                    }
                } catch (Exception ex) {
                    // A role description that UserType.valueOf does not recognise throws
                    // IllegalArgumentException and lands here. The timer is then left running, and
                    // the pass carries on to the role checks below, which call valueOf again on
                    // app.currentUser.
                    Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                }
               
                 // Collects the Logs from this pass. Nothing reaches the database until the single
                 // update at the end, so an exception thrown between here and there loses every
                 // Log of the pass.
                 LogDataList lgd = new LogDataList(da);
               // Stays null when the role cannot sell or a previous push has not finished, which
               // keeps it out of the saved batch.
               Log logSale = null;
                    // Sales are pushed only for roles that can sell, and only when no earlier push
                    // is still in progress.
                    if(TempRoleManagement.canMakeSale(UserType.valueOf(app.currentUser.getRoleDescription()))){
                    if(saleSynced){
                     // A null sale and null callback put pushSales in background mode: it selects
                     // every unsent sale whose manual status is Completed and posts them in chunks
                     // to the sales-order creation path.
                     logSale = pushSales(syncSet,null,"salesorder/createSalesorder",null); 
                    }
                    }
                    // All four stay null when the role cannot create transfers, so a selling-only
                    // role saves at most the sale Log.
                    Log logTransfer=null,logProducts = null,logTransferB2B=null,logProductsB2B=null;
                    // Transfers and products are fetched only for roles that can create transfers.
                    if(TempRoleManagement.canCreateTransfer(UserType.valueOf(app.currentUser.getRoleDescription()))){
                        
                    // The B2B steps read from the same marks as the store steps, which advance them.
                    Timestamp prodDateLastRead = new Timestamp(syncSet.getProdDateLastRead().getTime());
                    // Formatted from TransferLastDateRead before any transfer call. The store URL
                    // built next formats the same value again, and the B2B URL reuses this string,
                    // so both requests ask for the same window even if the first call moves the
                    // mark.
                    String transferLastDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(syncSet.getTransferLastDateRead());
                    // The URL has the form GET_LASTSYNC_TRANSFERS/last read time as yyyy-MM-dd
                    // HH:mm:ss/store code/store name.
                    String url = WebRequest.GET_LASTSYNC_TRANSFERS + "/" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(syncSet.getTransferLastDateRead()) +"/"+companyName.getStoreCode().trim()+"/"+myStoreName;
                    // save true replaces matching local requests and advances TransferLastDateRead
                    // on a non-empty reply; the null callback makes getRequest fill and return its
                    // Log instead of calling back.
                    logTransfer = getRequest(syncSet,url,true,null);   
                    
                    // getProducts applies its own interval gate. Before ProdDateLastRead plus
                    // SyncInterval minutes has passed it returns a Log with no fields set, and
                    // that non-null Log is still added to the batch below.
                    logProducts = getProducts(syncSet,null);
                    //want to get the products for b2b...hub to retail
                    String urlB2B = WebRequest.GET_LASTSYNC_TRANSFERS + "/" + transferLastDateRead +"/"+companyName.getB2bLocationCode().trim()+"/"+myStoreName+"/true";
                    // The B2B request uses the B2B location code in place of the store code and
                    // adds /true.
                    logTransferB2B = getRequest(syncSet,urlB2B,true,null); 
                    // Puts back the product mark captured at the start of the pass. If getProducts
                    // has already moved it forward, this makes getB2BProducts gate on, and request
                    // from, the same time the store step used. For example, with a mark of 10:00,
                    // a 15-minute interval and a pass at 10:20, both steps run and both ask for
                    // changes since 10:00.
                    syncSet.setProdDateLastRead(prodDateLastRead);
                     // When this step succeeds it advances ProdDateLastRead again and saves it, so
                     // the next pass starts from the B2B step's save time.
                     logProductsB2B = getB2BProducts(syncSet,null);
                     
                    } 
                    // Only non-null Logs are saved. A step returns null only when it was skipped
                    // by role or by saleSynced.
                    if (logSale != null) {
                        // Logs are queued in the order sale, store transfers, store products, B2B
                        // transfers, B2B products.
                        lgd.getOriginalList().add(logSale);
                    }
                    if (logTransfer != null) {
                        lgd.getOriginalList().add(logTransfer);
                    }
                    if (logProducts != null) {
                        lgd.getOriginalList().add(logProducts);
                    }if (logTransferB2B != null) {
                        lgd.getOriginalList().add(logTransferB2B);
                    }if (logProductsB2B != null) {
                        lgd.getOriginalList().add(logProductsB2B);
                    }
                    // All Logs are saved in a single update after every step has run.
                    try {
                        // One update writes every queued Log, whatever its status. A failure is
                        // only logged through java.util.logging; the Logs are not retried on the
                        // next pass.
                        lgd.update();
                    } catch (Exception ex) {
                        Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
    
    /**
     * Fetches items changed since the start of yesterday and adds them to the local product table.
     * It then refreshes app.Products and marks the one-time endpoints as loaded. Failures are only
     * printed.
     */
    public void loadYuproductDated(SyncSetting syncSet){
        try{
            
                                                            // The path is joined to BEURL with no separator, so
                                                            // BEURL has to end with the separator the server
                                                            // expects.
                                                            HttpGet httpGet = new HttpGet(syncSet.getBEURL() + "RProduct/GetSAPItems");
                                                            // Connect, socket and pool-lease timeouts come from
                                                            // Santa, so a stalled server fails the call after
                                                            // those limits.
                                                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                                                    .setConnectTimeout(Santa.connectionTimeOut)
                                                                    .setSocketTimeout(Santa.socketTimeOut)
                                                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                                                    .build();
                                                            httpGet.setHeader("Content-type", "application/json");
                                                            // A new client is built for each call. The
                                                            // try-with-resources below closes it together with
                                                            // the response, on every branch.
                                                            CloseableHttpClient httpClient = HttpClients.custom()
                                                                    .setDefaultRequestConfig(defaultRequestConfig)
                                                                    .build();
                                                            // The date goes in as a query parameter through
                                                            // URIBuilder, which encodes its space and colons.
                                                            List<NameValuePair> listParam = new ArrayList<>();
                                                            // Formatting uses the JVM default time zone,
                                                            // matching the zone used to build the instant just
                                                            // below.
                                                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                            // The start of the previous day in local time. A run
                                                            // at any hour on day D sends D-1 00:00:00.
                                                            LocalDateTime Strtdatetime = LocalDate.now().minusDays(1).atTime(0, 0, 0);
                                                            // Date.from, reached here through java.sql.Date,
                                                            // returns a plain java.util.Date for the
                                                            // local-midnight instant. Formatting it gives the
                                                            // previous day's yyyy-MM-dd text followed by
                                                            // 00:00:00.
                                                            String fromDt = format.format(java.sql.Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                                            listParam.add(new BasicNameValuePair("lastSyncDate", fromDt));
                                                           
                                                            URI uri = new URIBuilder(httpGet.getURI())
                                                                    .addParameters(listParam)
                                                                    .build();
                                                            httpGet.setURI(uri);
                                                            // The status code alone picks the branch; the body
                                                            // is read in both branches, and both the client and
                                                            // the response close when the block ends.
                                                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                                                            // Any status other than 200 or 204 is printed, and
                                                            // no local data changes.
                                                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                                                                                                                                             
                                                                // The error body is read line by line and sent to
                                                                // standard output and standard error; it is not
                                                                // stored anywhere.
                                                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                                                String output;
                                                                StringBuilder stringBuilder = new StringBuilder();
                                                                while ((output = br.readLine()) != null) {
                                                                    System.out.println(output);
                                                                    stringBuilder.append(output + "\n");
                                                                }
                                                                br.close();
                                                                String fullError = stringBuilder.toString();
                                                                System.err.println(fullError);
                                                                                                                                
                                                            } else {
                                                                // A reply without an entity is read as the text [],
                                                                // which parses to an empty array, so nothing is
                                                                // written and the one-time flag stays as it was.
                                                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                                                String output;
                                                                StringBuilder stringBuilder = new StringBuilder();
                                                                System.out.println("Output from Server .... \n");
                                                                while ((output = br.readLine()) != null) {
                                                                    System.out.println(output);
                                                                    stringBuilder.append(output + "\n");
                                                                }
                                                                br.close();
                                                                // Releases the client's connections before parsing.
                                                                // The whole body is already buffered in
                                                                // stringBuilder, so the parse below does not need
                                                                // the connection.
                                                                httpClient.getConnectionManager().shutdown();
                                                                String result = stringBuilder.toString();
                                                                // The body has to be a JSON array. An object or
                                                                // other text throws JSONException, and the outer
                                                                // catch only prints its message.
                                                                JSONArray jar = new JSONArray(result);
                                                                // An empty array leaves the product table,
                                                                // app.Products and the one-time flag all untouched.
                                                                if (jar.length() > 0) {
                                                            
                                                                    List<StockItemData> list = new ArrayList<>();
                                                                    for (int i = 0; i < jar.length(); i++) {
                                                                        JSONObject jo = jar.getJSONObject(i);
                                                                        StockItemData stkData = new StockItemData();
                                                                        // A null or absent ItemName or ItemCode becomes an
                                                                        // empty string, because isNull is true for a missing
                                                                        // key as well as for an explicit null.
                                                                        stkData.setDescription(jo.isNull("ItemName") ? "" :jo.getString("ItemName"));
                                                                        stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode")); 
                                                                        list.add(stkData);
                                                                    }                                                                                                                                     
                                                                    // The new rows are written before the full reload
                                                                    // below, so the refreshed list already includes
                                                                    // them.
                                                                    StockItemList.insertYudalaProduct(list, da);                                                                                                                                                                                                      
                                                                    // True whenever this branch runs, since the array
                                                                    // had at least one entry and each entry adds one
                                                                    // item.
                                                                    if (list.size() > 0) {
                                                                        // Reads back every stored product, not only the ones
                                                                        // just inserted, and does so before the UI runnable
                                                                        // is posted.
                                                                        List<StockItemData> all = StockItemList.selectAllYuProducts(da);
                                                                        // The swap runs on the JavaFX application thread.
                                                                        // clear and addAll sit in one runnable, so no other
                                                                        // UI code on that thread sees the list half filled.
                                                                        Platform.runLater(() -> {
                                                                            app.Products.clear();
                                                                            app.Products.addAll(all);
                                                                        });
                                                                    }  
                                                                    // These values are written to the local file only by
                                                                    // saveLocalDb just below. A failure there reaches
                                                                    // the outer catch after the product table has
                                                                    // already been changed.
                                                                    objectDb.setLastUpdateYuProduct(new java.util.Date());
                                                                    // The same flag that Synchronize checks before
                                                                    // calling getBaseData, so a non-empty reply here
                                                                    // also stops base data from loading on later passes.
                                                                    objectDb.setOneTimeEndPointsLoaded(Boolean.TRUE);
                                                                    objectDb.saveLocalDb();
                                                                }
                                                        
 
            
                                                            }
        }}catch(Exception ex){System.err.println(ex.getMessage());}
    }


    /**
     * Downloads approval templates, with their stages and stage users, and saves them on the
     * JavaFX thread. Errors are not reported.
     */
    void  loadApprovaltemplate(SyncSetting syncSet){
        try {  
                                                                   // BEURL is joined to the path with no separator, as
                                                                   // in the other direct loaders.
                                                                   String url = syncSet.getBEURL()+"RApprovalTemplate/GetApprovalTemplates";
                                                                   HttpGet httpGet = new HttpGet(url);
                                                                   RequestConfig defaultRequestConfig = RequestConfig.custom()
                                                                           .setConnectTimeout(Santa.connectionTimeOut)
                                                                           .setSocketTimeout(Santa.socketTimeOut)
                                                                           .setConnectionRequestTimeout(Santa.socketTimeOut)
                                                                           .build();
                                                                   httpGet.setHeader("Content-type", "application/json");
                                                                   CloseableHttpClient httpClient = HttpClients.custom()
                                                                           .setDefaultRequestConfig(defaultRequestConfig)
                                                                           .build();
                                                                   // The client and the response close when this block
                                                                   // ends, on the error branch, the success branch and
                                                                   // any exception.
                                                                   try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                                                                   // Only 200 and 204 go on to parsing. Any other
                                                                   // status is drained to standard output, and no local
                                                                   // data changes.
                                                                   if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                                                                                                                                             
                                                                       BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                                                       String output;
                                                                       StringBuilder stringBuilder = new StringBuilder();
                                                                       while ((output = br.readLine()) != null) {
                                                                           System.out.println(output);
                                                                           stringBuilder.append(output + "\n");
                                                                       }
                                                                       br.close();
                                                                       String fullError = stringBuilder.toString();
                                                                        Platform.runLater(() -> {
                                                                         
                                                                            
                                                                        });                                                                    
                                                                   } else {
                                                                       // A reply without an entity is read as [], which
                                                                       // takes the empty-array branch below.
                                                                       BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                                                       String output;
                                                                       StringBuilder stringBuilder = new StringBuilder();
                                                                       System.out.println("Output from Server .... \n");
                                                                       while ((output = br.readLine()) != null) {
                                                                           System.out.println(output);
                                                                           stringBuilder.append(output + "\n");
                                                                       }
                                                                       br.close();
                                                                       httpClient.getConnectionManager().shutdown();
                                                                       String result = stringBuilder.toString();
                                                                       // The reply has to be a JSON array of approval
                                                                       // templates; anything else throws and ends in the
                                                                       // outer catch.
                                                                       JSONArray ra = new JSONArray(result);  
                                                                       if(ra.length()>0){
                                                                           // Filled on the current thread and saved later
                                                                           // inside the JavaFX runnable, so the parse finishes
                                                                           // before any database work starts.
                                                                           ApprovalDataList approvalList = new ApprovalDataList(da);
                                                                           for(int i=0;i<ra.length();i++){
                                                                               JSONObject jSONObject = ra.getJSONObject(i);
                                                                                // Approvals, stages and stage users all get da so
                                                                                // their lists can save them inside the runnable.
                                                                                Approval apppvApproval = new Approval(da);
                                                                                apppvApproval.setDescription(jSONObject.isNull("Description") ? "" : jSONObject.getString("Description"));
                                                                                // parse reads only as far as the pattern needs, so
                                                                                // fractional seconds or a zone suffix after the
                                                                                // seconds are ignored. A value without seconds
                                                                                // throws ParseException and fails the whole reply.
                                                                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                                                // DateCreated is read with getString, so it has to
                                                                                // be present and non-null; unlike the other fields,
                                                                                // it has no default.
                                                                                java.util.Date dt = df.parse(jSONObject.getString("DateCreated"));
                                                                                apppvApproval.setDateCreated(new java.sql.Date(dt.getTime()));
                                                                                // A missing IsDisable makes the approval, stage or
                                                                                // user disabled.
                                                                                apppvApproval.setIsDisable(jSONObject.isNull("IsDisable") ? true : jSONObject.getBoolean("IsDisable"));
                                                                                // Every downloaded approval is flagged as synced
                                                                                // before the save.
                                                                                apppvApproval.setSyncFlag(Boolean.TRUE);
                                                                                apppvApproval.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                                                                // Stages is a required array in each approval, and
                                                                                // StageUsers is likewise required in each stage
                                                                                // below; a missing one throws for the whole reply.
                                                                                JSONArray approvalStageArray = jSONObject.getJSONArray("Stages");
                                                                                
                                                                                for(int j=0;j<approvalStageArray.length();j++){
                                                                                    JSONObject stageJSONObject = approvalStageArray.getJSONObject(j);
                                                                                    ApprovalStage approvalStage = new ApprovalStage(da);
                                                                                    approvalStage.setApprovalDescription(stageJSONObject.isNull("ApprovalDescription") ? "" : stageJSONObject.getString("ApprovalDescription"));
                                                                                    approvalStage.setDescription(stageJSONObject.isNull("Description") ? "" : stageJSONObject.getString("Description"));

                                                                                    approvalStage.setCode(stageJSONObject.isNull("Code") ? "" : stageJSONObject.getString("Code"));
                                                                                    approvalStage.setIsDisable(stageJSONObject.isNull("IsDisable") ? true : stageJSONObject.getBoolean("IsDisable"));
                                                                                    // A missing CanEdit means the stage cannot be
                                                                                    // edited, while a missing IsDisable defaults to
                                                                                    // disabled.
                                                                                    approvalStage.setCanEdit(stageJSONObject.isNull("CanEdit") ? false: stageJSONObject.getBoolean("CanEdit"));
                                                                                    // A missing Order, MinimumApprove or MinimumReject
                                                                                    // defaults to 0.
                                                                                    approvalStage.setOrder(stageJSONObject.isNull("Order") ? 0  : stageJSONObject.getInt("Order"));
                                                                                    approvalStage.setName(stageJSONObject.isNull("Name") ? "" : stageJSONObject.getString("Name"));
                                                                                    approvalStage.setMinimumApprove(stageJSONObject.isNull("MinimumApprove") ? 0 : stageJSONObject.getInt("MinimumApprove"));
                                                                                    approvalStage.setMinimumReject(stageJSONObject.isNull("MinimumReject") ? 0  : stageJSONObject.getInt("MinimumReject"));
                                                                                    JSONArray stageuserArray = stageJSONObject.getJSONArray("StageUsers");
                 
                                                                                    for(int k=0;k<stageuserArray.length();k++){
                                                                                        JSONObject stageUserJSONObject = stageuserArray.getJSONObject(k);
                                                                                        StageUser stageUser = new StageUser(da);
                                                                                        stageUser.setApprovalDescription(stageUserJSONObject.isNull("ApprovalDescription") ? ""  : stageUserJSONObject.getString("ApprovalDescription"));
                                                                                        stageUser.setStageName(stageUserJSONObject.isNull("StageName") ? "" :stageUserJSONObject.getString("StageName"));
                                                                                        stageUser.setStageCode(stageUserJSONObject.isNull("StageCode") ? "" :stageUserJSONObject.getString("StageCode"));
                                                                                        stageUser.setEmail(stageUserJSONObject.isNull("Email") ? "" :stageUserJSONObject.getString("Email"));
                                                                                        stageUser.setName(stageUserJSONObject.isNull("Name") ? "" :stageUserJSONObject.getString("Name"));
                                                                                        stageUser.setIsDisable(stageUserJSONObject.isNull("IsDisable") ? true : stageUserJSONObject.getBoolean("IsDisable"));                                                                                      
                                                                                        // Users hang off their stage and stages off their
                                                                                        // approval, so the save step can walk the tree and
                                                                                        // decide each object's state.
                                                                                        approvalStage.getStageUsers().add(stageUser);
                                                                                    } 
                                                                                                                                                                                                                                                       
                                                                                    apppvApproval.getStages().add(approvalStage);
                                                                                    
                                                                                }
                                                                                
                                                                            // Every approval in the reply is queued for saving,
                                                                            // whether or not it already exists locally.
                                                                            approvalList.getOriginalList().add(apppvApproval);                
                                                                           }

                                                                           // All the lookups and saves run inside this
                                                                           // runnable, on the JavaFX application thread, after
                                                                           // parsing has finished.
                                                                           Platform.runLater(() -> {
                                                                                 try {
                                                                                    // These collectors gather child rows from every
                                                                                    // approval, so each level is saved in a single
                                                                                    // update.
                                                                                    ApprovalStageDataList approvalStageDataListSave = new  ApprovalStageDataList(da);
                                                                                    StageUserDataList stageUserDataListSave = new  StageUserDataList(da);
                                                                                    approvalList.getOriginalList().forEach(c->{
                                                                                        // A fresh list for each approval, used only to count
                                                                                        // how many local rows share its Description.
                                                                                        ApprovalDataList appList = new ApprovalDataList(da);
                                                                                        // An approval is matched by Description, a stage by
                                                                                        // Code, and a stage user by Email plus StageCode.
                                                                                        // Only exactly one local match marks the object
                                                                                        // Changed; zero or several matches leave it in its
                                                                                        // initial state.
                                                                                        appList.selectAll("Select * From Approval where Description=?",new ParameterValue[]{new ParameterValue("Description", JDBCType.VARCHAR, c.getDescription())});
                                                                                        if(appList.getOriginalList().size()==1){
                                                                                           c.setState(ObjectState.Changed); 
                                                                                                for(ApprovalStage stage:c.getStages()){
                                                                                                    ApprovalStageDataList approvalStageDataList = new  ApprovalStageDataList(da);
                                                                                                    // A stage is looked up by Code alone, across every
                                                                                                    // approval, not only the one being processed.
                                                                                                    approvalStageDataList.selectAll("Select * From ApprovalStage where Code=?",new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR ,stage.getCode())});
                                                                                                    if(approvalStageDataList.getOriginalList().size()==1){
                                                                                                        stage.setState(ObjectState.Changed);
                                                                                                        for(StageUser stageUser:stage.getStageUsers()){
                                                                                                            StageUserDataList stageUserDataList = new StageUserDataList(da);
                                                                                                            stageUserDataList.selectAll("Select * From StageUser where Email=? and StageCode=?",new ParameterValue[]{new ParameterValue("Email", JDBCType.VARCHAR, stageUser.getEmail()),new ParameterValue("StageCode", JDBCType.VARCHAR, stageUser.getStageCode())});
                                                                                                            if(stageUserDataList.getOriginalList().size()==1){
                                                                                                                stageUser.setState(ObjectState.Changed);
                                                                                                            }
                                                                                                        }
                                                                                                        
                                                                                                    }
                                                                                                    stageUserDataListSave.getOriginalList().addAll(stage.getStageUsers());
                                                                                                }
                                                                                    }
                                                                                    
                                                                                       // Every stage of this approval is queued, whether or
                                                                                       // not it matched; unmatched stages keep the state
                                                                                       // they were built with.
                                                                                       approvalStageDataListSave.getOriginalList().addAll(c.getStages());
                                                                              
                                                                                    });
                                                                                    // Parents are saved first: approvals, then stages,
                                                                                    // then stage users.
                                                                                    approvalList.update();
                                                                                    approvalStageDataListSave.update();
                                                                                    stageUserDataListSave.update();
                                                                                } catch (Exception e1) {
                                                                                    // An exception from any of the three updates is
                                                                                    // logged here, and the updates after it are skipped.
                                                                                    Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, e1);
                                                                                    
                                                                                }

                                    
                                                                        });
                                                                       
                                                
                                                                                                
                                                                       }else{
                                                                        Platform.runLater(() -> {
                                                                         

                                    
                                                                        });
                                                                       }
                                                                      
                                                                   }
                                                                   
                                                                   }
                                                               } catch (Exception e) {
                                                                   Platform.runLater(() -> {
                                                                  

                                                                    
                                                            });
                                                                   
                                                               }
        
                                                                       

    
    }
     /**
      * Replaces locally stored reference lists and the Store table from one payload. The lists are
      * suppliers, cost centres, tax codes, currencies, banks, payment terms, item groups and
      * manufacturers. Each list is replaced only when its array is non-empty; an empty array keeps
      * what is stored.
      */
     private void getBaseData(SyncSetting syncSet){
        // Gets a date, message and status only on an error status or an exception; a successful
        // load leaves it unset.
        Log lg=new Log(da);
                String url = syncSet.getBEURL();
                url += "RMIsc/GetBaseData";
                // Collects rows of every name-value type for the single insertBatch call at the
                // end.
                List<NameValueObject> baseDataList=new ArrayList<>();
                try {
                    HttpGet httpGet = new HttpGet(url);
                    RequestConfig defaultRequestConfig = RequestConfig.custom()
                            .setConnectTimeout(Santa.connectionTimeOut)
                            .setSocketTimeout(Santa.socketTimeOut)
                            .setConnectionRequestTimeout(Santa.socketTimeOut)
                            .build();
                    httpGet.setHeader("Content-type", "application/json");
                    CloseableHttpClient httpClient = HttpClients.custom()
                            .setDefaultRequestConfig(defaultRequestConfig)
                            .build();
                    try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    // Any status other than 200 or 204 marks the Log as Failure and touches no
                    // table, and the one-time flag stays unset.
                    if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                                                                                             
                       BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                        String output;
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((output = br.readLine()) != null) {
                            System.out.println(output);
                            stringBuilder.append(output + "\n");
                        }
                        br.close();
                        String fullError = stringBuilder.toString(); 
                        lg.setDateLog(new java.util.Date());
                        lg.setMsg(fullError + "\r\n" + fullError);
                        lg.setStatus("Failure");
                    } 
                    else {
                       BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                        String output;
                        StringBuilder stringBuilder = new StringBuilder();
                        System.out.println("Output from Server .... \n");
                        while ((output = br.readLine()) != null) {
                            System.out.println(output);
                            stringBuilder.append(output + "\n");
                        }
                        br.close();
                        httpClient.getConnectionManager().shutdown();
                        String result = stringBuilder.toString();
                        // The reply is a single JSON object holding one array for each kind of
                        // reference data.
                        JSONObject jar = new JSONObject(result);
                        if (jar != null){
                            // Every one of these keys must be present. A missing array throws
                            // before any delete or insert.
                            JSONArray suppliersArray = jar.getJSONArray("Suppliers");
                            JSONArray CostCentresArray = jar.getJSONArray("CostCentres");
                            JSONArray TaxCodesArray=jar.getJSONArray("TaxCodes");
                            JSONArray CurrenciesArray=jar.getJSONArray("Currencies");
                            JSONArray BanksArray=jar.getJSONArray("Banks");
                            JSONArray PaymentTermsArray=jar.getJSONArray("PaymentTerms");
                            JSONArray WarehousesArray=jar.getJSONArray("Warehouses");
                            JSONArray ItemGroupArray=jar.getJSONArray("ItemGroups");
                            JSONArray ManufacturersArray=jar.getJSONArray("Manufacturers");
                            // A type's old rows are deleted as soon as its array is seen, but new
                            // rows are inserted only at the end. An exception in between leaves
                            // that type without rows.
                            if(suppliersArray.length()>0){
                                // A fresh list for each type; its rows join baseDataList only
                                // after the whole array has been read.
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.Supplier.name())}, da);  
                                for (int i = 0; i < suppliersArray.length(); i++) {
                                JSONObject jo = suppliersArray.getJSONObject(i);
                                // Created for every entry, but added only when the entry passes
                                // the guard below.
                                NameValueObject obj = new NameValueObject(da);
                                // A supplier needs both an id and a non-empty name to be kept.
                                if (!jo.isNull("VendorId") && !jo.isNull("VendorName") && !jo.getString("VendorName").isEmpty()) {
                                    // Key holds the vendor id and Data the vendor name, both under
                                    // the Supplier type.
                                    obj.setKey(jo.isNull("VendorId") ? "" : jo.getString("VendorId"));
                                    obj.setData(jo.isNull("VendorName") ? "" : jo.getString("VendorName"));
                                    obj.setType(NameValueObjectType.Supplier.name());
                                    nameValueObjects.add(obj);   
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            if(CostCentresArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.CostCentre.name())}, da);  
                                for (int i = 0; i < CostCentresArray.length(); i++) {
                                JSONObject jo = CostCentresArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                // A cost centre needs only a Code; a null or absent Name is stored
                                // as empty.
                                if (!jo.isNull("Code")) {
                                    obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                    obj.setType(NameValueObjectType.CostCentre.name());
                                    nameValueObjects.add(obj); 
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            
                            if(TaxCodesArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.TaxCodes.name())}, da);  
                                for (int i = 0; i < TaxCodesArray.length(); i++) {
                                JSONObject jo = TaxCodesArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                // Tax codes use the same Code and Name mapping as cost centres,
                                // under the TaxCodes type.
                                if (!jo.isNull("Code")) {
                                    obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                    obj.setType(NameValueObjectType.TaxCodes.name());
                                    nameValueObjects.add(obj);  
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            if(CurrenciesArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.Currencies.name())}, da);  
                                for (int i = 0; i < CurrenciesArray.length(); i++) {
                                JSONObject jo = CurrenciesArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                // Currencies follow the same Code and Name mapping, under the
                                // Currencies type.
                                if (!jo.isNull("Code")) {
                                    obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                    obj.setType(NameValueObjectType.Currencies.name());
                                    nameValueObjects.add(obj); 
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            if(BanksArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.Banks.name())}, da);  
                                for (int i = 0; i < BanksArray.length(); i++) {
                                JSONObject jo = BanksArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                // Bank codes are trimmed. A code that repeats an earlier one,
                                // ignoring case, is skipped, so the first bank with a given code
                                // wins.
                                if (!jo.isNull("BankCode")) {
                                    obj.setKey(jo.isNull("BankCode") ? "" :jo.getString("BankCode").trim());
                                    obj.setData(jo.isNull("BankName") ? "" : jo.getString("BankName"));
                                    obj.setType(NameValueObjectType.Banks.name());
                                    if(obj.getKey().equals("CITI Bank")){System.out.println("ob");}
                                    // The duplicate check scans only banks already kept from this
                                    // reply. Stored banks were deleted above, so they do not
                                    // count.
                                    if(nameValueObjects.stream().filter(c->c.getKey().equalsIgnoreCase(obj.getKey())).findAny().orElse(null) == null){
                                        nameValueObjects.add(obj);
                                    }
                                     
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            if(PaymentTermsArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.PaymentTerm.name())}, da);  
                                for (int i = 0; i < PaymentTermsArray.length(); i++) {
                                JSONObject jo = PaymentTermsArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                // Payment terms take their Data from Description rather than Name.
                                if (!jo.isNull("Code")) {
                                    obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    obj.setData(jo.isNull("Description") ? "" : jo.getString("Description"));
                                    obj.setType(NameValueObjectType.PaymentTerm.name());
                                    nameValueObjects.add(obj);  
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            if(ItemGroupArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.ItemGroups.name())}, da);  
                                for (int i = 0; i < ItemGroupArray.length(); i++) {
                                JSONObject jo = ItemGroupArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                // Item groups also take their Data from Description.
                                if (!jo.isNull("Code")) {
                                    obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    obj.setData(jo.isNull("Description") ? "" : jo.getString("Description"));
                                    obj.setType(NameValueObjectType.ItemGroups.name());
                                    nameValueObjects.add(obj);
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                              
                            // Warehouses replace the whole Store table and are saved straight
                            // away, not through the batch insert.
                            if(WarehousesArray.length()>0){
                                StoreDataList storeDataList = new StoreDataList(da);
                                //delete existing
                                StockItemList.deleteAll("Store", da);
                                for (int i = 0; i < WarehousesArray.length(); i++) {
                                JSONObject jo = WarehousesArray.getJSONObject(i);
                                Store store=new Store(da);
                                // A warehouse without Code is skipped; a missing Name is stored as
                                // empty.
                                if (!jo.isNull("Code")) {
                                    store.setCode(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    store.setName(jo.isNull("Name") ? "" : jo.getString("Name"));
                                    storeDataList.getOriginalList().add(store);
                                } 
                               }
                                 // This save happens before the manufacturers are read and before
                                 // insertBatch, so a later failure still leaves the new stores in
                                 // place.
                                 storeDataList.update();
                            }
                            
                            
                            // Manufacturers use the Code and Name mapping again, under the
                            // Manufacturers type.
                            if(ManufacturersArray.length()>0){
                                List<NameValueObject> nameValueObjects = new ArrayList<>();
                                //delete existing
                                StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.Manufacturers.name())}, da);  
                                for (int i = 0; i < ManufacturersArray.length(); i++) {
                                JSONObject jo = ManufacturersArray.getJSONObject(i);
                                NameValueObject obj = new NameValueObject(da);
                                if (!jo.isNull("Code")) {
                                    obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                    obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                    obj.setType(NameValueObjectType.Manufacturers.name());
                                    nameValueObjects.add(obj);  
                                }
                                
                               }
                                baseDataList.addAll(nameValueObjects);
                            }
                            
                            // A single insert covers every type collected above.
                            NameValueObject.insertBatch(baseDataList,da);
                        
                            // Marked as loaded only after the insert succeeds.
                            objectDb.setOneTimeEndPointsLoaded(Boolean.TRUE);
                            // saveLocalDb writes the flag to the local file, so the flag survives
                            // a restart and Synchronize stops calling this method.
                            objectDb.saveLocalDb();
                        
                        }

                    }
                    
                    }
                } catch (Exception e) {
                    // On any exception the Log records the failure and the one-time flag stays
                    // unset, so the next Synchronize pass tries the whole load again.
                    lg.setDateLog(new java.util.Date());
                    lg.setStatus("Failure");
                    lg.setMsg(e.getMessage());
                    Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, e);
                }
    }
    
    
    /**
     * Sends customers changed since CustDateLastSync to the server and writes the returned codes
     * back to them.
     */
    private Log pushCustomers(SyncSetting syncSet){
        Log lg=new Log(da);
        CustomerDataList cdl=new CustomerDataList(da);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The comparison is strictly greater than CustDateLastSync, so a customer stamped at
        // exactly the mark is not sent again.
        cdl.selectAll("select * from Customer where lastSyncDate > ?", new ParameterValue[]{new ParameterValue("lastSyncDate", JDBCType.TIMESTAMP,new Timestamp(syncSet.getCustDateLastSync().getTime()))});
        // Used only in the success callback, to save the advanced customer mark.
        SyncSettingDataList sdl= new SyncSettingDataList(da);
        try{
         
            // With no changed customers, no request is made and the Log comes back with nothing
            // set.
            if (cdl.getOriginalList().size() > 0) {
                
               String url = syncSet.getBEURL();
                url += "customer/createCustomer";

                JSONArray jSONArray = new JSONArray();
                for (Customer cs : cdl.getOriginalList()) {     
                        JSONObject job = new JSONObject();
                        // The name is split on single spaces. "A B C" sends first "A" and last
                        // "B", and the third part is dropped. A one-word name sends an empty last
                        // name.
                        job.put("firstName", cs.getName().split(" ")[0]);
                        job.put("lastName", cs.getName().split(" ").length > 1 ? cs.getName().split(" ")[1] : "");
                        job.put("email", cs.getEmail());
                        job.put("phoneNumber", cs.getPhoneNumber());
                        // Every customer is sent with the company's store code, whatever store the
                        // customer record holds.
                        job.put("storeCode", companyName.getStoreCode());
                        jSONArray.put(job);
                    
                    }
                // The POST body is a JSON array with one object for each selected customer, in the
                // order they were selected.
                new WebRequest(url, RequestTypeEnum.POST,jSONArray.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {                          
                        try{                         
                            // The reply has to be a JSON array of customer objects; anything else
                            // fails the whole reply.
                            JSONArray customerJSONArray=new JSONArray(data);
                            for(int i=0;i<customerJSONArray.length();i++){
                                JSONObject custJSONObject=customerJSONArray.getJSONObject(i);                                
                                // phoneNumber and email are required in each returned customer; a
                                // missing one throws, and nothing from this reply is saved.
                                String pnum = custJSONObject.getString("phoneNumber");  
                                String email = custJSONObject.getString("email");
                                // Matches on phone number or email, and only the first match is
                                // updated.
                                List<Customer> custs= cdl.getOriginalList().stream().filter(p -> p.getPhoneNumber().equals(pnum) || p.getEmail().equals(email)).collect(Collectors.toList());
                                if(custs.size()>0){
                                    Customer cus=custs.get(0);
                                    cus.setPhoneNumber(custJSONObject.getString("phoneNumber"));
                                    cus.setEmail(custJSONObject.getString("email"));
                                    // The stored name becomes firstName and lastName joined by a
                                    // single space, exactly as the server returns them.
                                    cus.setName(custJSONObject.getString("firstName")+" "+custJSONObject.getString("lastName"));                             
                                    // customerAccount and _id become the customer's account code
                                    // and Code, and storeCode replaces the stored store code.
                                    cus.setD365Code(custJSONObject.getString("customerAccount"));
                                    cus.setCode(custJSONObject.getString("_id"));
                                    cus.setStoreCode(custJSONObject.getString("storeCode"));
                                }
                               
                            }
                             // Saves every selected customer, whether or not the reply matched it.
                             cdl.update();
                             // CustDateLastSync advances only after the updates save.
                             syncSet.setCustDateLastSync(new Timestamp(new java.util.Date().getTime())); 
                             sdl.getOriginalList().add(syncSet);
                             sdl.update(); 
                                lg.setDateLog(new java.util.Date());
                                // The count is of customers selected for sending, not of those
                                // matched in the reply.
                                lg.setMsg(Integer.toString(cdl.getOriginalList().size()) + " Customers(s) Synchronized with D365");
                                lg.setStatus("Success");
                            
                        }catch(Exception ex){
                          lg.setDateLog(new java.util.Date());
                            lg.setStatus("Failure");
                            lg.setMsg(ex.getMessage());
                        } 
                        
                    }
                    @Override
                    public void onError(String data) {
                        // An error reply leaves CustDateLastSync where it was, so the same
                        // customers are selected again next time.
                        lg.setDateLog(new java.util.Date());
                        lg.setStatus("Failure");
                        lg.setMsg(data);
                    }
                    @Override
                    public void onTimeOut(String data){
                        lg.setDateLog(new java.util.Date());
                        lg.setStatus("Failure");
                        lg.setMsg("Timeout");
                    }  
                    
            }).execute(false);
            
            
            
            }
        }catch(Exception ex){
            // Exceptions while building the body are only printed, and the Log is returned with
            // nothing set.
            ex.printStackTrace();
        }
        // The same Log object is filled by whichever request callback runs.
        return lg;
    }
    
    /**
     * Pulls stock for the company's store. With a callback this is a full reload: all local stock
     * items are deleted, nothing is saved here, and the parsed list goes to the callback. Without
     * a callback it is the timed background sync, which saves changes and advances
     * ProdDateLastRead.
     */
    public Log getProducts(SyncSetting syncSet,IDBEntity<StockItem> callback){
          Log lg=new Log(da);
        try {
            // The background fromDateTime uses this day-first format, which differs from the
            // ISO-style date used in the transfer URLs.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // A callback request asks for everything from a fixed early date. The background sync
            // asks only for changes since the last read, formatted as dd/MM/yyyy HH:mm:ss.
            // isRetailLocation is true unless the company is the main hub.
            JSONObject param = new JSONObject()
                    .put("locationId", companyName.getStoreCode())
                    .put("fromDateTime", callback!=null?"01/01/2015 00:00:00" : sdf.format(syncSet.getProdDateLastRead()))
                    .put("isRetailLocation", !companyName.getIsMainHub());
            // The background sync runs only once ProdDateLastRead plus SyncInterval minutes has
            // passed. For example, with a read at 10:00 and a 15-minute interval, calls before
            // 10:15 return the Log untouched. A callback bypasses this gate.
            if ((callback!=null||((syncSet.getProdDateLastRead().toInstant().plus(syncSet.getSyncInterval(), ChronoUnit.MINUTES)).compareTo(new Timestamp(new java.util.Date().getTime()).toInstant()) < 0))) {
                // PRODUCTS is posted with the JSON body built above; the reply is handled by the
                // callbacks below.
                new WebRequest(WebRequest.PRODUCTS, RequestTypeEnum.POST, param.toString(),null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                                try {
                                    // Collects the parsed items; they are saved only in background
                                    // mode and otherwise go to the callback.
                                    StockItemList list = new StockItemList(da);
                                    JSONObject res = new JSONObject(data);
                                    // inventoryResults has to be an array in the reply object;
                                    // without it the whole reply fails.
                                    JSONArray arr = res.getJSONArray("inventoryResults");
                                    if(callback!=null){
                                       // The delete runs before the loop, so a parse failure below
                                       // leaves the local stock table empty.
                                       StockItemList.deleteAll(da);
                                    }
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject locJSONObject = arr.getJSONObject(i);
                                        StockItem obj = new StockItem(da);
                                        // itemId, itemName, locationName, itemGroupId and quantity
                                        // are all required, so a missing one fails the whole
                                        // reply.
                                        obj.setItemCode(locJSONObject.getString("itemId"));
                                        obj.setName(locJSONObject.getString("itemName"));
                                        obj.setStoreName(locJSONObject.getString("locationName"));
                                        obj.setGroups(locJSONObject.getString("itemGroupId"));
                                        // quantity is read as a double and narrowed to float, so
                                        // 2.5 stays 2.5 while very large values lose precision.
                                        obj.setQuantity((float) locJSONObject.getDouble("quantity"));
                                        // A null or absent netWeight becomes 0.
                                        obj.setNetWeight(locJSONObject.isNull("netWeight") ? 0f : (float) locJSONObject.getDouble("netWeight"));
                                        // itemPrices is required here, unlike in getInventory,
                                        // which falls back to the top-level price field.
                                        JSONArray priceArray = locJSONObject.getJSONArray("itemPrices");
                                        for (int j = 0; j < priceArray.length(); j++) {
                                            JSONObject js = priceArray.getJSONObject(j);
                                            // Only a BasePrice entry sets the selling price. If
                                            // several are present the last one wins; with none,
                                            // the price keeps its default.
                                            if (js.getString("priceGroup").equals("BasePrice")) {
                                                obj.setSellingPrice(js.getDouble("amount"));
                                            }
                                        }
                                        // Each item holds a reference to the company object.
                                        obj.setParentCompany(companyName);
                                        // Every item is stored with the unit Pieces.
                                        obj.setItemUnit("Pieces");
                                         // Existing rows are detected by item code. A hit marks
                                         // the item Changed and keeps a snapshot in vclone; new
                                         // codes keep their initial state.
                                         if (callback == null) {
                                                        // One query runs for each item in the reply, using a
                                                        // fresh list each time.
                                                        StockItemList getProductLocal = new StockItemList(da);
                                                        getProductLocal.selectAll("Select * from stockitem where itemCode=?", new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, obj.getItemCode())});
                                                        if (!getProductLocal.getOriginalList().isEmpty()) {
                                                            obj.setState(ObjectState.Changed);
                                                            // The clone is taken after the state is set to
                                                            // Changed but before the B2B price clamp and sn
                                                            // below, so the snapshot has neither.
                                                            obj.vclone = obj.clone();
                                                        }
                                         }
                                         
                                        // Clamps the B2B price at zero, so a negative value
                                        // becomes 0.
                                        obj.setPriceB2B(obj.getPriceB2B()>0?obj.getPriceB2B():0);                                                                           
                                        // sn is the item's 1-based position in the response.
                                        obj.setSn(i + 1);
                                        list.getOriginalList().add(obj);
                                    }
                                    // In callback mode nothing is saved here, although the table
                                    // was emptied before the loop.
                                    if (callback != null) {
                                        // The callback runs on the JavaFX application thread,
                                        // after all parsing and database work is done.
                                        Platform.runLater(() -> callback.onSuccess(list.getOriginalList()));
                                    } else {
                                        // New and changed items are saved together in one update;
                                        // in this mode nothing is deleted.
                                        list.update();
                                        lg.setDateLog(new java.util.Date());
                                        // The count covers new and changed items alike.
                                        lg.setMsg(Integer.toString(list.getOriginalList().size()) + " Product(s) Synchronized with D365");
                                        lg.setStatus("Success");
                                        // The read mark moves only after a successful save, so a
                                        // failed sync retries the same window next time.
                                        syncSet.setProdDateLastRead(new Timestamp(new java.util.Date().getTime()));
                                        // getB2BProducts gates on, and advances, this same
                                        // ProdDateLastRead.
                                        SyncSettingDataList sdl = new SyncSettingDataList(da);
                                        sdl.getOriginalList().add(syncSet);
                                        try {
                                            sdl.update();

                                        } catch (Exception ex) {
                                            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }

                                } catch (Exception ex) {
                                    // In background mode a failure is recorded on the Log, and
                                    // ProdDateLastRead stays put so the next pass asks for the
                                    // same window.
                                    if (callback != null) {
                                        Platform.runLater(() -> callback.onError(ex.getMessage()));
                                    } else {
                                        lg.setDateLog(new java.util.Date());
                                        lg.setStatus("Failure");
                                        lg.setMsg(ex.getMessage());
                                    }
                                }
                            }

                    @Override
                    public void onError(String data) {
                                    if (callback != null) {
                                        // Only the exact message Read timed out is replaced with
                                        // READTIMEOUT_ERROR. Other error texts are passed through
                                        // as given.
                                        Platform.runLater(() -> callback.onError(data.equals("Read timed out") ? READTIMEOUT_ERROR : data));
                                    } else {
                                        // The error text is stored as given, without the timeout
                                        // substitution used in callback mode.
                                        lg.setDateLog(new java.util.Date());
                                        lg.setStatus("Failure");
                                        lg.setMsg(data);
                                    }
                                }

                    @Override
                    public void onTimeOut(String data) {
                                if (callback != null) {
                                    Platform.runLater(() -> callback.onError(READTIMEOUT_ERROR));
                                } else {
                                    lg.setDateLog(new java.util.Date());
                                    lg.setStatus("Failure");
                                    lg.setMsg("Timeout");
                                }
                            }
                            
                        }).execute(true);                                      
            }     
        } catch (JSONException ex) {
            // Only a JSONException thrown while building the body is caught here; other exceptions
            // pass to the caller.
            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
            lg.setDateLog(new java.util.Date());
            lg.setStatus("Failure");
            lg.setMsg(ex.getMessage());
                 
        }
         
        
         // The request callbacks fill this same Log object. When the interval gate skips the
         // request, it is returned with nothing set.
         return lg;
    }
    
    /**
     * The message callers receive in place of a raw read timeout or a timeout event.
     */
    public static final String READTIMEOUT_ERROR = "Unable to fulfil your request at the moment , Please try again";
    
    /**
     * B2B counterpart of getProducts. It is keyed on the company's B2B location code and produces
     * StockItemB2B rows, with the group id in Make and the base price in Price.
     */
    public Log getB2BProducts(SyncSetting syncSet,IDBEntity<StockItemB2B> callback){
          Log lg=new Log(da);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // locationId is the B2B location code; fromDateTime and isRetailLocation are built the
            // same way as in getProducts.
            JSONObject param = new JSONObject()
                    .put("locationId", companyName.getB2bLocationCode())
                    .put("fromDateTime", callback!=null?"01/01/2015 00:00:00":sdf.format(syncSet.getProdDateLastRead()))
                    .put("isRetailLocation", !companyName.getIsMainHub());
            // Same interval gate as getProducts, on the shared ProdDateLastRead.
            if ((callback!=null||((syncSet.getProdDateLastRead().toInstant().plus(syncSet.getSyncInterval(), ChronoUnit.MINUTES)).compareTo(new Timestamp(new java.util.Date().getTime()).toInstant()) < 0))) {
                new WebRequest(WebRequest.PRODUCTS, RequestTypeEnum.POST, param.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                                try {
                                    StockItemB2BList list = new  StockItemB2BList(da);
                                    JSONObject res = new JSONObject(data);
                                    JSONArray arr = res.getJSONArray("inventoryResults");
                                    if(callback!=null){
                                       // A callback request empties the StockItemB2B table before
                                       // parsing, the same order getProducts follows for stock
                                       // items.
                                       StockItemList.deleteAll("StockItemB2B", da);
                                    }
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject locJSONObject = arr.getJSONObject(i);
                                        StockItemB2B obj = new StockItemB2B(da);
                                        obj.setItemCode(locJSONObject.getString("itemId"));
                                        obj.setName(locJSONObject.getString("itemName"));
                                        obj.setStoreName(locJSONObject.getString("locationName"));
                                        obj.setMake(locJSONObject.getString("itemGroupId"));
                                        obj.setQuantity((float) locJSONObject.getDouble("quantity"));
                                        obj.setNetWeight(locJSONObject.isNull("netWeight") ? 0f : (float) locJSONObject.getDouble("netWeight"));
                                        JSONArray priceArray = locJSONObject.getJSONArray("itemPrices");
                                        for (int j = 0; j < priceArray.length(); j++) {
                                            JSONObject js = priceArray.getJSONObject(j);
                                            // As in getProducts, only BasePrice entries set the
                                            // price, and the last one in the array wins.
                                            if (js.getString("priceGroup").equals("BasePrice")) {
                                                obj.setPrice(js.getDouble("amount"));
                                            }
                                        }
                                        obj.setParentCompany(companyName);
                                        // In background mode, rows whose item code already exists
                                        // in stockitemB2B are marked Changed and cloned; new codes
                                        // keep their initial state.
                                        if(callback==null){
                                            StockItemB2BList getProductLocal=new StockItemB2BList(da);
                                            getProductLocal.selectAll("Select * from stockitemB2B where itemCode=?",new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, obj.getItemCode())});
                                            if(!getProductLocal.getOriginalList().isEmpty()){
                                                obj.setState(ObjectState.Changed);
                                                obj.vclone=obj.clone();
                                            }                                                               
                                        }
                                         // No B2B price clamp is applied here; sn is still the
                                         // item's 1-based position in the reply.
                                         obj.setSn(i + 1);
                                          list.getOriginalList().add(obj);
                                    }
                                    if(callback!=null){               
                                       Platform.runLater(()-> callback.onSuccess(list.getOriginalList()));                                
                                    }else{
                                    // Saves new and changed B2B rows together.
                                    list.update();
                                     lg.setDateLog(new java.util.Date());
                                     lg.setMsg(Integer.toString(list.getOriginalList().size())+" B2B Product(s) Synchronized with D365");
                                     lg.setStatus("Success");
                                      // Moves the shared product mark to this step's save time.
                                      // Synchronize restores the earlier mark before calling this
                                      // method, so both steps read the same window.
                                      syncSet.setProdDateLastRead(new Timestamp(new java.util.Date().getTime()));
                                    SyncSettingDataList sdl= new SyncSettingDataList(da);
                                    sdl.getOriginalList().add(syncSet);
                                    try {
                                        sdl.update();
                           
                                    } catch (Exception ex) {
                                        Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                   }
                                   
                                }catch(Exception ex){
                                     // In background mode a failure leaves ProdDateLastRead where
                                     // it was.
                                     if(callback!=null){               
                                   Platform.runLater(()-> callback.onError(ex.getMessage()));
                                    }else{
                                  lg.setDateLog(new java.util.Date());
                                    lg.setStatus("Failure");
                                    lg.setMsg(ex.getMessage());
                                        }
                                   } 
                        }

                    @Override
                    public void onError(String data) {
                             if(callback!=null){               
                                   Platform.runLater(()-> callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                            }else{
                             lg.setDateLog(new java.util.Date());
                             lg.setStatus("Failure");
                             lg.setMsg(data);
                              }
                     }

                    @Override
                    public void onTimeOut(String data) {
                             if(callback!=null){               
                             Platform.runLater(()-> callback.onError(READTIMEOUT_ERROR));
                            }else{
                           lg.setDateLog(new java.util.Date());
                            lg.setStatus("Failure");
                            lg.setMsg("Timeout");
                            }
                        } 
                     }).execute(true);
                }
        
     
        } catch (JSONException ex) {
            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                lg.setDateLog(new java.util.Date());
                 lg.setStatus("Failure");
                 lg.setMsg(ex.getMessage());
                 
        }
         
        
         return lg;
    }
    
 
    /**
     * On-demand stock lookup with a body built by the caller. Nothing is saved; the items go
     * straight to the callback.
     */
    public void getInventory(JSONObject param,IDBEntity<StockItem> callback) throws JSONException{    
        // Runs on demand with a body built by the caller: there is no interval gate and no table
        // delete.
        new WebRequest(WebRequest.PRODUCTS_LOOKUP, RequestTypeEnum.POST, param.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                // The list only gives each item a DataAccess; it is never saved
                                // here.
                                StockItemList list = new  StockItemList(da);
                                JSONObject res = new JSONObject(data);
                                JSONArray arr = res.getJSONArray("inventoryResults");
                                
                               
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject locJSONObject = arr.getJSONObject(i);
                                    StockItem obj = new StockItem(da);
                                    obj.setItemCode(locJSONObject.getString("itemId"));
                                    obj.setName(locJSONObject.getString("itemName"));
                                    obj.setStoreName(locJSONObject.getString("locationName"));
                                    obj.setGroups(locJSONObject.getString("itemGroupId"));
                                    obj.setQuantity((float) locJSONObject.getDouble("quantity"));
                                    obj.setNetWeight(locJSONObject.isNull("netWeight") ? 0f : (float) locJSONObject.getDouble("netWeight"));
                                                                                                                         
                                    if (obj.getItemCode().equals("4554342")) {
                                        System.err.println("heyyyy");
                                    }
                                    // When itemPrices has entries, the newest dated price wins.
                                    // With no itemPrices, or an empty array, the top-level price
                                    // field is used, and that field must then be present.
                                    if (!locJSONObject.isNull("itemPrices")) {
                                        JSONArray priceArray = locJSONObject.getJSONArray("itemPrices");
                                       if (priceArray.length() > 0) {
                                            // sortedPrice puts the newest fromDate first. For
                                            // example, with two entries dated a month apart, index
                                            // 0 holds the later one and its amount becomes the
                                            // selling price.
                                            JSONArray finalPriceArray = sortedPrice(priceArray);
                                            obj.setSellingPrice(finalPriceArray.getJSONObject(0).getDouble("amount"));
                                       } else {
                                           // An empty itemPrices array falls back to the top-level
                                           // price, which then has to be present.
                                           obj.setSellingPrice(locJSONObject.getDouble("price"));
                                           
                                       } 
                                    } else {
                                        obj.setSellingPrice(locJSONObject.getDouble("price"));
                                    }
                                    obj.setPriceB2B(obj.getPriceB2B() > 0 ? obj.getPriceB2B() : 0);                                    
                                   obj.setParentCompany(companyName);
                                   obj.setSn(i+1);
                                   list.getOriginalList().add(obj);
                                } 
                                
                                 
                                // The callback receives the list even when it is empty.
                                Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                               
                            }catch(Exception ex){
                                Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                            Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                        }  
            }).execute(true);
    }
    
     /**
      * Same lookup as getInventory, building StockItemB2B objects with the chosen price in Price.
      */
     public void getInventoryB2B(JSONObject param,IDBEntity<StockItemB2B> callback) throws JSONException{    
        // Same endpoint and body handling as getInventory; the items are built as StockItemB2B.
        new WebRequest(WebRequest.PRODUCTS_LOOKUP, RequestTypeEnum.POST, param.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                StockItemB2BList list = new  StockItemB2BList(da);
                                JSONObject res = new JSONObject(data);
                                JSONArray arr = res.getJSONArray("inventoryResults");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject locJSONObject = arr.getJSONObject(i);
                                    StockItemB2B obj = new StockItemB2B(da);
                                    obj.setItemCode(locJSONObject.getString("itemId"));
                                    obj.setName(locJSONObject.getString("itemName"));
                                    obj.setStoreName(locJSONObject.getString("locationName"));
                                    // itemGroupId goes into Make, as in getB2BProducts.
                                    obj.setMake(locJSONObject.getString("itemGroupId"));
                                    obj.setQuantity((float) locJSONObject.getDouble("quantity"));
                                    obj.setNetWeight(locJSONObject.isNull("netWeight") ? 0f : (float) locJSONObject.getDouble("netWeight"));
                                   if (!locJSONObject.isNull("itemPrices")) {
                                       JSONArray priceArray = locJSONObject.getJSONArray("itemPrices");
                                       if (priceArray.length() > 0) {
                                           // The newest-first order puts the current price at
                                           // index 0, as in getInventory.
                                           JSONArray finalPriceArray = sortedPrice(priceArray);
                                           obj.setPrice(finalPriceArray.getJSONObject(0).getDouble("amount"));
                                       } else {
                                           // An empty itemPrices array falls back to the top-level
                                           // price field.
                                           obj.setPrice(locJSONObject.getDouble("price"));

                                       }
                                   }else{
                                        obj.setPrice(locJSONObject.getDouble("price"));
                                    }                                    
                                   obj.setParentCompany(companyName);
                                   obj.setSn(i+1);
                                   list.getOriginalList().add(obj);
                                } 
                                
                                 
                                // Nothing is saved; the items go only to the callback.
                                Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                               
                            }catch(Exception ex){
                                Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                            Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                        }  
            }).execute(true);
    }
     
      /**
       * Single-item lookup. Prices in the response are not read, so the selling price keeps its
       * default.
       */
      public void getITem(JSONObject param,IDBEntity<StockItem> callback) throws JSONException{    
        // Posts the caller's body to the single-item endpoint and builds StockItem objects from
        // inventoryResults.
        new WebRequest(WebRequest.PRODUCTS_ITEM, RequestTypeEnum.POST, param.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                StockItemList list = new  StockItemList(da);
                                JSONObject res = new JSONObject(data);
                                JSONArray arr = res.getJSONArray("inventoryResults");

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject locJSONObject = arr.getJSONObject(i);
                                    StockItem obj = new StockItem(da);
                                    // itemId, itemName, locationName, itemGroupId and quantity are
                                    // required, as in the other stock parsers.
                                    obj.setItemCode(locJSONObject.getString("itemId"));
                                    obj.setName(locJSONObject.getString("itemName"));
                                    obj.setStoreName(locJSONObject.getString("locationName"));
                                    obj.setGroups(locJSONObject.getString("itemGroupId"));
                                    obj.setQuantity((float) locJSONObject.getDouble("quantity"));
                                    obj.setNetWeight(locJSONObject.isNull("netWeight") ? 0f : (float) locJSONObject.getDouble("netWeight"));
                                    obj.setParentCompany(companyName);
                                    obj.setSn(i + 1);
                                      if (!locJSONObject.isNull("itemPrices")) {
                                        System.err.println("crap");
                                    }
                                   
                                list.getOriginalList().add(obj);
                                } 
                                
                                 
                                // The list reaches the callback unsaved, even when it is empty.
                                Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                               
                            }catch(Exception ex){
                                Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                            Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                        }  
            }).execute(true);
    }
      
      /**
       * B2B form of getITem. Prices are likewise not read.
       */
      public void getITemB2B(JSONObject param,IDBEntity<StockItemB2B> callback) throws JSONException{    
        // Same endpoint and parsing as getITem, building StockItemB2B rows with the group id in
        // Make.
        new WebRequest(WebRequest.PRODUCTS_ITEM, RequestTypeEnum.POST, param.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                StockItemB2BList list = new  StockItemB2BList(da);
                                JSONObject res = new JSONObject(data);
                                JSONArray arr = res.getJSONArray("inventoryResults");

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject locJSONObject = arr.getJSONObject(i);
                                    StockItemB2B obj = new StockItemB2B(da);
                                    obj.setItemCode(locJSONObject.getString("itemId"));
                                    obj.setName(locJSONObject.getString("itemName"));
                                    obj.setStoreName(locJSONObject.getString("locationName"));
                                    obj.setMake(locJSONObject.getString("itemGroupId"));
                                    obj.setQuantity((float) locJSONObject.getDouble("quantity"));
                                    obj.setNetWeight(locJSONObject.isNull("netWeight") ? 0f : (float) locJSONObject.getDouble("netWeight"));
                                    obj.setParentCompany(companyName);
                                    obj.setSn(i + 1);
                                      if (!locJSONObject.isNull("itemPrices")) {
                                        System.err.println("crap");
                                    }
                                   
                                list.getOriginalList().add(obj);
                                } 
                                
                                 
                                // The list reaches the callback unsaved.
                                Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                               
                            }catch(Exception ex){
                                Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                            Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                        }  
            }).execute(true);
    }
     
     /**
      * Replaces the whole local Store table with the retail locations returned plus three fixed
      * stores, then passes the saved list to the callback.
      */
     public void getLocations(DataAccess d,IDBEntity<Store> callback) throws JSONException{  
          // Only retail locations are requested; the fixed stores below are added whatever the
          // reply holds.
          JSONObject param = new JSONObject().put("isRetailLocation", true);
        new WebRequest(WebRequest.LOCATIONS, RequestTypeEnum.POST, param.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                // The stores take the DataAccess passed in rather than the shared
                                // one.
                                StoreDataList storeDataList = new StoreDataList(d);
                                JSONObject res = new JSONObject(data);
                                JSONArray locations = res.getJSONArray("locationResults");
                                for (int i = 0; i < locations.length(); i++) {
                                    JSONObject locJSONObject = locations.getJSONObject(i);
                                    Store store = new Store(d);
                                    // locationId, locationName and locationAddress are all
                                    // required; a missing one fails the reply before the delete
                                    // below runs.
                                    store.setCode(locJSONObject.getString("locationId"));
                                    store.setName(locJSONObject.getString("locationName"));
                                    store.setAddress(locJSONObject.getString("locationAddress"));
                                    // Fetched stores are numbered from 1 in reply order.
                                    store.setSn(i+1);
                                    storeDataList.getOriginalList().add(store);
                                } 
                                // The fixed stores are numbered after the fetched ones. For
                                // example, 5 fetched locations give them sn 6, 7 and 8.
                                Store store = new Store(d);
                                // The first of three fixed stores appended after the fetched ones;
                                // an empty reply gives just these three, numbered 1 to 3.
                                store.setCode("LAGM001");
                                store.setName("Lagos MWH50");
                                store.setAddress("Ogba Lagos ");
                                store.setSn(storeDataList.getOriginalList().size() + 1);
                                storeDataList.getOriginalList().add(store);
                                
                                store = new Store(d);
                                store.setCode("ABJM002");
                                store.setName("Abuja MWH");
                                store.setAddress("Abuja");
                                store.setSn(storeDataList.getOriginalList().size() + 1);
                                storeDataList.getOriginalList().add(store);
                                
                                store = new Store(d);
                                store.setCode("PHCM003");
                                store.setName("Port-Harcourt MWH");
                                store.setAddress("Port-Harcourt");
                                store.setSn(storeDataList.getOriginalList().size() + 1);
                                storeDataList.getOriginalList().add(store);
                               
                                // The delete runs only after the whole response has parsed, so a
                                // parse failure leaves the existing stores in place.
                                StoreDataList.deleteAll(d);
                                // The new list is written into the emptied table.
                                storeDataList.update();
                                System.out.println(data);
                                
                               // The callback receives the saved list, fetched and fixed stores
                               // together.
                               Platform.runLater(()->callback.onSuccess(storeDataList.getOriginalList())); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
     }
     
      /**
       * Replaces all local employees with the workers returned. The request carries no body.
       */
      public void getEmployee(DataAccess d,IDBEntity<Employee> callback) throws JSONException{  
        // This POST carries no body and no file parts.
        new WebRequest(WebRequest.EMPLOYEE, RequestTypeEnum.POST, null, null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                EmployeeDataList list = new EmployeeDataList(d);
                                JSONObject res = new JSONObject(data);
                                JSONArray workers = res.getJSONArray("workerResults");
                                for (int i = 0; i < workers.length(); i++) {
                                    JSONObject workerJSONObject = workers.getJSONObject(i);
                                    Employee employee = new Employee(d);
                                    // staffCode becomes EmpId and staffName becomes EmpName; both
                                    // are required.
                                    employee.setEmpId(workerJSONObject.getString("staffCode"));
                                    employee.setEmpName(workerJSONObject.getString("staffName"));
                                    list.getOriginalList().add(employee);
                                } 
                                // As with stores, the old rows are removed only after the response
                                // has parsed.
                                EmployeeDataList.deleteAll(d);
                                // Writes the new employees after the table has been emptied.
                                list.update();
                                System.out.println(data);
                                
                               Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
     }
     
     /**
      * data is sent as the request body unchanged. The movements are not saved and reach the
      * callback as an observable list.
      */
     public void getInventoryMovement(String data,IDBEntity<InventoryMovement> callback) throws JSONException{  
          
        // The caller's string goes out as the body unchanged. Inside onSuccess the parameter named
        // data is the reply, which shadows the argument.
        new WebRequest(WebRequest.INVENTORYMOVEMENT, RequestTypeEnum.POST, data, null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                               List<InventoryMovement> list = new ArrayList<>();
                                JSONObject res = new JSONObject(data);
                                JSONArray arr = res.getJSONArray("inventoryResults");
                                // parse reads only as far as the pattern needs, so fractional
                                // seconds or a zone suffix after transDate's seconds are ignored.
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    InventoryMovement inventoryMovement = new InventoryMovement();
                                    inventoryMovement.setItemId(obj.getString("itemId"));
                                    inventoryMovement.setItemName(obj.getString("itemName"));
                                    inventoryMovement.setTransType(obj.getString("transType"));
                                    inventoryMovement.setTransNo(obj.getString("transNo"));
                                    inventoryMovement.setLocation(obj.getString("location"));
                                    inventoryMovement.setStatusIssue(obj.getString("statusIssue"));
                                    inventoryMovement.setStatusReceipt(obj.getString("statusReceipt"));
                                    // Quantity is kept as the text of a double. For example, 3
                                    // becomes "3.0".
                                    inventoryMovement.setQuantity(String.valueOf(obj.getDouble("quantity")));
                                    // A missing or malformed transDate fails the whole reply, and
                                    // the callback gets the error.
                                    java.util.Date dt = df.parse(obj.getString("transDate"));
                                    inventoryMovement.setTransDate(new Timestamp(dt.getTime()));
                                     
                                    list.add(inventoryMovement);
                                } 
                                System.out.println(data);
                                
                               // Wrapped in an ObservableList before it reaches the callback.
                               Platform.runLater(()->callback.onSuccess(FXCollections.observableArrayList(list))); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
     }
     
       /**
        * Replaces all local account details with the banks returned for storeId.
        */
       public void getBank(DataAccess d,String storeId,IDBEntity<AccountDetail> callback) throws JSONException{  
        // The body carries only storeId.
        JSONObject data = new JSONObject().put("storeId", storeId);
        new WebRequest(WebRequest.BANKS, RequestTypeEnum.POST, data.toString(), null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                               AccountDetailDataList list = new AccountDetailDataList(d);
                                JSONObject js = new JSONObject(data);
                                // bankResults has to be an array in the reply object.
                                JSONArray res = js.getJSONArray("bankResults");
                                for (int i = 0; i < res.length(); i++) {
                                    JSONObject bankJSONObject = res.getJSONObject(i);
                                    // Each bank is stored once per AccountPaymentType value, so B
                                    // banks and N payment types give B×N rows.
                                    for(int j=0;j<AccountPaymentType.values().length;j++){
                                      AccountDetail  obj = new AccountDetail(d);
                                      obj.setAccName(bankJSONObject.getString("bankName"));
                                      obj.setAccNumber(bankJSONObject.getString("accountNum"));
                                      // AccType holds the enum constant's name.
                                      obj.setAccType(AccountPaymentType.values()[j].name());
                                      list.getOriginalList().add(obj);  
                                    }                                  
                                } 
                                // Deletes every stored account detail, not only those for storeId,
                                // and does so after the reply has parsed.
                                AccountDetailDataList.deleteAll(d);
                                list.update();
                                System.out.println(data);
                                
                               Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
     }
       
         /**
          * A GET with no body. Codes and descriptions go to insertPaymentTerm and then to the
          * callback.
          */
         public void getPaymentTerms(DataAccess d,IDBEntity<NameValueObject> callback) throws JSONException{  
       
        // A GET with no body, started with execute(false) like the other calls here that pass
        // false.
        new WebRequest(WebRequest.PAYMENT_TERMS_LOCAL, RequestTypeEnum.GET, null, null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                ObservableList<NameValueObject> list  =  FXCollections.observableArrayList();
                                // The reply here is a bare JSON array, not an object wrapping one.
                                JSONArray jsonList = new JSONArray(data);
                                for (int i = 0; i < jsonList.length(); i++) {
                                    JSONObject jSONObject = jsonList.getJSONObject(i);                                    
                                    NameValueObject obj = new NameValueObject(d);
                                    // code and description are both required in each entry.
                                    obj.setKey(jSONObject.getString("code"));
                                    obj.setData(jSONObject.getString("description"));                                  
                                    list.add(obj);
                                } 
                                // insertPaymentTerm receives the list before the callback does, on
                                // the current thread.
                                StockItemList.insertPaymentTerm(list, d);
                                System.out.println(data); 
                                
                               Platform.runLater(()->callback.onSuccess(list)); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(false);
     }
         
    /**
     * Loads payment modes, keyed by paymentMode, stores them through insertPaymentMode and hands
     * them to the callback.
     */
    public void getPaymentModes(DataAccess d,IDBEntity<NameValueObject> callback) throws JSONException{  
       
        new WebRequest(WebRequest.PAYMENT_METHODS, RequestTypeEnum.POST, null, null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                ObservableList<NameValueObject> list  =  FXCollections.observableArrayList();
                                JSONObject res = new JSONObject(data);
                                // paymentModeResults has to be an array in the reply object.
                                JSONArray jsonList = res.getJSONArray("paymentModeResults");
                                for (int i = 0; i < jsonList.length(); i++) {
                                    JSONObject jSONObject = jsonList.getJSONObject(i);                                    
                                    NameValueObject obj = new NameValueObject(d);
                                    // paymentMode is the key and description the data.
                                    obj.setKey(jSONObject.getString("paymentMode"));
                                    obj.setData(jSONObject.getString("description"));                                  
                                    list.add(obj);
                                } 
                                // Stored before the callback runs.
                                StockItemList.insertPaymentMode(list, d);
                                System.out.println(data); 
                                
                               Platform.runLater(()->callback.onSuccess(list)); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
     }
     
     /**
      * Reads three arrays into one list, each entry tagged with its type. Here displayValue is the
      * key and name is the data. pushSales matches that name against a sale's sales channel.
      */
     public void getDimenssions(DataAccess d,IDBEntity<NameValueObject> callback) throws JSONException{  
       
        new WebRequest(WebRequest.DIMENSIONS, RequestTypeEnum.POST, null, null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                ObservableList<NameValueObject> list  =  FXCollections.observableArrayList();
                                JSONObject res = new JSONObject(data); 
                                
                               // Each loop test and body calls getJSONArray again; all three
                               // arrays are required, so a missing one fails the whole reply.
                               for (int i = 0; i < res.getJSONArray("businessStreams").length(); i++) {
                                    JSONObject jSONObject = res.getJSONArray("businessStreams").getJSONObject(i);                                    
                                    NameValueObject obj = new NameValueObject(d);
                                    obj.setData(jSONObject.getString("name"));
                                    obj.setKey(jSONObject.getString("displayValue"));    
                                    obj.setType(NameValueObjectType.BusinessStream.name());
                                    list.add(obj);
                                    
                               }
                               for (int i = 0; i < res.getJSONArray("businessUnits").length(); i++) {
                                    JSONObject jSONObject = res.getJSONArray("businessUnits").getJSONObject(i);                                    
                                    NameValueObject obj = new NameValueObject(d);
                                    obj.setData(jSONObject.getString("name"));
                                    obj.setKey(jSONObject.getString("displayValue"));    
                                    obj.setType(NameValueObjectType.BusinessUnit.name());
                                    list.add(obj);
                               }
                               for (int i = 0; i < res.getJSONArray("costCenters").length(); i++) {
                                    JSONObject jSONObject = res.getJSONArray("costCenters").getJSONObject(i);                                    
                                    NameValueObject obj = new NameValueObject(d);
                                    obj.setData(jSONObject.getString("name"));
                                    obj.setKey(jSONObject.getString("displayValue"));    
                                    // Cost centres from here share the CostCentre type with those
                                    // loaded by getBaseData.
                                    obj.setType(NameValueObjectType.CostCentre.name());                                   
                                    list.add(obj);
                               }
      
                                 // All three groups go to insertDimensions in one call.
                                 StockItemList.insertDimensions(list, d);
                                System.out.println(data); 
                                
                               // The callback receives the combined list of business streams,
                               // business units and cost centres.
                               Platform.runLater(()->callback.onSuccess(list)); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
     }
           
      
          /**
           * The path is salesorder/sendEmail/{invoiceNo}/{storeId}. storeId must not be null,
           * because it is trimmed. On success the callback receives a one-element list holding an
           * empty string; the response body is only printed.
           */
          public void resendManualSaleMail(String storeId,String invoiceNo,IDBEntity<String> callback) throws JSONException{
              // invoiceNo is placed in the path as given, while storeId is trimmed.
              new WebRequest("salesorder/sendEmail/" + invoiceNo +"/"+storeId.trim(), RequestTypeEnum.GET ,null,  null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                
                                // The reply body is printed but not parsed, so any body counts as
                                // success.
                                System.out.println(data);
                                Platform.runLater(()->{  
                                    ObservableList<String> result = FXCollections.observableArrayList("");
                                    callback.onSuccess(result);
                                    
                                }); 
                            }catch(Exception ex){
                                Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                             Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                    Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(false);
          }
          
           public void sendSMS(String msg,IDBEntity<String> callback) throws JSONException{
               String url = "";
              new WebRequest(url, RequestTypeEnum.POST ,null,  null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                
                                System.out.println(data);
                                // Success hands the callback a one-element list holding an empty
                                // string, the same signal resendManualSaleMail uses.
                                Platform.runLater(()->{  
                                    ObservableList<String> result = FXCollections.observableArrayList("");
                                    callback.onSuccess(result);
                                    
                                }); 
                            }catch(Exception ex){
                                Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                             Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                    Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(true);
          }
          
          
      /**
       * Searches the server for param. Each hit is merged into the local customer with the same
       * phone number or account, or becomes a new customer.
       */
      public void getCustomer(String param,IDBEntity<Customer> callback) throws JSONException{                 
                // param is appended as a path segment as given; nothing here encodes it.
                new WebRequest(WebRequest.SEARCHCUSTOMER+"/"+param, RequestTypeEnum.GET ,null,  null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                CustomerDataList list = new CustomerDataList(da);
                                // The reply has to be a JSON array of customers.
                                JSONArray custs = new JSONArray(data);
                                for (int i = 0; i < custs.length(); i++) {
                                    JSONObject customerJSONObject = custs.getJSONObject(i);
                                    CustomerDataList custList=new CustomerDataList(da);
                                    // One query runs for each hit, matching local customers by
                                    // phone number or by account code.
                                    custList.selectAll("Select * from Customer where PhoneNumber=? or d365Code=?",new ParameterValue[]{new ParameterValue("PhoneNumber", JDBCType.VARCHAR, customerJSONObject.getString("phoneNumber")),new ParameterValue("PhoneNumber", JDBCType.VARCHAR, customerJSONObject.getString("customerAccount"))});
                                     
                                    // A new Customer is created for each hit and replaced by the
                                    // first local match when there is one, so a hit with no match
                                    // is saved as a new row.
                                    Customer cus=new Customer(da);
                                    // When several local customers match, only the first is
                                    // updated.
                                    if (!custList.getOriginalList().isEmpty()) {
                                        cus = custList.getOriginalList().get(0);
                                    }
                                    // customerAccount, email and phoneNumber are required in each
                                    // hit.
                                    cus.setD365Code(customerJSONObject.getString("customerAccount"));
                                    cus.setEmail(customerJSONObject.getString("email"));
                                    // Missing name parts become empty strings, so a null first
                                    // name gives a name that starts with a space.
                                    cus.setName((customerJSONObject.isNull("firstName") ? "" : customerJSONObject.getString("firstName")) + " "
                                            + (customerJSONObject.isNull("lastName") ? "" : customerJSONObject.getString("lastName")));
                                    cus.setPhoneNumber(customerJSONObject.getString("phoneNumber"));
                                    list.getOriginalList().add(cus);
                                }
                                 // Saves only when something was found. The callback receives the
                                 // list even when it is empty.
                                 if (!list.getOriginalList().isEmpty()) {
                                    list.update();
                                    }
                               System.out.println(data);
                                
                               // The callback receives the same Customer objects that were saved.
                               Platform.runLater(()->callback.onSuccess(list.getOriginalList())); 
                            }catch(Exception ex){
                               Platform.runLater(()->callback.onError(ex.getMessage()));
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                            Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                    }  
            }).execute(false);
         
     }
    
    private void sample(){
    }
     
    /**
     * Sets the given sync flag on each sale and stamps the current date, then saves them in one
     * update.
     */
    private void updatePushedSale( List<Sale> sales, Boolean flag) {
        try {
            SaleList sl = new SaleList();
            for (Sale sa : sales) {
                sa.setSyncFlag(flag);
                // The date is assigned straight to the field rather than through a setter.
                sa.lastSyncDate = new java.sql.Date(new java.util.Date().getTime());
                sl.getOriginalList().add(sa);
            }
            sl.update();
        } catch (Exception ex) {
            // A save failure is only logged; the flags already set on the Sale objects stay set in
            // memory.
            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cuts origList into consecutive SaleList chunks of at most size entries, keeping the original
     * order. With size 10: 25 sales give chunks [0,10), [10,20) and [20,25). 20 sales give two
     * chunks, because on the third pass 20 < 20 is false and nothing is added. 7 sales give one
     * chunk of 7. size must be positive, because 0 makes the integer division throw
     * ArithmeticException.
     */
    public static List<SaleList> split(List<Sale> origList, int size, DataAccess da) {
        List<SaleList> saleLists = new ArrayList<>();
        SaleList sl = null;
        // ct counts the full chunks; for 25 sales and size 10 it is 2, and for 7 sales it is 0.
        int ct = origList.size() / size;
        // Fewer than size entries still yield exactly one chunk. This includes none at all, so an
        // empty input returns a list holding one empty SaleList, not an empty list.
        if (ct == 0) {
            sl = new SaleList(da);
            sl.getOriginalList().addAll(origList);
            saleLists.add(sl);
        } else {
            // The loop runs ct+1 times so the remainder is picked up. When the length is an exact
            // multiple of size, the guard below skips that last pass.
            for (int i = 0; i <= ct; i++) {
                if (i * size < origList.size()) {
                    sl = new SaleList(da);
                    // The end index is the start plus the smaller of size and what is left. For
                    // example, i=2 with size 10 and 25 sales gives 20 + min(10, 5) = 25.
                    sl.getOriginalList().addAll(origList.subList(i * size, i * size + (origList.size() - i * size >= size ? size : origList.size() - i * size)));
                    // Each chunk is its own SaleList built with da.
                    saleLists.add(sl);
                }
            }
        }
        return saleLists;
    }
    
     /**
      * Repairs a body whose trailing Exception value carries unescaped double quotes. It strips
      * every quote from that value and requotes it. The text Exception must occur in the input;
      * otherwise indexOf returns -1 and substring throws. For example, {"Code":1,"Exception":"bad
      * "x" here"} becomes {"Code":1,"Exception":"bad x here"}.
      */
     public JSONObject proccessMalformedJsonStr(String malformedJson) throws JSONException {
            // Takes everything from the first occurrence of Exception up to, but not including,
            // the last character. That last character is expected to be the closing brace, which
            // fixedPart appends again.
            String exceptionPart = malformedJson.substring(malformedJson.indexOf("Exception"), malformedJson.length() - 1);
            // A tail of 15 characters or fewer is not rewritten, and the input is parsed as it is.
            if (exceptionPart.length() > 15) {
                // Only the text between the first and second colon survives as the value. Anything
                // after a further colon inside the message is dropped.
                String[] parts = exceptionPart.split(":");
                // parts[1] is the quoted message between the first and second colon. For the
                // example above it is the text bad "x" here in quotes, which becomes bad x here.
                String value = parts[1].replace("\"", "");
                // parts[0] keeps the key and its closing quote, so the rebuilt pair reads
                // Exception, a quote, a colon, then the value in fresh quotes.
                String fixedPart = parts[0] + ":" + "\"" + value + "\"}";
                // The prefix stops just before Exception, so it keeps the opening quote of the
                // key, and fixedPart supplies the rest of the pair and the closing brace.
                String fixedJson = malformedJson.substring(0, malformedJson.indexOf("Exception")) + fixedPart;
                // Parses the rebuilt text; if it is still not valid JSON, JSONException reaches
                // the caller.
                return new JSONObject(fixedJson);
            }
            return new JSONObject(malformedJson);
        }
    
    /**
     * Reads transfer requests from url. With save true, requests already held locally are
     * replaced. The batch and the new TransferLastDateRead are then written between da.start() and
     * da.end(). callback null is the background mode, which fills the Log and shows a
     * notification. When the company has no store code, nothing is requested and an empty Log is
     * returned.
     */
    public Log getRequest(SyncSetting syncSet,String url,boolean save,IDBEntity<Request> callback){
         // Filled by the request callbacks in background mode; in callback mode it carries only
         // what a failed local delete writes.
         Log lg = new Log(da);        
         if(companyName.getStoreCode() != null && !companyName.getStoreCode().isEmpty()){         
            try {    
       
                // Synchronize calls this twice per pass, with save true and no callback: once for
                // the store and once for the B2B location.
                new WebRequest(url, RequestTypeEnum.GET, null,null, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                                try {
                                    // The reply has to be a JSON array of transfer requests.
                                    JSONArray ra = new JSONArray(data);  
                                    // Holds every parsed request; it is saved only when save is
                                    // true and at least one request was parsed.
                                    RequestDataList requestDataList = new RequestDataList(da);
                                    if (ra.length() > 0) {
                                        
                                        for (int i = 0; i < ra.length(); i++) {
                                            JSONObject jSONObject = ra.getJSONObject(i);
                                            Request request = new Request(da);
                                            // recId becomes the request's Code, which the save
                                            // step below matches and deletes by.
                                            request.setCode(jSONObject.isNull("recId") ? "" : jSONObject.getString("recId"));
                                            request.setReason(jSONObject.isNull("requestReason") ? "" : jSONObject.getString("requestReason"));
                                            request.setStatus(jSONObject.isNull("status") ? "" : jSONObject.getString("status"));
                                            request.setFromStoreCode(jSONObject.isNull("fromLocationCode") ? "" : jSONObject.getString("fromLocationCode"));
                                            request.setRequestType(jSONObject.isNull("requesttype") ? "" : jSONObject.getString("requesttype"));
                                            request.setOriginatedUser(jSONObject.isNull("requestUser") ? "" : jSONObject.getString("requestUser"));
                                            request.setTransferId(jSONObject.isNull("transferId") ? "" : jSONObject.getString("transferId"));
                                            request.setOriginatedUser(jSONObject.isNull("requestUser") ? "" : jSONObject.getString("requestUser"));
                                            request.setTransferId(jSONObject.isNull("transferId") ? "" : jSONObject.getString("transferId"));
                                            // A missing isRecall or isB2B means false.
                                            request.setIsRecall(jSONObject.isNull("isRecall") ? false : jSONObject.getBoolean("isRecall"));
                                            request.setIsB2B(jSONObject.isNull("isB2B") ? false : jSONObject.getBoolean("isB2B"));
                                            
                                              // Names from the payload are used only when both are
                                              // present and non-empty. Otherwise both names come
                                              // from the local Store table by code, and an unknown
                                              // code gives an empty name.
                                              if(!jSONObject.isNull("toLocationName") && !jSONObject.getString("toLocationName").isEmpty() && 
                                                      !jSONObject.isNull("fromLocationName") && !jSONObject.getString("fromLocationName").isEmpty() ){
                                            request.setFromStoreName(jSONObject.isNull("fromLocationName") ? "" : jSONObject.getString("fromLocationName"));
                                            request.setToStoreName(jSONObject.isNull("toLocationName") ? "" : jSONObject.getString("toLocationName"));                                           
                                        }else{
                                            // The store table is reloaded for each request that
                                            // needs the fallback.
                                            StoreDataList stores = new StoreDataList(da);
                                            stores.selectAll(da);
                                            Store fromStore = stores.getOriginalList().stream()
                                             .filter(prdct -> prdct.getCode().equals(request.getFromStoreCode()))
                                             .findAny().orElse(null);
                                            // Matched by exact code; an unknown code gives an
                                            // empty name.
                                            request.setFromStoreName(fromStore!=null?fromStore.getName():"");
                                            // the request's to-store code is only set further below
                                            String toLocationCode = jSONObject.isNull("toLocationCode") ? "" : jSONObject.getString("toLocationCode");
                                            Store toStore = stores.getOriginalList().stream()
                                            .filter(prdct -> prdct.getCode().equals(toLocationCode))
                                            .findAny().orElse(null);
                                            request.setToStoreName(toStore!=null?toStore.getName():"");   
                                        }
                                            // Every date is optional, and a missing one leaves
                                            // that field unset.
                                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            if(!jSONObject.isNull("dateaccept")){
                                                java.util.Date dt = df.parse(jSONObject.getString("dateaccept")); 
                                                request.setDateAccept(new java.sql.Date(dt.getTime()));
                                              }
                                             if(!jSONObject.isNull("lastUpdatedDate")){
                                                java.util.Date dt = df.parse(jSONObject.getString("lastUpdatedDate")); 
                                                request.setLastUpdatedDate(new java.sql.Date(dt.getTime()));
                                            }
                                             if(!jSONObject.isNull("approvalDate")){
                                                java.util.Date dt = df.parse(jSONObject.getString("approvalDate")); 
                                                request.approvalDateProperty().set(new java.sql.Date(dt.getTime())); 
                                            }
                                             if(!jSONObject.isNull("releaseDate")){ 
                                                java.util.Date dt = df.parse(jSONObject.getString("releaseDate"));     
                                                request.releaseDateProperty().set(new java.sql.Date(dt.getTime()));
                                           }
                                        
                                            if(!jSONObject.isNull("requestDate")){
                                                java.util.Date dt = df.parse(jSONObject.getString("requestDate"));
                                                request.requestDateProperty().set(new java.sql.Date(dt.getTime()));
                                            }
                                             if(!jSONObject.isNull("returnDate")){
                                                java.util.Date dt = df.parse(jSONObject.getString("returnDate")); 
                                                request.returnDateProperty().set(new java.sql.Date(dt.getTime()));
                                             }
                         
                                             // Approver and rejector lists are stored
                                             // comma-joined, the same way sales store theirs.
                                             request.setApprovingUser(jSONObject.isNull("approvinguser") ? "" : JsonArrayToString(jSONObject.getJSONArray("approvinguser"))); 
                                             // A null rejectinguser stores an empty string; a
                                             // value that is not an array throws and fails the
                                             // whole reply.
                                             request.setDeclineBy(jSONObject.isNull("rejectinguser") ? "" : JsonArrayToString(jSONObject.getJSONArray("rejectinguser"))); 
                                             // releasinguser and acceptinguser are read as single
                                             // strings, not arrays.
                                             request.setReleasingUser(jSONObject.isNull("releasinguser") ? "" : jSONObject.getString("releasinguser")); 
                                             request.setAcceptingUser(jSONObject.isNull("acceptinguser") ? "" : jSONObject.getString("acceptinguser"));
                                            
                                             request.setApprovalComment(jSONObject.isNull("approvalComment") ? "" : jSONObject.getString("approvalComment")); 
                                             request.setReleaseComment(jSONObject.isNull("releaseComment")? "" : jSONObject.getString("releaseComment")); 
                                             request.setAcceptedComment(jSONObject.isNull("acceptComment") ? "" : jSONObject.getString("acceptComment")); 
                                             request.setToStoreCode(jSONObject.isNull("toLocationCode") ? "" : jSONObject.getString("toLocationCode"));
                                             request.setReturningUser(jSONObject.isNull("returningUser") ? "" : jSONObject.getString("returningUser")); 
                                             request.setReturningComment(jSONObject.isNull("returningComment") ? "" : jSONObject.getString("returningComment")); 
                                             // transferOrderLines must be present, even if empty;
                                             // a missing array throws and fails the whole
                                             // response.
                                             JSONArray requestArray = jSONObject.getJSONArray("transferOrderLines");
                                             for (int j = 0; j < requestArray.length(); j++) {
                                                 JSONObject jsono = requestArray.getJSONObject(j);
                                                 RequestItem requestItem = new RequestItem(da);
                                                 // Each line takes the parent request's code. It is
                                                 // blank only when the line's own requestCode is
                                                 // null.
                                                 requestItem.setRequestCode(jsono.isNull("requestCode") ? ""  : request.getCode());
                                                 // Quantities are read as ints, so a fractional
                                                 // quantity is truncated by getInt.
                                                 requestItem.setQuantity(jsono.isNull("quantityTransfer") ? 0 : jsono.getInt("quantityTransfer"));
                                                 requestItem.setLineNumber(jsono.isNull("lineNumber") ? "" : jsono.getString("lineNumber"));
                                                 requestItem.setReleasedQuantity(jsono.isNull("releasedQuantity") ? 0 : jsono.getInt("releasedQuantity"));
                                                 requestItem.setItemCode(jsono.isNull("itemId") ? "" : jsono.getString("itemId"));
                                                 requestItem.setItemName(jsono.isNull("itemName") ? "" : jsono.getString("itemName"));
                                                 requestItem.setToStoreInitQty(jsono.isNull("toStoreInitQty") ? 0 : jsono.getInt("toStoreInitQty"));
                                                 requestItem.setApprovedQty(jsono.isNull("approvedQty") ? 0 : jsono.getInt("approvedQty"));
                                                 requestItem.setAcceptedQty( jsono.isNull("acceptedQty") ? 0 : jsono.getInt("acceptedQty"));
                                                 requestItem.setReturnedQty(jsono.isNull("returnedQty") ? 0 : jsono.getInt("returnedQty"));
                                                 // A null code gives an empty line code.
                                                 requestItem.setCode(jsono.isNull("code") ? "" : jsono.getString("code"));
                                                 // Only one line is kept per item code; a later line
                                                 // for an item already added is dropped.
                                                 if(request.getItems().stream()
                                                .filter(prdct -> prdct.getItemCode().equals(requestItem.getItemCode()))
                                                .count() == 0){
                                                   request.getItems().add(requestItem);
                                                  } 
                                                   }
                                              requestDataList.getOriginalList().add(request);
                                              }
                                              if(save){
                                              // Runs for every request before anything is written,
                                              // deciding which local rows are replaced.
                                              requestDataList.getOriginalList().forEach(t->{
                                                  RequestDataList requestDataList1 = new RequestDataList(da);
                                                  // A local request counts as a match on either its
                                                  // temporary code or its final code.
                                                  requestDataList1.selectAll("Select * From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, t.tempCode),new ParameterValue("Code", JDBCType.VARCHAR, t.getCode())});
                                                  if(requestDataList1.getOriginalList().size() > 0){
                                                      // Requests flagged as deleted are marked Removed.
                                                      // The others first have their local request and item
                                                      // rows deleted, so the update below writes them
                                                      // fresh.
                                                      if(t.isDeleted){
                                                          // Removed requests are then handled by the
                                                          // requestDataList update below, and their items are
                                                          // left out.
                                                          t.setState(ObjectState.Removed);
                                                      }else{                                         
                                                      try{
                                                          // Deletes by both codes, the same pair used to find
                                                          // the match.
                                                          StockItemList.deleteAll("Delete From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, t.tempCode),new ParameterValue("Code", JDBCType.VARCHAR, t.getCode())},da);   
                                                          t.getItems().forEach(item->{
                                                                    try {
                                                                        // Items are deleted by the request's final code
                                                                        // only, not by its temporary code.
                                                                        StockItemList.deleteAll("Delete From RequestItem where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, t.getCode())}, da);  
                                                                    } catch (Exception ex2) {
                                                                        Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex2);
                                                                    }
                                                          });
                                                                   
                                                      } catch (Exception ex1) {
                                                          Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex1);
                                                             // A delete failure is reported, but the loop and the
                                                             // save below still run.
                                                             if (callback != null) {
                                                                Platform.runLater(() -> callback.onError(ex1.getMessage()));
                                                            } else {
                                                                lg.setDateLog(new java.util.Date());
                                                                lg.setMsg(ex1.getMessage());
                                                                lg.setStatus("Failure");
                                                            }
                                                      }
                                
                                                  }
                                              }
                                              });
                                            // When no requests were parsed, nothing is written and
                                            // the read mark does not move.
                                            if(!requestDataList.getOriginalList().isEmpty()){   
                                            // start and end bracket the request, item and
                                            // sync-setting writes so they pass through DataAccess
                                            // together.
                                            da.start();
                                            // Writes the requests first, then their items, then
                                            // the sync setting.
                                            requestDataList.update();   
                                            RequestItemDataList requestItemDataList = new RequestItemDataList(da);                                                                                                                              
                                            // Items are gathered after the requests are written,
                                            // so their parents are saved first.
                                            requestDataList.getOriginalList().forEach(v->{  
                                                // Items of deleted requests are not written.
                                                if((!v.isDeleted)){
                                                 requestItemDataList.getOriginalList().addAll(v.getItems());
                                                }
                                             });                                                                                                                                                                                                                                                                                                                                                                      
                                            requestItemDataList.update();
                                            SyncSettingDataList sdl = new SyncSettingDataList(da);
                                            // The read mark advances only inside this save, so a
                                            // response that fails to parse is fetched again on the
                                            // next pass.
                                            syncSet.setTransferLastDateRead(new Timestamp(new java.util.Date().getTime()));
                                            sdl.getOriginalList().add(syncSet);
                                            // Saves the advanced transfer mark in the same bracket
                                            // as the request data.
                                            sdl.update();
                                            // An exception in any write above skips this call and
                                            // goes to the catch below.
                                            da.end();
                                            }                                                                                                                                              
                                           }
                                            // The callback receives the parsed requests whether or
                                            // not save was true.
                                            if(callback!=null){
                                              Platform.runLater(()->callback.onSuccess(requestDataList.getOriginalList())); 
                                        }else{ 
                                            lg.setDateLog(new java.util.Date());
                                            lg.setMsg(requestDataList.getOriginalList().size() + "Transfer Request Read");
                                            lg.setStatus("Success");
                                            // The notification is posted to the JavaFX thread
                                            // after the Log is filled.
                                            Platform.runLater(() -> {
                                            // In background mode the notification fires for any
                                            // non-empty response and reports the count of requests
                                            // read.
                                            app.mainpage.showNotification(NotificationType.Information,requestDataList.getOriginalList().size()+" Transfer request(s) needs your attention",null);
                                            });
                                        
                                           }   
                                          }else{   
                                              // An empty array still reports success: the callback
                                              // receives an empty list, or the Log records zero
                                              // requests.
                                              if(callback!=null){
                                              // An empty reply writes nothing and leaves
                                              // TransferLastDateRead where it was.
                                              Platform.runLater(()->callback.onSuccess(requestDataList.getOriginalList())); 
                                          }else{
                                             lg.setDateLog(new java.util.Date());
                                             lg.setMsg("0 Transfer request read");
                                             lg.setStatus("Success"); 
                                        }       
                                      }
                                              
                                              } catch (Exception ex) {
                                                // Any parse or save failure is reported once:
                                                // through the callback, or on the Log.
                                                if(callback!=null){
                                                Platform.runLater(()->callback.onError(ex.getMessage()));
                                            }else{
                                            lg.setDateLog(new java.util.Date());
                                            lg.setMsg(ex.getMessage());
                                            lg.setStatus("Failure");        
                                        }                                      
                                          // The exception is also logged through java.util.logging
                                          // in both modes.
                                          Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                    }
                                    

                    @Override
                    public void onError(String data) {
                        if(callback!=null){
                             // Only the exact text Read timed out is replaced with
                             // READTIMEOUT_ERROR.
                             Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));
                            }else{
                            lg.setDateLog(new java.util.Date());
                            lg.setMsg(data);
                            lg.setStatus("Failure");
                        }
                    }

                    @Override
                    public void onTimeOut(String data) {
                        if(callback!=null){
                             Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                            }else{
                            lg.setDateLog(new java.util.Date());
                            // A timeout stores the data argument as the message, where getProducts
                            // stores the word Timeout.
                            lg.setMsg(data);
                            lg.setStatus("Failure");
                        }
                    }
                }).execute(false);
        }catch (Exception ex) {
            if(callback!=null){
              Platform.runLater(()->callback.onError(ex.getMessage()));
            }else{
            lg.setDateLog(new java.util.Date());
            // Reached only when building or starting the request throws.
            lg.setMsg(ex.getMessage());
            lg.setStatus("Failure");
            }
        }
     }
      // Returned right after the request is started; the callbacks fill the same object.
      return lg;                                    
}
    
   
    /**
     * Joins the string entries with commas; for example, ["a","b"] gives "a,b" and an empty array
     * gives "". An entry that getString rejects is logged and skipped.
     */
    private String JsonArrayToString(JSONArray array) {
        String result = "";
        // An empty array skips the loop and returns "".
        if (array.length() > 0) {
            for (int p = 0; p < array.length(); p++) {
                try {
                    String t = array.getString(p).toString();
                    // If the first entry is skipped, result stays "" and the next entry is
                    // appended after a comma, so the result starts with a comma.
                    if (p == 0) {
                        result = t;
                    } else {
                        result = result + "," + t;
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
        return result;
    }
    
    
    /**
     * Returns a copy of the price entries ordered by fromDate, newest first, so callers read the
     * current price at index 0. An empty input gives an empty array.
     */
    private JSONArray sortedPrice(JSONArray jsonArr) {

        JSONArray sortedJsonArray = new JSONArray();
        try {
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArr.length(); i++) {
                // getJSONObject throws for an entry that is not an object. The catch below
                // swallows that, and the method then returns an empty array.
                jsonValues.add(jsonArr.getJSONObject(i));
            }
            Collections.sort(jsonValues, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        // fromDate is parsed as yyyy-MM-dd. parse reads only that leading part, so
                        // any time after the date is ignored.
                        SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd");
                        java.util.Date d1 = sdfo.parse(o1.getString("fromDate"));
                        java.util.Date d2 = sdfo.parse(o2.getString("fromDate"));
                        // Comparing d2 to d1 reverses the natural order, so a later fromDate sorts
                        // ahead of an earlier one.
                        return d2.compareTo(d1);

                    
                } catch (Exception ex) {
                // An entry without a parseable fromDate compares as smaller than whatever it is
                // compared to. This is not symmetric, so the final position of such entries is not
                // fixed.
                return -1;
                }
                }

            });
            // The same JSONObject instances are appended in sorted order; they are not copied.
            jsonValues.forEach(j->sortedJsonArray.put(j));
        } catch (Exception e){
        } 
        // Empty when the input was empty or when the sort threw.
        return   sortedJsonArray;
    }
     
    
    /**
     * Fetches sales from url and builds Sale objects, with their lines and payments, without
     * saving them. The callback receives the SaleList on the JavaFX thread; the list is empty when
     * the server returns an empty array.
     */
    public void getSale(String url,DataAccess dac,ISaleCallBack callback){
      try{ 
                      StringBuilder sb = new StringBuilder();
                      // Started with execute(false); the reply is handled by the callbacks below.
                      new WebRequest(url, RequestTypeEnum.GET , null, null, new IWebCallBack() {
                      @Override 
                      public void onSuccess(String data) {
                        try{
                             // Sales are built with dac, the DataAccess passed in, not the shared
                             // one.
                             SaleList toSaveSaleList=new SaleList(dac);
                             JSONArray arr =new JSONArray(data);
                                if (arr.length() > 0) {
                             for (int saa = 0; saa < arr.length(); saa++) {
                                JSONObject saleJSONObject = arr.getJSONObject(saa);
                                // Built once for each sale; createdAt has to match
                                // yyyy-MM-dd'T'HH:mm:ss.
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                // invoiceNumber is read both as an int and as a string, so it must
                                // be numeric or the whole response fails with JSONException.
                                int invoice = saleJSONObject.getInt("invoiceNumber");
                                Sale s = new Sale(dac);
                                s.setCreditToken(saleJSONObject.isNull("creditToken") ? "" : saleJSONObject.getString("creditToken"));
                                s.setCreditDescription(saleJSONObject.isNull("creditDescription") ? "" : saleJSONObject.getString("creditDescription"));
                                s.setCustomerName(saleJSONObject.isNull("customerName") ? "" : saleJSONObject.getString("customerName"));                              
                                s.setCustomerEmail(saleJSONObject.isNull("customerEmail") ? "" : saleJSONObject.getString("customerEmail"));
                                s.setD365CustomerNo(saleJSONObject.isNull("customerAccount") ? "" : saleJSONObject.getString("customerAccount"));
                                // customerPhone, storeId, salesComment, storeName, soldBy,
                                // createdAt, isManualSale, salesChannel and totalAmount are
                                // required; a missing one fails the whole reply.
                                s.setCustomerPhoneNumber(saleJSONObject.getString("customerPhone"));
                                 // storeId is trimmed here, whereas the pushSales reply handler
                                 // stores it untrimmed.
                                 s.setStoreCode(saleJSONObject.getString("storeId").trim());
                                s.setInvoiceNumber(invoice);
                                // HdInvoiceNo keeps the string form; pushSales matches its replies
                                // against this field.
                                s.setHdInvoiceNo(saleJSONObject.getString("invoiceNumber"));
                                s.setSaleId(saleJSONObject.isNull("salesId") ? "" : saleJSONObject.getString("salesId"));
                                // salesComment fills both the action comment and the sale comment.
                                s.setActionComment(saleJSONObject.getString("salesComment"));
                                s.storeName = (saleJSONObject.getString("storeName"));                                                                                                    
                                s.setSaleStaffResponsible( saleJSONObject.getString("soldBy"));
                                s.setSalesRep(saleJSONObject.isNull("salesResponsible") ? "" : saleJSONObject.getString("salesResponsible"));
                                java.util.Date dt = df.parse(saleJSONObject.getString("createdAt"));
                                s.setTransactionDate(new Timestamp(dt.getTime()));
                                s.setIsManual(saleJSONObject.getBoolean("isManualSale"));
                                s.setSaleComment(saleJSONObject.getString("salesComment"));
                                s.setSalesChannel(saleJSONObject.getString("salesChannel"));
                                s.setTotalAmount( saleJSONObject.getDouble("totalAmount"));
                                // The amount paid is taken to be the full total.
                                s.setAmountPaid( saleJSONObject.getDouble("totalAmount"));
                                s.setPaymentTerm(saleJSONObject.isNull("paymentTerms") ? "" : saleJSONObject.getString("paymentTerms"));
                                s.setPaymentTermDescription(saleJSONObject.isNull("paymentTermsDescription") ? "" : saleJSONObject.getString("paymentTermsDescription"));
                                s.setParentCompany(companyName);
                                
                                // A missing salesOrderStatus is treated as PENDING.
                                s.setSaleStatus(saleJSONObject.isNull("salesOrderStatus") ? SaleStatus.PENDING.name() : saleJSONObject.getString("salesOrderStatus"));
                                if (s.getManualSaleStatus().equals(ManualPendingStatus.Created.name())) {
                                    s.setManualSaleStatus(ManualPendingStatus.Pending.name());
                                }
                                // syncError is set again after the status mapping below, with the
                                // same value.
                                s.setSyncError(saleJSONObject.isNull("syncError") ? "" : saleJSONObject.getString("syncError"));
                                // Return approvers and rejectors are stored comma-joined; null
                                // gives an empty string.
                                s.setReturnApprovals(saleJSONObject.isNull("returnApprovedBy") ? "" : JsonArrayToString(saleJSONObject.getJSONArray("returnApprovedBy")));
                                s.setReturnRejectedBy(saleJSONObject.isNull("returnRejectedBy") ? "" : JsonArrayToString(saleJSONObject.getJSONArray("returnRejectedBy")));
                                s.setReturnComment(saleJSONObject.isNull("returnComment") ? "" : saleJSONObject.getString("returnComment"));
                                s.setReturnedBy(saleJSONObject.isNull("returnedBy") ? "" : saleJSONObject.getString("returnedBy"));
                                // Terminal statuses set the sync flag: COMPLETED, CANCELLED,
                                // DELETED, RETURNED, RETURNAPPROVED and PENDINGRETURN. CANCELLED
                                // maps to Declined and COMPLETED to Completed; the other terminal
                                // statuses keep their manual status. APPROVED maps to Approved.
                                // PENDING counts as Completed only when the sale already carries a
                                // sales id.
                                if (!saleJSONObject.isNull("salesOrderStatus")) {
                                    if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.COMPLETED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.CANCELLED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.DELETED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.RETURNED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.RETURNAPPROVED.name())
                                            || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.PENDINGRETURN.name())) {
                                        if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.CANCELLED.name())) {
                                            s.setManualSaleStatus(ManualPendingStatus.Declined.name());
                                        }
                                        if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.COMPLETED.name())) {
                                            s.setManualSaleStatus(ManualPendingStatus.Completed.name());
                                        }
                                        s.setSyncFlag(true);
                                    } else if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.APPROVED.name().toUpperCase())) {
                                        s.setManualSaleStatus(ManualPendingStatus.Approved.name());
                                    } else if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.PENDING.name().toUpperCase()) && !s.getSaleId().isEmpty()) {
                                        s.setManualSaleStatus(ManualPendingStatus.Completed.name());
                                    }
                                }
                                s.setSyncError(saleJSONObject.isNull("syncError") ? "" : saleJSONObject.getString("syncError"));
                                if (s.getManualSaleStatus().equals(ManualPendingStatus.Created.name())) {
                                    s.setManualSaleStatus(ManualPendingStatus.Pending.name());
                                }
                                // Only a non-empty salesApprovedBy replaces the approvals, joined
                                // with commas as JsonArrayToString would join them.
                                if (!saleJSONObject.isNull("salesApprovedBy") && saleJSONObject.getJSONArray("salesApprovedBy").length() > 0) {
                                    String approvals = "";
                                    for (int p = 0; p < saleJSONObject.getJSONArray("salesApprovedBy").length(); p++) {
                                        String t = saleJSONObject.getJSONArray("salesApprovedBy").getString(p).toString();
                                        if (p == 0) {
                                            approvals = t;
                                        } else {
                                            approvals = approvals + "," + t;
                                        }
                                    }
                                    if (!s.getApprovals().equals(approvals)) {
                                        s.setApprovals(approvals);
                                    }
                                }
                                // The rejectors follow the same rule as the approvers: a non-empty
                                // array that differs replaces them.
                                if (!saleJSONObject.isNull("salesRejectedBy") && saleJSONObject.getJSONArray("salesRejectedBy").length() > 0) {
                                    String rejects = "";
                                    for (int p = 0; p < saleJSONObject.getJSONArray("salesRejectedBy").length(); p++) {
                                        String t = saleJSONObject.getJSONArray("salesRejectedBy").getString(p).toString();
                                        if (p == 0) {
                                            rejects = t;
                                        } else {
                                            rejects = rejects + "," + t;
                                        }
                                    }
                                    if (!s.getSalesRejectedBy().equals(rejects)) {
                                        s.setSalesRejectedBy(rejects);
                                    }
                                }
                                   
                                    
                                 // salesOrderLines is a required array, and paymentDetails below
                                 // is too.
                                 JSONArray lineArray = saleJSONObject.getJSONArray("salesOrderLines");
                                 for (int j = 0; j < lineArray.length(); j++) {
                                     JSONObject sljson = lineArray.getJSONObject(j);
                                     // Lines are built without a DataAccess and linked to their
                                     // sale through setParentSale.
                                     SaleItem sl=new SaleItem();
                                     sl.setParentSale(s);
                                     sl.setItemCode(sljson.getString("itemId"));
                                     sl.setItemName(sljson.getString("itemName"));
                                     // quantity is read as an int, so a fractional quantity is
                                     // truncated.
                                     sl.setQuantity((sljson.getInt("quantity")));
                                     sl.setSellingPrice(sljson.getDouble("price"));
                                     // Return quantities are read only for sales whose status is
                                     // RETURNED.
                                     if (s.getSaleStatus().equals(SaleStatus.RETURNED.name())) {
                                         sl.setReturnQty(sljson.isNull("returnQty") ? 0f : (sljson.getInt("returnQty")));
                                    }
                                     // priceSold becomes the variable price and price the selling
                                     // price; costPrice is required as well.
                                     sl.setVariablePrice(sljson.getDouble("priceSold"));
                                     sl.setCostPrice(sljson.getDouble("costPrice"));
                                     sl.setLineStatus(sljson.isNull("lineStatus") ? "" : sljson.getString("lineStatus"));
                                     // Lines and payments are marked Changed rather than left in
                                     // their initial state.
                                     sl.setState(ObjectState.Changed);
                                     s.getSaleItemsList().add(sl); 
                                 }
                                JSONArray payments = saleJSONObject.getJSONArray("paymentDetails");
                                for(int j=0;j<payments.length();j++){
                                   JSONObject payjson= payments.getJSONObject(j);
                                   SaleAccountDetailResolver acr =new SaleAccountDetailResolver(dac);
                                    acr.setAmountPaid(payjson.getDouble("amountPaid"));
                                    acr.setAccountName(payjson.getString("accountName"));
                                    acr.setAccType(payjson.getString("accountType"));
                                    // Each payment carries its own invoiceNumber, read as an int.
                                    acr.setInvoiceNumber(payjson.getInt("invoiceNumber"));
                                    acr.setAccNumber(payjson.getString("accountNumber"));
                                    // The payment's storeId is kept in StoreName.
                                    acr.StoreName=payjson.getString("storeId");
                                    // chequeNumber becomes the payment code; null gives an empty
                                    // string.
                                    acr.setPaymentCode(payjson.isNull("chequeNumber") ? "" :payjson.getString("chequeNumber"));
                                    acr.setState(ObjectState.Changed);
                                    s.getSaleAccountDetailResolvers().add(acr);
                                }
                                toSaveSaleList.getOriginalList().add(s);
                        }
                            }
                       // Runs after every sale has parsed; one bad sale sends the whole reply to
                       // onError instead.
                       Platform.runLater(()->callback.onSuccess(toSaveSaleList));                  
                    }catch(Exception ex){
                      Platform.runLater(()->callback.onError(ex.getMessage()));
                    }
                }

                    @Override
                  public void onError(String data){                  
                        // Only the exact text Read timed out is replaced with READTIMEOUT_ERROR.
                        Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));                  
                    }

                    @Override
                public void onTimeOut(String data) {
                   Platform.runLater(()->callback.onError(READTIMEOUT_ERROR));
                }
                      
             }).execute(false);
         } catch (Exception ex) {  
            // Only exceptions thrown while creating or starting the request reach here. This path
            // calls the callback directly, not through Platform.runLater.
            callback.onError("Sale Error \n" + ex.getMessage());
        }

}
    
    /**
     * Posts sales to url in chunks of ten and writes the server's view of each sale back locally.
     * With sale null it sends every local sale with syncflag 0 and a Completed manual status,
     * oldest transaction first. With a sale it sends only that one. callback null is the
     * background mode, which reports through the returned Log. With a callback, outcomes go to the
     * callback instead.
     */
    public Log pushSales(SyncSetting syncSet,Sale sale,String url,IWebCallBack callback){
        Log lg=new Log(da);
        // Used at the end of every call to save the advanced SaleDateLastSync.
        SyncSettingDataList sdl= new SyncSettingDataList(da);
        SaleList salesToPush=new SaleList(da);
        // sb, sbError and sbNotification gather text from the request callbacks for the Log and
        // the notification.
        StringBuilder sb=new StringBuilder();
        StringBuilder sbError = new StringBuilder();
        StringBuilder sbNotification=new StringBuilder();
        // Passed as the file parts of every POST; nothing here assigns it, so it stays null.
        ArrayList<FileBodyPart> files=null;
        if(sale!=null){
            // A passed-in sale is sent as it stands, whatever its sync flag or manual status.
            salesToPush.getOriginalList().add(sale);
        }else{
        // Ordering by transactionDate puts the earliest unsent sales into the first chunk.
        salesToPush.selectAllFull("select * from Sale where syncflag = 0 and manualSaleStatus =? order by transactionDate asc",new ParameterValue[]{new ParameterValue("manualSaleStatus", JDBCType.VARCHAR, ManualPendingStatus.Completed.name())});
        }
        try{
            if (salesToPush.getOriginalList().size() > 0) {
                // The empty list is replaced at once by the stored sales dimensions below.
                List<NameValueObject> dimensions=new ArrayList<>();
                // The sales dimensions are loaded once per call and then looked up for each sale
                // by its sales channel.
                dimensions = StockItemList.selectAllNameValue(da, "SalesDimension", "Code", "Stream", "Name");
                // Each chunk becomes one POST whose body is a JSON array of up to ten sales.
                List<SaleList> tranches = split(salesToPush.getOriginalList(), 10, da);
                // Lowered here and raised again after every chunk has been sent, or when building
                // the payload fails. While it is false, Synchronize does not call pushSales.
                saleSynced = false;
                // Each chunk's payload is built and its POST started before the next chunk is
                // built.
                for (SaleList sl : tranches) {
                    JSONArray jSONArray = new JSONArray();
                    for (Sale sa : sl.getOriginalList()) {
                        JSONObject param = new JSONObject();
                        // A dimension is found by matching the sale's sales channel against the
                        // stored Data field for that type. A missing entry just leaves that key
                        // out of the payload. The Data for these types is the name read by
                        // getDimenssions.
                        NameValueObject BU =dimensions.stream().filter(prdct -> prdct.getData().equals(sa.getSalesChannel()) && prdct.getType().equals(NameValueObjectType.BusinessUnit.name())).findAny().orElse(null);
                        // findAny picks one entry when several dimensions of the same type share
                        // the channel name.
                        NameValueObject BS =dimensions.stream().filter(prdct -> prdct.getData().equals(sa.getSalesChannel()) && prdct.getType().equals(NameValueObjectType.BusinessStream.name())).findAny().orElse(null);
                        NameValueObject CC =dimensions.stream().filter(prdct -> prdct.getData().equals(sa.getSalesChannel()) && prdct.getType().equals(NameValueObjectType.CostCentre.name())).findAny().orElse(null);
                        // The Key, which getDimenssions filled from displayValue, is what gets
                        // sent.
                        if(BU!=null){param.put("businessUnit", BU.getKey());}
                        if(BS!=null){param.put("businessStream", BS.getKey());}
                        if(CC!=null){param.put("costCenter", CC.getKey());}
                        if (sa.img.size() > 0) {
                        }
                        param.put("paymentTerms", sa.getPaymentTerm());
                        param.put("paymentTermsDescription", sa.getPaymentTermDescription());
                        // The invoice string is what the reply handler uses to find each sale
                        // again.
                        param.put("invoiceNumber", sa.getHdInvoiceNo());
                        param.put("customerName", sa.getCustomerName());
                        param.put("customerEmail", sa.getCustomerEmail());
                        // The customer account is sent only when it is shorter than 20 characters;
                        // otherwise the key is left out. The response handler rewrites local
                        // customers whose account is longer than 20 characters.
                        if (sa.getd365CustomerNo().length() < 20) {
                        param.put("customerAccount", sa.getd365CustomerNo());
                        }
                        param.put("creditToken", sa.getCreditToken());
                        param.put("creditDescription", sa.getCreditDescription());
                        param.put("customerPhone", sa.getCustomerPhoneNumber());
                        // Uses the sale's own store when the company has no hub location
                        // configured.
                        param.put("hubLocationCode", companyName.getHubLocationCode().isEmpty() ? sa.getStoreCode().trim() : companyName.getHubLocationCode().trim());
                        // storeId, storeName and each payment's storeId prefer the sale's store
                        // code. They use the company store code only when the sale's code is
                        // empty.
                        param.put("storeId", sa.getStoreCode().isEmpty() ? companyName.getStoreCode().trim() : sa.getStoreCode().trim());
                        param.put("salesId", sa.getSaleId());
                        param.put("comment", sa.getActionComment());
                        // storeName carries a store code, untrimmed, rather than a store name.
                        param.put("storeName", sa.getStoreCode().isEmpty() ? companyName.getStoreCode() : sa.getStoreCode());
                        param.put("soldBy", sa.getSaleStaffResponsible());
                        param.put("salesResponsible", sa.getSalesRep());
                        param.put("createdAt", sa.getTransactionDate());
                        param.put("isManualSale", sa.getIsManual());
                        param.put("salesComment", sa.getSaleComment());
                        param.put("salesChannel", sa.getSalesChannel());
                        // totalAmount is filled from the amount paid, not from the stored total.
                        param.put("totalAmount", sa.getAmountPaid());
                        // Approvals are stored locally as one comma-joined string, the form
                        // JsonArrayToString produces, and are split back into a JSON array here.
                        // An approver entry containing a comma comes back as two entries.
                        if (sa.getApprovals() != null && !sa.getApprovals().isEmpty()) {
                            JSONArray appArray = new JSONArray();
                            String[] splits = sa.getApprovals().split(",");
                            for (String split : splits) {
                                appArray.put(split);
                            }
                            param.put("salesApprovedBy", appArray);
                        }
                         if (sa.getSalesRejectedBy() != null && !sa.getSalesRejectedBy().isEmpty()) {
                            JSONArray appArray = new JSONArray();
                            String[] splits = sa.getSalesRejectedBy().split(",");
                            for (String split : splits) {
                                appArray.put(split);
                            }
                            param.put("salesRejectedBy", appArray);
                        }
                        JSONArray jsObjectArray = new JSONArray();
                        for (SaleItem item : sa.getSaleItemsList()) {
                            JSONObject jsItem = new JSONObject();
                            jsItem.put("itemId", item.getItemCode());
                            // The line quantity sent is the line's total quantity.
                            jsItem.put("quantity", item.getTotalQty());
                            jsItem.put("price", item.getSellingPrice());
                            jsItem.put("priceSold", item.getVariablePrice());
                            jsItem.put("costPrice", item.getCostPrice());
                            jsItem.put("itemName", item.getItemName());
                            JSONArray jaArraySerial = new JSONArray();
                            // Lines loaded without a DataAccess get the shared one so loadSerials
                            // can query their serials.
                            if(item.getDbAccess()==null){item.setDbAccess(da);}
                            // Serials are loaded just before the line is serialised, so every send
                            // reads the current serials.
                            item.loadSerials();
                            item.getSerials().getOriginalList().forEach(v->{
                              try{
                                JSONObject jSONObject = new JSONObject();
                                jSONObject.put("itemId", v.getItemCode());
                                jSONObject.put("serial", v.getSerial());
                                // A serial that fails to serialise is logged and left out; the
                                // rest of the line is still sent.
                                jaArraySerial.put(jSONObject);}catch(JSONException ex1){Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex1);}
                            }); 
                            jsItem.put("serials", jaArraySerial);
                            jsObjectArray.put(jsItem);
                        }
                        param.put("salesOrderLines", jsObjectArray);

                        JSONArray payementArray = new JSONArray();
                        // Resolver entries take precedence. The sale's payments list is used only
                        // when there are no resolver entries.
                        for (SaleAccountDetailResolver sadr : sa.getSaleAccountDetailResolvers().size() > 0 ? sa.getSaleAccountDetailResolvers() : sa.getPayments().getOriginalList()) {
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put("accountNumber", sadr.getAccNumber());
                            jSONObject.put("amountPaid", sadr.getAmountPaid());
                            jSONObject.put("accountType", sadr.getAccType());
                            jSONObject.put("accountName", sadr.getAccountName());
                            // Each payment carries the sale's invoice string.
                            jSONObject.put("invoiceNumber", sa.getHdInvoiceNo());
                            jSONObject.put("chequeNumber", sadr.getPaymentCode());
                            // The payment's storeId is not trimmed, unlike the top-level storeId.
                            jSONObject.put("storeId", sa.getStoreCode().isEmpty() ? companyName.getStoreCode() : sa.getStoreCode());
                            payementArray.put(jSONObject);
                        }
                        param.put("paymentDetails", payementArray);

                        jSONArray.put(param);

                    }
                     
                    // The callback closes over salesToPush, tranches, sb and sbError. Each chunk's outcome
                    // is appended to the same builders that the Log is assembled from after the
                    // loop.
                    new WebRequest(url, RequestTypeEnum.POST ,jSONArray.toString(),files, new IWebCallBack() {
                    @Override
                    public void onSuccess(String data) {
                           try{
                                // Fresh lists for each reply, holding only the sales, lines and
                                // customers that reply touched.
                                SaleList toSaveSaleList = new SaleList(da);
                                SaleItemList toSaveSaleLines = new SaleItemList(da);
                                CustomerDataList toCustomerList=  new CustomerDataList(da);    
                                // The reply has to be a JSON array of sales.
                                JSONArray res = new JSONArray(data);
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                for (int i = 0; i < res.length(); i++) {                                    
                                    JSONObject saleJSONObject = res.getJSONObject(i);   
                                    // invoiceNumber is required in each returned sale.
                                    String invoice = saleJSONObject.getString("invoiceNumber");
                                    // Every returned invoiceNumber must match the HdInvoiceNo of a
                                    // sale in salesToPush. A missing match leaves s null, so the next line
                                    // throws and the whole response goes to the catch block.
                                    Sale s = salesToPush.getOriginalList().stream().filter(sa -> (sa.getHdInvoiceNo().equals(invoice))).findAny().orElse(null);
                                    // customerName and customerPhone are required; customerEmail
                                    // defaults to empty.
                                    s.setCustomerName(saleJSONObject.getString("customerName"));                                   
                                    s.setCustomerEmail(saleJSONObject.isNull("customerEmail") ? "" : saleJSONObject.getString("customerEmail"));                                   
                                    s.setCustomerPhoneNumber(saleJSONObject.getString("customerPhone"));
                                   // Only a local account longer than 20 characters prompts a
                                   // lookup of the customer holding that code. That customer is
                                   // then rewritten with the sale's contact details and the
                                   // server's customerAccount.
                                   if(s.getd365CustomerNo().length() > 20){
                                        // Looks up the customer by the local account value before
                                        // the server's value replaces it below.
                                        CustomerDataList cus=new CustomerDataList(da);
                                        cus.selectAll("Select * from Customer where d365Code=?",new ParameterValue[]{new ParameterValue("d365Code", JDBCType.VARCHAR, s.getd365CustomerNo())});                                      
                                        if(cus.getOriginalList().size()>0){
                                            Customer localCus=cus.getOriginalList().get(0);
                                            localCus.setName(s.getCustomerName());
                                            localCus.setPhoneNumber(s.getCustomerPhoneNumber());
                                            localCus.setEmail(s.getCustomerEmail());
                                            localCus.setD365Code(saleJSONObject.getString("customerAccount"));
                                            toCustomerList.getOriginalList().add(localCus);
                                        }                                           
                                        } 
                                        s.setPaymentTerm(  saleJSONObject.isNull("paymentTerms") ? "" : saleJSONObject.getString("paymentTerms"));
                                        s.setPaymentTermDescription(saleJSONObject.isNull("paymentTermsDescription") ? "" : saleJSONObject.getString("paymentTermsDescription"));
                                        // Replaces the local account with the server's value. This
                                        // runs after the lookup above has used the old value.
                                        s.setD365CustomerNo(saleJSONObject.isNull("customerAccount") ? "" : saleJSONObject.getString("customerAccount"));                                   
                                        s.setCreditToken(saleJSONObject.isNull("creditToken") ? "" : saleJSONObject.getString("creditToken"));
                                        s.setCreditDescription(saleJSONObject.isNull("creditDescription") ? "" : saleJSONObject.getString("creditDescription"));                                  
                                        s.setCustomerPhoneNumber(saleJSONObject.getString("customerPhone"));
                                        s.setStoreCode(saleJSONObject.getString("storeId"));
                                        // invoiceNumber must also parse as an int here, so a
                                        // non-numeric invoice fails the whole reply.
                                        s.setInvoiceNumber(saleJSONObject.getInt("invoiceNumber"));                                   
                                        s.setHdInvoiceNo(saleJSONObject.getString("invoiceNumber"));                                   
                                        s.setSaleId(saleJSONObject.isNull("salesId") ? "" : saleJSONObject.getString("salesId"));                                   
                                        s.setActionComment(saleJSONObject.getString("salesComment"));                                   
                                        s.storeName = (saleJSONObject.getString("storeName"));                                                                         
                                        s.setSaleStaffResponsible( saleJSONObject.getString("soldBy"));                                   
                                        s.setSalesRep(saleJSONObject.isNull("salesResponsible") ? "" : saleJSONObject.getString("salesResponsible"));                                  
                                        java.util.Date dt = df.parse(saleJSONObject.getString("createdAt"));
                                        s.setIsManual(saleJSONObject.getBoolean("isManualSale"));                                   
                                        s.setSaleComment(saleJSONObject.getString("salesComment"));                                   
                                        s.setSalesChannel(saleJSONObject.getString("salesChannel"));
                                        s.setSaleComment(saleJSONObject.getString("salesComment"));
                                        s.setTotalAmount(saleJSONObject.getDouble("totalAmount"));
                                        s.setAmountPaid(saleJSONObject.getDouble("totalAmount"));
                                        s.setParentCompany(companyName);  
                                        // The server's status replaces the local one; null becomes
                                        // PENDING.
                                        s.setSaleStatus(saleJSONObject.isNull("salesOrderStatus") ? SaleStatus.PENDING.name() : saleJSONObject.getString("salesOrderStatus"));
                                      // A present returnApprovedBy always replaces the local
                                      // value, even when it is an empty array; only a change adds
                                      // a notification line.
                                      if (!saleJSONObject.isNull("returnApprovedBy")) {
                                          String approvedBy = JsonArrayToString(saleJSONObject.getJSONArray("returnApprovedBy"));
                                           if (!s.getReturnApprovals().equals(approvedBy)) {
                                                // Each change in an approver or rejector list adds
                                                // one notification line, so one invoice can appear
                                                // several times in the same message.
                                                sbNotification.append("Manual Sale with invoice Number " + invoice + " needs your attention");                                               
                                                sbNotification.append("\n ");
                                           }
                                            s.setReturnApprovals(approvedBy);
                                        }
                                        // returnRejectedBy follows the same rule: present means
                                        // replaced, and a change adds a notification line.
                                        if (!saleJSONObject.isNull("returnRejectedBy")) {
                                                String rejectedBy = JsonArrayToString(saleJSONObject.getJSONArray("returnRejectedBy"));
                                                if (!s.getReturnRejectedBy().equals(rejectedBy)) {
                                                    sbNotification.append("Manual Sale with invoice Number " + invoice + " needs your attention");                                                   
                                                    sbNotification.append("\n ");
                                            }
                                           s.setReturnRejectedBy(rejectedBy);
                                        }
                                        
                                         
                                      

                                        // Return comment and returner default to empty when null.
                                        s.setReturnComment(saleJSONObject.isNull("returnComment") ? "" : saleJSONObject.getString("returnComment"));
                                        s.setReturnedBy(saleJSONObject.isNull("returnedBy") ? "" : saleJSONObject.getString("returnedBy"));
                                        // A null or empty salesApprovedBy leaves the local
                                        // approvals as they are. Only a non-empty list that
                                        // differs replaces them.
                                        if (!saleJSONObject.isNull("salesApprovedBy") && saleJSONObject.getJSONArray("salesApprovedBy").length() > 0) {
                                            String approvals = "";
                                            for (int p = 0; p < saleJSONObject.getJSONArray("salesApprovedBy").length(); p++) {
                                                String t = saleJSONObject.getJSONArray("salesApprovedBy").getString(p).toString();
                                                if (p == 0) {
                                                    approvals = t;
                                                } else {
                                                    approvals = approvals + "," + t;
                                                }
                                            }
                                            if (!s.getApprovals().equals(approvals)) {
                                                sbNotification.append("Manual Sale with invoice Number " + invoice + " needs your attention");                                               
                                                sbNotification.append("\n ");
                                                s.setApprovals(approvals);
                                            }
                                            
                                        }
                                        if (!saleJSONObject.isNull("salesRejectedBy") && saleJSONObject.getJSONArray("salesRejectedBy").length() > 0) {
                                            String rejects = "";
                                            for (int p = 0; p < saleJSONObject.getJSONArray("salesRejectedBy").length(); p++) {
                                                String t = saleJSONObject.getJSONArray("salesRejectedBy").getString(p).toString();
                                                if (p == 0) {
                                                    rejects = t;
                                                } else {
                                                    rejects = rejects + "," + t;
                                                }
                                            }
                                            if (!s.getSalesRejectedBy().equals(rejects)) {
                                                sbNotification.append("Manual Sale with invoice Number " + invoice + " needs your attention");                                               
                                                sbNotification.append("\n ");
                                            s.setSalesRejectedBy(rejects);
                                            }
                                            
                                        }
                                        // Same status mapping as in getSale. Terminal statuses set
                                        // the sync flag, so the sale no longer matches the unsent
                                        // query. CANCELLED becomes Declined, COMPLETED becomes
                                        // Completed, APPROVED becomes Approved, and PENDING with a
                                        // sales id becomes Completed.
                                        if (!saleJSONObject.isNull("salesOrderStatus")) {
                                            if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.COMPLETED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.CANCELLED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.DELETED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.RETURNED.name()) || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.RETURNAPPROVED.name())
                                                    || saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.PENDINGRETURN.name())) {
                                                if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.CANCELLED.name())) {
                                                    s.setManualSaleStatus(ManualPendingStatus.Declined.name());
                                                }
                                                if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.COMPLETED.name())) {
                                                    s.setManualSaleStatus(ManualPendingStatus.Completed.name());
                                                }
                                                s.setSyncFlag(true);
                                            }else if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.APPROVED.name().toUpperCase())) {
                                                s.setManualSaleStatus(ManualPendingStatus.Approved.name());
                                            } else if (saleJSONObject.getString("salesOrderStatus").equals(SaleStatus.PENDING.name().toUpperCase()) && !s.getSaleId().isEmpty()) {
                                                s.setManualSaleStatus(ManualPendingStatus.Completed.name());
                                            }
                                        }
                                        // syncError is taken from the reply; null clears it to
                                        // empty.
                                        s.setSyncError(saleJSONObject.isNull("syncError") ? "" : saleJSONObject.getString("syncError")); 
                                        // A sale still at Created after the mapping moves to
                                        // Pending.
                                        if (s.getManualSaleStatus().equals(ManualPendingStatus.Created.name())) {
                                            s.setManualSaleStatus(ManualPendingStatus.Pending.name());
                                        }
                                        // salesOrderLines is required in each returned sale.
                                        JSONArray linesJson = saleJSONObject.getJSONArray("salesOrderLines");
                                        for (int j = 0; j < linesJson.length(); j++) {
                                            JSONObject lineJ = linesJson.getJSONObject(j);
                                            String itemCodeLine = lineJ.getString("itemId");
                                            // Returned lines are matched by item code, and the
                                            // first local line with that code is updated. Returned
                                            // lines with no local match are ignored.
                                            SaleItem lineItem = s.getSaleItemsList().stream().filter(prdct -> prdct.getItemCode().equals(itemCodeLine)).findAny().orElse(null);
                                            if (lineItem != null) {
                                                lineItem.setLineStatus(lineJ.isNull("lineStatus") ? "" : lineJ.getString("lineStatus"));
                                                // Return quantities are read only for sales the
                                                // server reports as RETURNED.
                                                if (s.getSaleStatus().equals(SaleStatus.RETURNED.name())) {
                                                    lineItem.setReturnQty(lineJ.isNull("returnQty") ? 0f : lineJ.getInt("returnQty"));
                                                }
                                                // Only lines that matched a local line are saved.
                                                toSaveSaleLines.getOriginalList().add(lineItem);
                                            }
                                        }
                                         // Every returned sale is queued, whether or not its lines
                                         // matched.
                                         toSaveSaleList.getOriginalList().add(s);                                                                       
                                     }
                                        // Customers are saved before the sales in both modes.
                                        toCustomerList.update();
                                        // The notification is shown in both modes, once per reply.
                                        if(sbNotification.length() > 0){
                                        Platform.runLater(() -> {
                                        app.mainpage.showNotification(NotificationType.Information,sbNotification.toString(),null);
                                        });
                                         }
                                        // With a callback and a single passed-in sale, nothing is
                                        // saved here. Returned sales and lines are saved only when
                                        // the method selected the sales itself.
                                        if (callback != null) {
                                            if(sale==null){
                                              // Sales are saved before their lines.
                                              toSaveSaleList.update();
                                              toSaveSaleLines.update();
                                               }                                              
                                            // The callback receives Saved on success, whether or
                                            // not anything was written.
                                            Platform.runLater(()->callback.onSuccess("Saved"));                                        
                                        } else {   
                                             toSaveSaleList.update();
                                             toSaveSaleLines.update();
                                            // Compares the sales returned in this reply with every
                                            // sale selected for the call, across all chunks.
                                            sb.append((toSaveSaleList.getOriginalList().size()+"Sale(s) pushed and saved out of "+salesToPush.getOriginalList().size()));
                                            sb.append("\n ");
                                            // Hands the saved sales to the main page so its list
                                            // shows the server state.
                                            Platform.runLater(() -> app.mainpage.updateSalesList(new ArrayList<>(toSaveSaleList.getOriginalList())));
                                        }
                                      
                            }
                            catch(Exception ex){
                               if(callback!=null){
                                   // The number in the text is tranches.size(), the chunk count;
                                   // 25 sales give 3.
                                   Platform.runLater(()->callback.onError((tranches.size()+"Sale(s) pushed and but unable to save with error: "+ex.getMessage())));  
                               }else{

                                System.err.println(ex.getMessage());
                                // Recorded in sbError, which makes the Log's status Failure.
                                sbError.append((tranches.size()+"Sale(s) pushed and but unable to save with error: "+ex.getMessage()));
                                sb.append("\n ");
                                }
                            } 
                    }

                    @Override
                    public void onError(String data) {
                           // In callback mode the error goes to the caller and adds nothing to the
                           // Log text.
                           if(callback!=null){
                                 Platform.runLater(()->callback.onError(data.equals("Read timed out")?READTIMEOUT_ERROR:data));  
                               return; 
                           }
                           // The chunk count goes in front of the error text, as in the
                           // save-failure message.
                           sbError.append((tranches.size()+"Sale(s) unable to push with error:"+data ));
                            sb.append("\n ");
                       
                    }

                    @Override
                    public void onTimeOut(String data) {
                        if(callback!=null){
                            // This callback runs directly, not through Platform.runLater.
                            callback.onError((tranches.size()+"Sale(s) unable to push with error: Timeout"));
                            return;
                        }
                         sbError.append((tranches.size() +"Sale(s) unable to push with error: Timeout"));
                         sb.append("\n ");
                    }  
            }).execute(false);
                    
                }
                                                                                       
                                    // The Log is built from whatever the request callbacks have
                                    // appended to sb and sbError by this point. Any text in
                                    // sbError makes the status Failure.
                                    lg.setDateLog(new java.util.Date());
                                    // Starts the message with the error text, if there is any.
                                    lg.setMsg(!sbError.toString().isEmpty() ? ("Sale Error \n" + sbError.toString()) : "");
                                    // Appends the success text after any error text.
                                    lg.setMsg(!sb.toString().isEmpty() ? lg.getmsg()+ ("\n" + sb.toString()) : lg.getmsg());
                                    lg.setStatus(sbError.toString().isEmpty() ? "Success" : "Failure");
                                    // Re-enables sale pushing in Synchronize. This line is reached
                                    // only when at least one sale was selected.
                                    saleSynced = true;
                                       
                                        
            }else {
                // With no pending sales, the callback receives "Done"; without a callback, the Log
                // records zero sales pushed.
                if (callback != null) {
                    // No sale was selected, so saleSynced was never lowered.
                    Platform.runLater(() -> callback.onSuccess("Done"));
                } else {
                    lg.setDateLog(new java.util.Date());
                    lg.setStatus("Success");
                    lg.setMsg("0 sale pushed to D365");
                }
            }
       }catch(Exception ex){
                if(callback!=null){
                    // In callback mode the caller gets only the sb text.
                    Platform.runLater(()->callback.onError("Sale Error \n"+sb.toString()));  
                }
                lg.setDateLog(new java.util.Date());
                lg.setMsg("Sale Error \n" + sb.toString());
                saleSynced = true;
                // sbError and sb are appended after the heading, each on its own line when
                // non-empty.
                lg.setMsg(!sbError.toString().isEmpty() ? lg.getmsg()+ ("\n" + sbError.toString()) : lg.getmsg());
                lg.setMsg(!sb.toString().isEmpty() ? lg.getmsg() + ("\n" + sb.toString()) : lg.getmsg());
                lg.setStatus("Failure");
        }
        
        // The last sale sync time is saved after every call, whether or not anything was sent or
        // succeeded.
        syncSet.setSaleDateLastSync(new Timestamp(new java.util.Date().getTime()));
        sdl.getOriginalList().add(syncSet);
        try {
            // A save failure is only logged; the Log keeps its status.
            sdl.update();
        } catch (Exception ex) {
            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
        }
        return lg;
    }
    
     /**
      * Posts every pending payment batch in one request. On 200 or 204 every batch is marked
      * Posted and synced, with its error cleared. Any other status leaves the batches pending and
      * records the response body as the error.
      */
     private Log pushPaymentBatch(SyncSetting syncSet) {
        Log lg = new Log(da);
        SyncSettingDataList sdl = new SyncSettingDataList(da);
         String payload="";
        try {
            // Loads the batches to post; each carries its own list of batch sales.
            List<PaymentBatch> list = PaymentBatchDataList.selectAllPendingPostingPaymentBaqtch(da);
           StringBuilder sb = new StringBuilder(); 
           // SaleDateLastSync is what gets stamped here, before anything is sent.
           syncSet.setSaleDateLastSync(new Timestamp(new java.util.Date().getTime()));
           sdl.getOriginalList().add(syncSet);
           String url = syncSet.getBEURL();
           url += "RBatchPayment/CreateBatchPayment";           
            if (list.size() > 0) {               
                  JSONArray jSONArray = new JSONArray();
                  for(PaymentBatch payBatch:list){
                    JSONObject job = new JSONObject();
                    // Batch fields map one to one onto the keys of the posted object.
                    job.put("Code", payBatch.getBatchCode());
                    job.put("BatchUser", payBatch.getBatchUser());
                    job.put("Status", payBatch.getStatus());
                    job.put("StoreCode", payBatch.getStore());
                    job.put("TellerNo", payBatch.getTellerNo());
                    job.put("TotalAmount", payBatch.getAmount());
                    job.put("AmountDeposited", payBatch.getAmountDeposited());
                    job.put("DateCreated", payBatch.getDateCreated());  
                    job.put("Bank", payBatch.getBankName());
                    job.put("BankAccount", payBatch.getAccountNo());
                    job.put("Comment", payBatch.getRemark());
                    job.put("AuditStatus", payBatch.getAmountDeposited()!=payBatch.getAmount()?"Failed":"Pending");
                    JSONArray sales = new JSONArray();
                    for (BatchSale batchSale : payBatch.getBatchSales()) {                       
                        JSONObject jsono = new JSONObject();
                        jsono.put("InvoiceNumber", batchSale.getInvoiceNumber());
                        jsono.put("SalesChannel", batchSale.getSalesChannel());
                        jsono.put("CashAmount", batchSale.getAmount());
                        // BalanceNotCash carries the sale's non-cash amount.
                        jsono.put("BalanceNotCash", batchSale.getAmountNotCash());
                        sales.put(jsono);                                 
                    }
                     job.put("Sales", sales);
                    jSONArray.put(job);
                  }
                 
                    HttpPost httpPost = new HttpPost(url);
                    RequestConfig defaultRequestConfig = RequestConfig.custom()
                            .setConnectTimeout(Santa.connectionTimeOut)
                            .setSocketTimeout(Santa.socketTimeOut)
                            .setConnectionRequestTimeout(Santa.socketTimeOut)
                            .build();
                    CloseableHttpClient httpClient = HttpClients.custom()
                            .setDefaultRequestConfig(defaultRequestConfig)
                            .build();
                    // The body is the whole batch array, encoded as UTF-8.
                    StringEntity stringEntity = new StringEntity(jSONArray.toString(), "UTF-8");
                    httpPost.setEntity(stringEntity);
                    httpPost.setHeader("Content-type", "application/json");
                    try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204){
              
                     BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                        String output;
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((output = br.readLine()) != null) {
                            System.out.println(output);
                            stringBuilder.append(output + "\n");
                        }
                        br.close();
                        String fullError = stringBuilder.toString(); 
                         // An error status with an empty body leaves sb empty, so the call is
                         // reported as Success below.
                         sb.append(fullError);
                    }else{
                     PaymentBatchDataList payDataList=new PaymentBatchDataList(da);
                     // The reply is not examined per batch; a success status settles all of them.
                     list.forEach(val->{
                              val.setSyncFlag(true);
                              val.setSyncError("");
                              val.setStatus(BatchStatusEnum.Posted.name());
                              payDataList.getOriginalList().add(val);
                      });
                      // Saves every batch with its new flag, cleared error and Posted status.
                      payDataList.update();
                    }                               
                    if (sb.toString().isEmpty()) {
                        lg.setDateLog(new java.util.Date());
                        // The count is of batches selected, all of which the success branch
                        // settled.
                        lg.setMsg(list.size() + " Payment Batch  Synchronized with SAP");
                        lg.setStatus("Success");                        
                        // The sync setting is saved on success, on an error status and when
                        // nothing was pending. An exception skips the save.
                        sdl.update();

                    } else {
                        lg.setDateLog(new java.util.Date());
                        lg.setMsg("Payment Batch Error \n" + sb.toString());
                        // The error text is also passed to app.logError.
                        app.logError(sb.toString() + " \n" + payload);
                        lg.setStatus("Failure");                        
                        sdl.update();
                    }
                
                    }
            } else {
                lg.setDateLog(new java.util.Date());
                // Even with nothing pending, app.logError is called.
                app.logError(payload);
                lg.setMsg("0 Payment Batch Synchronized with SAP");
                lg.setStatus("Success");                
                sdl.update();
            }
        } catch (Exception ex) {
            lg.setDateLog(new java.util.Date());
            // An exception skips the sync-setting save and is passed to app.logError.
            lg.setMsg("Payment Batch: " + ex.getMessage());
            app.logError(ex.getMessage() + " \n" + payload);
            lg.setStatus("Failure");           
        }
        return lg;
    }
     
     /**
      * Replaces the SaleChannel table with the channels returned. Here Name is the key and Code is
      * the data. An empty array keeps the existing channels.
      */
     private Log getSalesChannel(SyncSetting syncSet) {
        Log lg = new Log(da);
        List<NameValueObject> list = new ArrayList<>();
        String url = syncSet.getBEURL();
        url += "RMIsc/GetChannels";
        try {
            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                                                                                             
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                String fullError = stringBuilder.toString();
                lg.setDateLog(new java.util.Date());
                lg.setMsg(fullError + "\r\n" + fullError);
                lg.setStatus("Failure");
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();
                String result = stringBuilder.toString();
                // The reply has to be a JSON array; [] from a missing entity changes nothing.
                JSONArray jar = new JSONArray(result);
                if (jar.length() > 0) {
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);
                        NameValueObject channel = new NameValueObject(da);                        
                        // A null Name or Code becomes empty.
                        channel.setKey(jo.isNull("Name") ? "" : jo.getString("Name"));
                        channel.setData(jo.isNull("Code") ? "" :jo.getString("Code"));
                        list.add(channel);
                    }

                   // The old channels are deleted and reinserted only after the whole response has
                   // parsed.
                   StockItemList.deleteAll("SaleChannel", da);
                   // The parsed channels are inserted into the emptied table.
                   StockItemList.insertChannels(list, da);
                    // Set in memory only; saveLocalDb is not called here.
                    objectDb.setLastSalesChannel(new java.util.Date());
                    lg.setDateLog(new java.util.Date());
                    // The count is of channels parsed and inserted.
                    lg.setMsg(Integer.toString(list.size()) + " Sales Channels Loaded from SAP");
                    lg.setStatus("Success");
                    }
            }
            }
        } catch (Exception e) {
            lg.setDateLog(new java.util.Date());
            lg.setStatus("Failure");
            lg.setMsg(e.getMessage());
        }
        return lg;
    }
     
     /**
      * Merges accounts into the local Account table. An entry equal to a stored one updates it,
      * other entries are appended, and nothing is removed.
      */
     private Log getAccount(SyncSetting syncSet) {
        Log lg = new Log(da);
        List<Account> list = new ArrayList<>();
        String url = syncSet.getBEURL();
        url += "RMIsc/GetAccounts";
        try {
            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                                                                                             
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                String fullError = stringBuilder.toString();
                    lg.setDateLog(new java.util.Date());
                    lg.setMsg(fullError + "\r\n" + fullError);
                    lg.setStatus("Failure");
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();
                String result = stringBuilder.toString();
                JSONArray jar = new JSONArray(result);
                if (jar.length() > 0) {
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);
                        Account account = new Account(da);                        
                        account.setName(jo.isNull("AccountName") ? "" : jo.getString("AccountName"));
                        account.setAccNumber(jo.isNull("AccountNumber") ? "" :jo.getString("AccountNumber"));
                        list.add(account);
                    }
                    
                    AccountDataList accountDataList = new AccountDataList(da);
                    // All stored accounts are loaded once; each reply entry is then matched in
                    // memory.
                    accountDataList.selectAll("Select * from Account", da.getEmptyParameterValues());
                    for(Account acc:list){
                    // Matching relies on Account.equals.
                    Account found = accountDataList.getOriginalList().stream().filter(p->p.equals(acc)).findAny().orElse(null);
                       if(found != null){
                           // A match is overwritten with the reply's number and name.
                           found.setAccNumber(acc.getAccNumber());
                           found.setName(acc.getName());
                       }else{
                           accountDataList.getOriginalList().add(acc);
                       }                    
                    }
                    // Matched and new accounts are saved together.
                    accountDataList.update();                    
                    lg.setDateLog(new java.util.Date());
                    lg.setMsg(Integer.toString(list.size()) + " Account Information List Synchronized from SAP");
                    lg.setStatus("Success");                   
                    
                    }
            }
            }
        } catch (Exception e) {
            lg.setDateLog(new java.util.Date());
            lg.setStatus("Failure");
            lg.setMsg(e.getMessage());
        }
        return lg;
    }
     
    
     /**
      * Merges sales employees into the local Employee table the same way: a match by
      * Employee.equals is updated, other entries are appended, and nothing is removed.
      */
     private Log getB2BEmployees(SyncSetting syncSet) {
        Log lg = new Log(da);
        List<Employee> list = new ArrayList<>();
        String url = syncSet.getBEURL();
        url += "RMIsc/GetSalesEmployees";
        try {
            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                                                                                             
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                String fullError = stringBuilder.toString();
                lg.setDateLog(new java.util.Date());
                lg.setMsg(fullError + "\r\n" + fullError);
                lg.setStatus("Failure");
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();
                String result = stringBuilder.toString();
                JSONArray jar = new JSONArray(result);
                if (jar.length() > 0) {
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);
                        Employee employee = new Employee(da);                        
                        // EmpID and EmpName fill the id and name; null gives an empty string.
                        employee.setEmpId(jo.isNull("EmpID") ? "" : jo.getString("EmpID"));
                        employee.setEmpName(jo.isNull("EmpName") ? "" :jo.getString("EmpName"));
                        list.add(employee);
                    }
                    
                    EmployeeDataList employeeDataList = new EmployeeDataList(da);
                    // All stored employees are loaded once and matched in memory.
                    employeeDataList.selectAll("Select * from Employee", da.getEmptyParameterValues());
                    for(Employee employee:list){
                    // Matching relies on Employee.equals.
                    Employee found = employeeDataList.getOriginalList().stream().filter(p->p.equals(employee)).findAny().orElse(null);
                       if(found != null){
                           found.setEmpId(employee.getEmpId());
                           found.setEmpName(employee.getEmpName());
                       }else{
                           employeeDataList.getOriginalList().add(employee);
                       }
                    
                    }
                    // Updated and appended employees are saved together.
                    employeeDataList.update(); 
                   
                    lg.setDateLog(new java.util.Date());
                    lg.setMsg(Integer.toString(list.size()) + " Employee List Synchronized with SAP");
                    lg.setStatus("Success");
                    }
            }
            }
        } catch (Exception e) {
            lg.setDateLog(new java.util.Date());
            lg.setStatus("Failure");
            lg.setMsg(e.getMessage());
        }
        return lg;
    }
     
     /**
      * Fetches the full item list and passes it to insertAllYudalaProduct. On success the Log is
      * returned without a date, message or status.
      */
     private Log getAllYudalaProduct(SyncSetting syncSet) {
        Log lg=new Log(da);
        try {
            // Requests every item, with no lastSyncDate parameter, unlike loadYuproductDated.
            HttpGet httpGet = new HttpGet(syncSet.getBEURL() + "rProduct/GetSAPItems");
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204){
              
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                String fullError = stringBuilder.toString();
                lg.setDateLog(new java.util.Date());
                lg.setMsg(fullError);
                lg.setStatus("Failure");
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();
                String result = stringBuilder.toString();
                JSONArray jar = new JSONArray(result);
                // An empty array leaves the Log with nothing set, the same as success.
                if (jar.length() > 0) {
                    List<StockItemData> list=new ArrayList<>();
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);
                        StockItemData stkData = new StockItemData();
                        stkData.setDescription(!jo.isNull("ItemName") ? jo.getString("ItemName") : "");
                        stkData.setItemCode(!jo.isNull("ItemCode") ? jo.getString("ItemCode") : "");
                        list.add(stkData);
                    }
                    // Unlike loadYuproductDated, app.Products and the one-time flag are not
                    // touched.
                    StockItemList.insertAllYudalaProduct(list, da);
                } 
            }
            }
        } catch (Exception ex) {
            // Only an exception marks the Log as Failure; an error status also sets Failure above.
            lg.setDateLog(new java.util.Date());
            lg.setMsg(ex.getMessage());
            lg.setStatus("Failure");
        }
        return lg;
    }
     
    
}
