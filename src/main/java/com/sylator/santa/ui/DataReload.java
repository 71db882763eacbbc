/*
 * Reloads reference data into the app's local database, either through SyncData calls started from
 * six buttons or through direct HTTP GET requests whose JSON bodies are parsed and written through
 * da. A button press reaches wrapper, which puts a progress panel on the stack pane, queues it in
 * progressBoxes and runs one loader on a background Service task. The loaders report through
 * callBack, which moves to the FX thread, removes the oldest queued panel and shows a
 * notification. On success callBack also saves objectDb and redraws the labels with updateLastDay.
 * Most of the HTTP loaders set a date stamp on objectDb just before their success report.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.Account;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.Employee;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.ObjectDb;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDataList;
import com.sylator.santa.list.EmployeeDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.JDBCType;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that reloads reference data from the backend into the local database, one button per data
 * kind, and shows when each kind was last updated.
 */
public class DataReload extends UIParent {
    /**
     * Reassigned by wrapper to each newly built progress panel, so after any load starts it refers
     * to the newest panel.
     */
    @FXML
    VBox box;
    /**
     * Each of these six buttons is bound in the constructor to one Loadable value, and a click
     * reaches its loader only through wrapper.
     */
    @FXML
    private Button btnSR, btnBank, btnPT, btnPM, btnDim, btnStore;
    /**
     * Their text is set only by updateLastDay, which runs once at construction and again after
     * each successful load.
     */
    @FXML
    private Label lblStore, lblBank, lblSR, lblPT, lblPM;
    /**
     * Hosts the progress panels that wrapper adds and callBack removes; a panel added last is
     * drawn over the pane's existing children.
     */
    @FXML
    StackPane stackPane;
    /**
     * Set to the same panel as box on each wrapper call, so it also holds only the most recent
     * panel.
     */
    VBox progressContainer;
    /**
     * A first-in, first-out queue of panels still on screen. wrapper appends one per load and
     * callBack polls the head, so panels leave in the order they were added, whichever load
     * finishes first. With two loads in flight, the one that ends first removes the older panel.
     */
    private final ArrayDeque<VBox> progressBoxes = new ArrayDeque<>();
    /**
     * Holds the last-update stamps. updateLastDay reads it, the HTTP loaders set stamps on it
     * after storing their data, and callBack saves it after a success.
     */
    ObjectDb objectDb;
    /**
     * Created and filled with every store row in the constructor. loadBaseData builds its own
     * separate StoreDataList and does not refresh this one.
     */
    @FXML
    StoreDataList storeDataList;

    /**
     * The buttons and labels are used right after super, so the layout named there must supply
     * every one of them, or the calls below throw NullPointerException. The loaders later read
     * santa.currentUser and santa.syncSetting, so both must be set before any button is pressed.
     */
    public DataReload(Santa app) throws Exception {
        super("DataReload.fxml", app);
        title = "Data Reload";
        // The store list is read once here, before any reload can change the Store table.
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        // With no saved local copy a new ObjectDb is used, so every stamp is null and every label
        // reads "Unknown" until a load succeeds.
        objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();
        // The labels are drawn once here from the stamps just loaded; every later redraw comes
        // from callBack after a success.
        updateLastDay();
        // Each handler only hands a Loadable to wrapper, so the click returns at once and the
        // fetch itself runs off the FX thread.
        btnStore.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                wrapper(Loadable.Store);
            }
        });
        // btnSR maps to SalesResponsible, whose loader fetches employees through
        // SyncData.getEmployee.
        btnSR.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                wrapper(Loadable.SalesResponsible);
            }
        });
        // btnPM runs the payment method load, backed by SyncData.getPaymentModes.
        btnPM.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                wrapper(Loadable.PaymentMethod);
            }
        });
        // btnBank runs loadBank, which sets no stamp, while lblBank shows the account stamp that
        // only loadAccount sets.
        btnBank.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                wrapper(Loadable.Bank);
            }
        });
        // btnPT runs the payment term load through SyncData.getPaymentTerms.
        btnPT.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                wrapper(Loadable.PaymentTerm);
            }
        });
        // btnDim runs the dimension load; updateLastDay has no label for dimensions.
        btnDim.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                wrapper(Loadable.Dimension);
            }
        });
    }

    /**
     * Each label shows its objectDb stamp as day/month/year, or "Unknown" when the stamp is null.
     * The pairing is by stamp, not by label name: lblSR shows the B2B stamp, lblPM the sales
     * channel stamp and lblPT the YuProduct stamp.
     */
    void updateLastDay() {
        // A new SimpleDateFormat is built for each label, so no formatter instance is shared. The
        // pattern writes a two-digit day and month and a four-digit year, separated by slashes.
        lblBank.setText(objectDb.getLastUpdateAccount() == null ? "Unknown" : new SimpleDateFormat("dd/MM/yyyy").format(objectDb.getLastUpdateAccount()));
        // No method in this class sets the store stamp, so this label shows only what the loaded
        // objectDb held.
        lblStore.setText(objectDb.getLastUpdateStores() == null ? "Unknown" : new SimpleDateFormat("dd/MM/yyyy").format(objectDb.getLastUpdateStores()));
        lblSR.setText(objectDb.getLastUpdateB2B() == null ? "Unknown" : new SimpleDateFormat("dd/MM/yyyy").format(objectDb.getLastUpdateB2B()));
        lblPM.setText(objectDb.getLastSalesChannel() == null ? "Unknown" : new SimpleDateFormat("dd/MM/yyyy").format(objectDb.getLastSalesChannel()));
        lblPT.setText(objectDb.getLastUpdateYuProduct() == null ? "Unknown" : new SimpleDateFormat("dd/MM/yyyy").format(objectDb.getLastUpdateYuProduct()));
    }


    /**
     * Shows an indeterminate bar over the stack pane and runs the chosen loader in a Service, off
     * the FX thread. The loader reports back through callBack, which removes the bar.
     */
    public void wrapper(Loadable load) {
        //synchronise items
        final JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setMinHeight(10);

        // Minus one puts the bar in indeterminate mode.
        progressIndicator.setProgress(-1f);

        // Each call builds a new panel and overwrites box and progressContainer, so the queue is
        // the only record of every panel still shown.
        box = new VBox(progressIndicator);

        box.setAlignment(Pos.
                CENTER);
        progressContainer = box;
        // The panel is queued before it is shown, and callBack later takes panels from the head of
        // this queue.
        progressBoxes.add(box);

        // Added last, the panel sits on top of the stack pane's existing content until callBack
        // removes it.
        stackPane.getChildren().

                add(box);


        // A new Service per call lets several loads run side by side. Service.start must be called
        // on the FX thread, which holds when wrapper runs from one of the button handlers.
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                // The Service calls createTask on the FX thread when it starts; only call then
                // runs on the background thread.
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // Supplier, NewYuProductDated and LoadStoreConfig have no case here and
                        // reach the default branch, which loads nothing.
                        switch (load) {
                            // Each case calls its loader directly on the worker thread; the
                            // loader, not this task, reports the outcome through callBack.
                            case Store: {
                                loadStore();
                                break;
                            }
                            case SalesResponsible: {
                                loadSR();
                                break;
                            }
                            case PaymentTerm: {
                                loadPT();
                                break;
                            }
                            case Bank: {
                                loadBank();
                                break;
                            }
                            case Dimension: {
                                loadDimension();
                                break;
                            }
                            case PaymentMethod: {
                                loadPM();
                                break;
                            }
                            default:
                                break;
                        }


                        // The result is always null and the Service state is never read; the
                        // outcome reaches the screen only through callBack.
                        return null;
                    }
                };
            }
        };

        // The task never calls updateProgress, so the bound progress stays indeterminate until the
        // bar is removed.
        progressIndicator.progressProperty().

                bind(service.
                        progressProperty());
        // start hands the task to a background thread and returns at once to the button handler.
        service.

                start();

    }

    /**
     * The SyncData loaders share one shape: error, timeout and thrown exceptions all end in
     * callBack with a message, and success ends in callBack(null). None of them sets a date stamp
     * here.
     */
    private void loadSR() {
        // A new SyncData is built for each load from santa, da and the current user's parent
        // company. A missing current user throws here and is handled by the catch below.
        try {
            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
            // Whether onError, onTimeOut or onSuccess runs on this worker thread or later on
            // another is left to SyncData; callBack moves to the FX thread in either case.
            syncData.getEmployee(da, new IDBEntity<Employee>() {
                @Override
                public void onError(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onTimeOut(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onSuccess(ObservableList<Employee> data) {
                    // The fetched list is not used here; only the fact of success is passed on, so
                    // no stamp changes for this load.
                    DataReload.this.callBack(null);
                }
            });
        } catch (Exception ex) {
            // The exception is both logged and shown: the notification carries only its message,
            // while the log keeps the stack trace.
            Logger.getLogger(DataReload.class.getName()).log(Level.SEVERE, null, ex);
            callBack(ex.getMessage());
        }
    }

    /**
     * Same shape as loadSR, with payment modes fetched as name-value entries.
     */
    private void loadPM() {
        try {
            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
            syncData.getPaymentModes(da, new IDBEntity<NameValueObject>() {
                @Override
                public void onError(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onTimeOut(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onSuccess(ObservableList<NameValueObject> data) {
                    DataReload.this.callBack(null);
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(DataReload.class.getName()).log(Level.SEVERE, null, ex);
            callBack(ex.getMessage());
        }
    }

    /**
     * Same shape as loadSR, fetching dimension entries as name-value objects through
     * getDimenssions.
     */
    private void loadDimension() {
        try {
            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
            syncData.getDimenssions(da, new IDBEntity<NameValueObject>() {
                @Override
                public void onError(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onTimeOut(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onSuccess(ObservableList<NameValueObject> data) {
                    DataReload.this.callBack(null);
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(DataReload.class.getName()).log(Level.SEVERE, null, ex);
            callBack(ex.getMessage());
        }
    }

    /**
     * Same shape as loadSR, except the fetch also receives a store code and the result is typed as
     * AccountDetail.
     */
    private void loadBank() {
        try {
            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
            // The bank fetch is scoped to the parent company's store code.
            syncData.getBank(da, santa.currentUser.getParentCompany().getStoreCode(), new IDBEntity<AccountDetail>() {
                @Override
                public void onError(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onTimeOut(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onSuccess(ObservableList<AccountDetail> data) {
                    DataReload.this.callBack(null);
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(DataReload.class.getName()).log(Level.SEVERE, null, ex);
            callBack(ex.getMessage());
        }
    }

    /**
     * Same shape as loadSR, with payment terms fetched as name-value entries.
     */
    private void loadPT() {
        try {
            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
            syncData.getPaymentTerms(da, new IDBEntity<NameValueObject>() {
                @Override
                public void onError(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onTimeOut(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onSuccess(ObservableList<NameValueObject> data) {
                    DataReload.this.callBack(null);
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(DataReload.class.getName()).log(Level.SEVERE, null, ex);
            callBack(ex.getMessage());
        }
    }


    /**
     * Public, unlike the other SyncData loaders, and otherwise the same shape; it fetches
     * locations as Store entities.
     */
    public void loadStore() {
        try {
            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
            syncData.getLocations(da, new IDBEntity<Store>() {
                @Override
                public void onError(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onTimeOut(String data) {
                    DataReload.this.callBack(data);
                }

                @Override
                public void onSuccess(ObservableList<Store> data) {
                    DataReload.this.callBack(null);
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(DataReload.class.getName()).log(Level.SEVERE, null, ex);
            callBack(ex.getMessage());
        }
    }

    /**
     * Fetches sales employees and merges them into the local Employee table, then stamps the B2B
     * update date.
     */
    public void loadB2B() {


        // Every parsed employee is collected before the table is touched, so a JSON error partway
        // through the array changes nothing stored.
        List<Employee> list = new ArrayList<>();
        // getBEURL() must end with a slash, because the path is appended without one.
        String url = santa.syncSetting.getBEURL();
        url += "RMIsc/GetSalesEmployees";

        try {


            // A fresh client is built for each call with the shared timeouts, and
            // try-with-resources closes it along with the response.
            HttpGet httpGet = new HttpGet(url);
            // The connection request timeout reuses the socket timeout value.
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

            // Both 200 and 204 take the success branch, where an answer without a body reports
            // no data; any other status sends the response body to callBack as the error text,
            // one line per body line.
            if (response.getStatusLine().getStatusCode() != 200
                    && response.getStatusLine().getStatusCode() != 204) {

                // An error body is read line by line, echoed to standard output and joined with a
                // newline after each line: a body with the lines x and y becomes "x\ny\n", which
                // callBack shows as the error.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                callBack(stringBuilder.toString());
            } else if (response.getEntity() == null) {
                callBack("No data found");
            } else {
                // The success body is read the same way, so the parser sees the original lines
                // joined with newlines, which JSON treats as whitespace.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                // The connection manager is shut down once the body is read; try-with-resources
                // still closes the response and client when the block exits.
                httpClient.getConnectionManager().shutdown();

                // The body must be a JSON array at its top level, or this throws and the catch
                // shows the parser's message.
                JSONArray jar = new JSONArray(stringBuilder.toString());
                // An empty array skips the merge and leaves the B2B stamp as it was.
                if (jar.length() > 0) {

                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);

                        Employee employee = new Employee(da);

                        // A null field is stored as an empty string, never as null.
                        employee.setEmpId(jo.isNull("EmpID") ? "" : jo.getString("EmpID"));
                        // isNull is also true for a missing key, so an entry without EmpName is
                        // stored with an empty name.
                        employee.setEmpName(jo.isNull("EmpName") ? "" : jo.getString("EmpName"));

                        list.add(employee);

                    }
                    // Every Employee row is loaded so the merge can look for matches in memory
                    // rather than querying once per employee.
                    EmployeeDataList employeeDataList = new EmployeeDataList(da);
                    employeeDataList.selectAll("Select * from Employee", da.getEmptyParameterValues());
                    // A merge, not a replace: local rows that equal a fetched one get its id and
                    // name, fetched rows with no match are appended, and local rows the server no
                    // longer sends stay. What counts as a match is Employee.equals.
                    for (Employee employee : list) {
                        // findAny on this sequential stream returns the first local row that
                        // equals the fetched one. The scan is linear for each fetched employee, so
                        // 100 fetched against 500 stored costs up to 50,000 equals calls.
                        Employee found = employeeDataList.getOriginalList().stream().filter(p -> p.equals(employee)).findAny().orElse(null);
                        if (found != null) {
                            found.setEmpId(employee.getEmpId());
                            found.setEmpName(employee.getEmpName());
                        } else {
                            employeeDataList.getOriginalList().add(employee);
                        }
                    }
                    // The merged list is written back in one call after all edits, so a failure in
                    // the loop above stores nothing.
                    employeeDataList.update();

                    // The stamp changes only in memory here; callBack(null) then saves objectDb
                    // and redraws lblSR from it.
                    objectDb.setLastUpdateB2B(new Date());

                    callBack(null);
                }

            }
            }
        } catch (Exception e) {
            // Any failure, whether in the request, reading the body, parsing or the database
            // write, reaches the user as the exception's message.
            callBack(e.getMessage());
        }

    }


    /**
     * Refreshes all base data lookup types, warehouses included, from one GetBaseData response.
     */
    public void loadBaseData() {
        // Unlike the other HTTP loaders, this one writes inside an explicit da transaction and
        // sets no objectDb stamp.
        String url = santa.syncSetting.getBEURL();
        // Collects the name-value rows of every lookup type in the response for a single insert at
        // the end.
        List<NameValueObject> baseDataList=new ArrayList<>();
        url += "RMIsc/GetBaseData";

        try {


            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

            // Status handling matches loadB2B: only 200 and 204 reach the parsing branch, and any
            // other status shows the body as the error.
            if (response.getStatusLine().getStatusCode() != 200
                    && response.getStatusLine().getStatusCode() != 204) {

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                callBack(stringBuilder.toString());
            } else if (response.getEntity() == null) {
                callBack("No data found");
            } else {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();

                // The body must be a single JSON object that holds one array for each lookup type.
                JSONObject baseData = new JSONObject(stringBuilder.toString());
                // All nine getJSONArray calls run before any delete, so a response missing any one
                // of these keys throws, lands in the catch below and leaves every local table as
                // it was.
                if (baseData != null) {

                    JSONArray suppliersArray=baseData.getJSONArray("Suppliers");
                    JSONArray CostCentresArray=baseData.getJSONArray("CostCentres");
                    JSONArray TaxCodesArray=baseData.getJSONArray("TaxCodes");
                    JSONArray CurrenciesArray=baseData.getJSONArray("Currencies");
                    JSONArray BanksArray=baseData.getJSONArray("Banks");
                    JSONArray PaymentTermsArray=baseData.getJSONArray("PaymentTerms");
                    JSONArray WarehousesArray=baseData.getJSONArray("Warehouses");
                    JSONArray ItemGroupArray=baseData.getJSONArray("ItemGroups");
                    JSONArray ManufacturersArray=baseData.getJSONArray("Manufacturers");


                    // Each section deletes the stored rows of its own type only when the server
                    // sent at least one entry of that type; an empty array keeps the old rows. The
                    // deletes run here, as each array is read, while the new rows are held in
                    // baseDataList and inserted together by insertBatch at the end. All of it runs
                    // in one transaction, so a failure on the way puts the old rows back.
                    da.makeConnection();
                    da.start();
                    if (suppliersArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        // The stored suppliers are deleted before this array is parsed; if a later
                        // entry or section fails, the rollback in the catch is what brings them
                        // back.
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.Supplier.name())}   , da);
                        for (int i = 0; i < suppliersArray.length(); i++) {
                            JSONObject jo = suppliersArray.getJSONObject(i);

                            NameValueObject obj = new NameValueObject(da);

                            // A supplier is kept only when it has both an id and a non-empty name;
                            // entries failing that are dropped without notice.
                            if(!jo.isNull("VendorId") && !jo.isNull("VendorName") && !jo.getString("VendorName").isEmpty()) {
                                // The condition above means both ternaries take their getString
                                // branch, so neither the key nor the data is the empty fallback.
                                obj.setKey(jo.isNull("VendorId") ? "" : jo.getString("VendorId"));
                                obj.setData(jo.isNull("VendorName") ? "" : jo.getString("VendorName"));
                                obj.setType(NameValueObjectType.Supplier.name());

                                nameValueObjects.add(obj);
                            }

                        }
                        baseDataList.addAll(nameValueObjects);

                    }


                    // Cost centres, tax codes, currencies and manufacturers all keep an entry when
                    // Code is present and store Name as its data, with an empty string when Name
                    // is null or missing.
                    if (CostCentresArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.CostCentre.name())}   , da);
                        for (int i = 0; i < CostCentresArray.length(); i++) {
                            JSONObject jo = CostCentresArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            // With Code checked non-null, the key is always the Code string; only
                            // the data can fall back to an empty string.
                            if(!jo.isNull("Code")) {
                                obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                obj.setType(NameValueObjectType.CostCentre.name());

                                nameValueObjects.add(obj);
                            }

                        }
                        baseDataList.addAll(nameValueObjects);

                    }


                    if (TaxCodesArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.TaxCodes.name())}   , da);
                        for (int i = 0; i < TaxCodesArray.length(); i++) {
                            JSONObject jo = TaxCodesArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            if(!jo.isNull("Code")) {
                                obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                obj.setType(NameValueObjectType.TaxCodes.name());

                                nameValueObjects.add(obj);
                            }

                        }

                        baseDataList.addAll(nameValueObjects);

                    }

                    if (CurrenciesArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.Currencies.name())}   , da);
                        for (int i = 0; i < CurrenciesArray.length(); i++) {
                            JSONObject jo = CurrenciesArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            if(!jo.isNull("Code")) {
                                obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                obj.setType(NameValueObjectType.Currencies.name());

                                nameValueObjects.add(obj);
                            }

                        }

                        baseDataList.addAll(nameValueObjects);

                    }


                    if (BanksArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.Banks.name())}   , da);
                        for (int i = 0; i < BanksArray.length(); i++) {
                            JSONObject jo = BanksArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            if(!jo.isNull("BankCode")) {
                                // Only the key is trimmed: a code " B1 " is stored as "B1", while
                                // the bank name keeps any spaces it has.
                                obj.setKey(jo.isNull("BankCode") ? "" : jo.getString("BankCode").trim());
                                obj.setData(jo.isNull("BankName") ? "" : jo.getString("BankName"));
                                obj.setType(NameValueObjectType.Banks.name());

                                if(obj.getKey().equals("CITI Bank")){
                                    System.out.println("ob");
                                }

                                // skip bank codes already added (case-insensitive)
                                if(nameValueObjects.stream().filter(c->c.getKey().equalsIgnoreCase(obj.getKey())).findAny().orElse(null)==null) {
                                    // The first occurrence wins. For codes "B1" and then "b1",
                                    // only the "B1" entry and its name are kept.
                                    nameValueObjects.add(obj);
                                }
                            }

                        }

                        baseDataList.addAll(nameValueObjects);

                    }


                    // Payment terms and item groups take their data from Description rather than
                    // Name; the entry rule is otherwise the same.
                    if (PaymentTermsArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.PaymentTerm.name())}   , da);
                        for (int i = 0; i < PaymentTermsArray.length(); i++) {
                            JSONObject jo = PaymentTermsArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            if(!jo.isNull("Code")) {
                                obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                obj.setData(jo.isNull("Description") ? "" : jo.getString("Description"));
                                obj.setType(NameValueObjectType.PaymentTerm.name());

                                nameValueObjects.add(obj);
                            }

                        }
                        baseDataList.addAll(nameValueObjects);

                    }

                    if (ItemGroupArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.ItemGroups.name())}   , da);
                        for (int i = 0; i < ItemGroupArray.length(); i++) {
                            JSONObject jo = ItemGroupArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            if(!jo.isNull("Code")) {
                                obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                obj.setData(jo.isNull("Description") ? "" : jo.getString("Description"));
                                obj.setType(NameValueObjectType.ItemGroups.name());

                                nameValueObjects.add(obj);
                            }

                        }

                        baseDataList.addAll(nameValueObjects);

                    }


                    // Warehouses do not go through baseDataList: the whole Store table is emptied
                    // and refilled through its own list's update(), so this part is stored before
                    // the batch insert at the end.
                    if (WarehousesArray.length() > 0) {

                        // This local list hides the storeDataList field, so the field's rows
                        // loaded in the constructor are not touched here.
                        StoreDataList storeDataList=new StoreDataList(da);
                        StockItemList.deleteAll("Store", da);
                        for (int i = 0; i < WarehousesArray.length(); i++) {
                            JSONObject jo = WarehousesArray.getJSONObject(i);


                            Store store = new Store(da);
                            // Only Code and Name are set; every other Store field keeps whatever
                            // new Store(da) gives it.
                            if(!jo.isNull("Code")) {
                                store.setCode(jo.isNull("Code") ? "" : jo.getString("Code"));
                                store.setName(jo.isNull("Name") ? "" : jo.getString("Name"));

                                storeDataList.getOriginalList().add(store);
                            }

                        }

                        storeDataList.update();

                    }


                    if (ManufacturersArray.length() > 0) {

                        List<NameValueObject> nameValueObjects=new ArrayList<>();
                        StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.Manufacturers.name())}   , da);
                        for (int i = 0; i < ManufacturersArray.length(); i++) {
                            JSONObject jo = ManufacturersArray.getJSONObject(i);


                            NameValueObject obj = new NameValueObject(da);
                            if(!jo.isNull("Code")) {
                                obj.setKey(jo.isNull("Code") ? "" : jo.getString("Code"));
                                obj.setData(jo.isNull("Name") ? "" : jo.getString("Name"));
                                obj.setType(NameValueObjectType.Manufacturers.name());

                                nameValueObjects.add(obj);
                            }

                        }

                        baseDataList.addAll(nameValueObjects);

                    }

                    // One batch for every lookup type collected above; the success notice follows
                    // only if it returns without throwing.
                    NameValueObject.insertBatch(baseDataList, da);
                    // The transaction is closed here only after every delete, the warehouse update
                    // and the batch insert have returned; an exception before this point goes to
                    // the catch, which rolls back.
                    da.end();
                    callBack(null);
                } else{
                    callBack("No data found");}

            }
            }
        } catch (Exception e) {
            // rollBack runs for every caught exception, including ones raised before da.start,
            // such as a failed request or a missing array key.
            da.rollBack();
            callBack(e.getMessage());
        }

    }


    /**
     * Fetches accounts and merges them into the local Account table, then stamps the account
     * update date.
     */
    public void loadAccount() {

        // Same request and status handling as loadB2B, against the accounts path.
        List<Account> list = new ArrayList<>();
        String url = santa.syncSetting.getBEURL();
        url += "RMIsc/GetAccounts";

        try {


            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

            if (response.getStatusLine().getStatusCode() != 200
                    && response.getStatusLine().getStatusCode() != 204) {

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                callBack(stringBuilder.toString());
            } else if (response.getEntity() == null) {
                callBack("No data found");
            } else {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();

                // An array of objects with AccountName and AccountNumber is expected; fields that
                // are null or missing become empty strings.
                JSONArray jar = new JSONArray(stringBuilder.toString());
                if (jar.length() > 0) {

                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);

                        Account account = new Account(da);
                        account.setName(jo.isNull("AccountName") ? "" : jo.getString("AccountName"));
                        account.setAccNumber(jo.isNull("AccountNumber") ? "" : jo.getString("AccountNumber"));

                        list.add(account);

                    }

                    AccountDataList accountDataList = new AccountDataList(da);
                    accountDataList.selectAll("Select * from Account", da.getEmptyParameterValues());
                    // Same merge as in loadB2B: matches by Account.equals are updated in place,
                    // new accounts are appended, and accounts missing from the response are kept.
                    for (Account acc : list) {
                        // Equality decides the match, and both the name and the number are then
                        // overwritten, so a matching local account takes the fetched values.
                        Account found = accountDataList.getOriginalList().stream().filter(p -> p.equals(acc)).findAny().orElse(null);
                        if (found != null) {
                            found.setAccNumber(acc.getAccNumber());
                            found.setName(acc.getName());
                        } else {
                            accountDataList.getOriginalList().add(acc);
                        }
                    }
                    accountDataList.update();

                    // lblBank shows this stamp once callBack has saved it and redrawn the labels.
                    objectDb.setLastUpdateAccount(new Date());

                    callBack(null);
                }

            }
            }
        } catch (Exception e) {
            callBack(e.getMessage());
        }

    }

    /**
     * Fetches sales channels, replaces the local channel table with them and stamps the sales
     * channel date.
     */
    public void loadSalesChannel() {

        // The full channel list is built first, and the stored channels are replaced only after
        // the whole array has parsed.
        List<NameValueObject> list = new ArrayList<>();
        String url = santa.syncSetting.getBEURL();
        url += "RMIsc/GetChannels";

        try {


            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

            if (response.getStatusLine().getStatusCode() != 200
                    && response.getStatusLine().getStatusCode() != 204) {

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                callBack(stringBuilder.toString());
            } else if (response.getEntity() == null) {
                callBack("No data found");
            } else {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();

                JSONArray jar = new JSONArray(stringBuilder.toString());
                if (jar.length() > 0) {

                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);

                        NameValueObject channel = new NameValueObject(da);
                        // Name goes into the key and Code into the data, the other way round from
                        // the base data entries.
                        channel.setKey(jo.isNull("Name") ? "" : jo.getString("Name"));
                        channel.setData(jo.isNull("Code") ? "" : jo.getString("Code"));

                        list.add(channel);

                    }

                    // Unlike the account and employee merges, channels are replaced: the table is
                    // emptied, then refilled from this response only.
                    StockItemList.deleteAll("SaleChannel", da);
                    StockItemList.insertChannels(list, da);
                    // lblPM shows this stamp after the success callBack.
                    objectDb.setLastSalesChannel(new Date());

                    callBack(null);
                }

            }
            }
        } catch (Exception e) {
            callBack(e.getMessage());
        }

    }


    /**
     * Fetches items, stores them through insertAllYudalaProduct, replaces the in-memory product
     * list and stamps the YuProduct date.
     */
    public void loadYuProduct() {
        //Products
        try {
            // Items come from a different path prefix than the other HTTP loaders; the timeouts
            // and status handling are the same.
            HttpGet httpGet = new HttpGet(santa.syncSetting.getBEURL() + "rProduct/GetSAPItems");
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                callBack(stringBuilder.toString());
            } else if (response.getEntity() == null) {
                callBack("No data found");
            } else {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();

                JSONArray jar = new JSONArray(stringBuilder.toString());
                if (jar.length() > 0) {
                    List<StockItemData> list = new ArrayList<>();
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);

                        // StockItemData is created without da, unlike the other entities here; it
                        // reaches the database only through insertAllYudalaProduct.
                        StockItemData stkData = new StockItemData();

                        stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                        stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));

                        list.add(stkData);

                    }

                    // The database is written before the in-memory list; if this throws,
                    // santa.Products and the stamp stay as they were.
                    StockItemList.insertAllYudalaProduct(list, da);
                    // clear plus addAll keeps the same list instance, so code holding a reference
                    // to santa.Products sees the new items.
                    if (list.size() > 0) {
                        // Each array element adds one entry, so the size check holds whenever this
                        // branch runs. The swap is posted before callBack's own runLater, and
                        // runLater runs work in posting order, so the list is refreshed before the
                        // success notice.
                        Platform.runLater(() -> {
                            santa.Products.clear();
                            santa.Products.addAll(list);
                        });
                    }
                    // lblPT shows this stamp after the success callBack.
                    objectDb.setLastUpdateYuProduct(new Date());

                    callBack(null);
                }

            }
            }
        } catch (Exception ex) {
            callBack(ex.getMessage());
        }

    }


    /**
     * Fetches suppliers and replaces the stored Supplier entries with them, then stamps the
     * supplier date.
     */
    public void loadSupplier() {
        try {
            // Writes the same Supplier-typed name-value rows as loadBaseData, using the same rule
            // for which entries to keep.
            HttpGet httpGet = new HttpGet(santa.syncSetting.getBEURL() + "RMIsc/GetSuppliers");
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            httpGet.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                callBack(stringBuilder.toString());
            } else if (response.getEntity() == null) {
                callBack("No data found");
            } else {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();

                JSONArray jar = new JSONArray(stringBuilder.toString());
                if (jar.length() > 0) {
                    List<NameValueObject> list = new ArrayList<>();
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);

                        // As in loadBaseData, an entry needs both a VendorId and a non-empty
                        // VendorName; the ternaries below therefore always take their getString
                        // branch.
                        if(!jo.isNull("VendorId") && !jo.isNull("VendorName") && !jo.getString("VendorName").isEmpty()) {
                            NameValueObject nameValueObject = new NameValueObject(da);

                            nameValueObject.setData(jo.isNull("VendorName") ? "" : jo.getString("VendorName"));
                            nameValueObject.setKey(jo.isNull("VendorId") ? "" : jo.getString("VendorId"));
                            nameValueObject.setType(NameValueObjectType.Supplier.name());
                            list.add(nameValueObject);
                        }
                    }
                    // The delete runs only after the whole response has been parsed, so a JSON
                    // error above leaves the stored suppliers in place.
                    StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? ",new ParameterValue[] {new ParameterValue("\"Type\"", JDBCType.VARCHAR,NameValueObjectType.Supplier.name())}   , da);
                    // A failing insert is logged and skipped; the rest are still inserted and the
                    // load is still reported as successful.
                    list.forEach(val -> {
                        try {
                            // Each row is inserted by its own call, not through the batch that
                            // loadBaseData uses.
                            val.insert();
                        } catch (Exception ex) {
                            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                    // No label in updateLastDay shows this stamp; it is still saved by callBack.
                    objectDb.setLastUpdateSupplier(new Date());

                    callBack(null);
                }

            }
            }
        } catch (Exception ex) {
            callBack(ex.getMessage());
        }

    }


    /**
     * Single end point for every loader: null means success, anything else is shown as the error
     * text. It runs on the FX thread because the loaders call it from the background task.
     */
    public void callBack(String error) {
        // All of the work, the queue poll included, runs later on the FX thread, so a loader
        // calling from its worker thread returns at once.
        Platform.runLater(() -> {
            // Removes the oldest progress panel still shown by wrapper, one per finished load.
            stackPane.getChildren().remove(progressBoxes.poll());
            if (error == null) {
                mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
                // Saving happens only on success, which is also the only path where the loaders
                // stamp a new date on objectDb; the labels are then refreshed from those stamps.
                objectDb.saveLocalDb();
                updateLastDay();
            } else {
                // The error text is shown as given; for a failed HTTP status it is the raw
                // response body.
                mainPage.showNotification(NotificationType.Error, error, this);
            }

        });
    }


    /**
     * Only the first six values are wired to buttons in the constructor.
     */
    enum Loadable {
        /**
         * wrapper switches on these constants by name, so reordering them does not change which
         * loader runs.
         */
        SalesResponsible, PaymentMethod, Store, Bank, PaymentTerm, Dimension, Supplier, NewYuProductDated, LoadStoreConfig
    }
}
