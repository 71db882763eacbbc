/*
 * Sends one HTTP request to the ERP service and reports the outcome through an IWebCallBack
 * instead of returning a value. A caller builds a WebRequest with a relative path, method, JSON
 * body or file parts and callback, then calls execute. When execute is given true, it first gets a
 * bearer token from the ADAL4J client-credential flow and aims the call at BASE_SERVICE_URL.
 * Otherwise it uses a base URL from the stored sync settings and sends no token. Every outcome
 * (auth failure, no network, HTTP error, non-JSON reply, exception) ends in callback.onError, and
 * only a 2xx reply that parses as JSON reaches onSuccess.
 */
package com.sylator.santa;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each instance holds the state of one request; token, result and the executor are instance fields
 * that execute and getToken fill in.
 */
public class WebRequest {

    /**
     * Authority passed to AuthenticationContext; getToken is the only reader of this and the next
     * two fields.
     */
    static String ACTIVEDIRECTORYTENANT = "https://login.microsoftonline.com/tenant.example";
    static String ACTIVEDIRECTORYCLIENTAPPID = "YOUR_CLIENT_APP_ID";
    static String ACTIVEDIRECTORYCLIENTAPPSECRET = "YOUR_CLIENT_APP_SECRET";
    /**
     * Used twice: as the token's resource and as the root of BASE_SERVICE_URL, so both must name
     * the same service.
     */
    static String ACTIVEDIRECTORYRESOURCE = "https://erp.example";

    /**
     * Built once when the class loads; because these fields are not final, a later change to
     * ACTIVEDIRECTORYRESOURCE does not change this value.
     */
    static String BASE_SERVICE_URL = ACTIVEDIRECTORYRESOURCE + "/api/services/YuvendServiceGroup/YuvendService/";

    /**
     * Relative endpoint paths that callers pass as url. For example, GET_CUSTOMER sent with
     * execute(true) goes to BASE_SERVICE_URL followed by customer/getCustomer.
     */
    public static String CREATE_PROMOVOUCHER = "promoVoucher/createPromoVoucher";
    public static String GET_ALL_PROMOVOUCHER = "promoVoucher/getPromoVouchers";
    public static String GET_PROMOVOUCHER = "promoVoucher/getPromoVoucher";
    public static String VALIDATE_PROMOVOUCHER = "promoVoucher/validateVoucher";
    public static String MARK_PROMOVOUCHER = "promoVoucher/markVoucherUsed";

    public static String LOCATIONS = "getLocation";

    public static String SEARCHCUSTOMER = "customer/searchCustomerAcrossSources";

    public static String EMPLOYEE = "loadSalesResponsible";
    public static String INVENTORYMOVEMENT = "getInventoryMovements";
    public static String PAYMENT_TERMS = "loadPaymentTerms";
    public static String PAYMENT_TERMS_LOCAL = "utility/getPaymentTerms";
    public static String BANKS = "loadBanks";
    public static String SALES_RETURN = "salesorder/returnSalesorder";
    public static String GET_ALL_TRANSFERS = "transferorder/getTransferOrders";
    public static String GET_TRANSFERS = "transferorder/getTransferorder";
    public static String GET_TRANSFERS_WITH_DATE = "transferorder/getTransfersInAPeriod";
    public static String GET_LASTSYNC_TRANSFERS = "transferorder/getDateChange";
    public static String SENDAPPROVAL_TRANSFERS_MAIL = "transferorder/sendEmail";
    public static String DIMENSIONS = "loadDimensions";
    public static String PAYMENT_METHODS = "loadPaymentMode";

    public static final String CREATE_SALEORDER = "salesorder/createSalesorder";
    public static final String UPDATE_SALEORDER = "salesorder/updateSalesorderDetails";
    public static final String RESEND_MAIL_SALEORDER = "salesorder/sendEmail";
    public static final String GET_SALEORDER = "salesorder/getSalesorder";

    public static final String GET_CREDITSALE = "salesorder/getDueSalesorders";
    public static final String CREATE_TRANSFER = "transferorder/createTransferOrder";

    public static String PRODUCTS = "getInventory";
    public static String PRODUCTS_LOOKUP = "inventoryLookup";
    public static String PRODUCTS_ITEM = "getItems";
    public static final String CREATE_CUSTOMER = "customer/createCustomer";
     public static final String GET_CUSTOMER = "customer/getCustomer";
     public static final String GET_CUSTOMERS = "customer/getCustomers";
    public static final String TRANSFER_RELEASE = "transferorder/releaseTransferorder";
    public static final String TRANSFER_ACCEPT = "transferorder/acceptTransferorder";
    public static final String TRANSFER_DELETE = "transferorder/deleteTransferorder";
    public static final String GET_SALES_ADMIN = "salesorder/getDateChange";
     
    /**
     * Set by getToken; the executor is shut down again before getToken returns.
     */
    AuthenticationContext context = null;
    AuthenticationResult result = null;
    ExecutorService service = null;
    /**
     * Receives exactly one outcome per branch, except that an exception thrown from onSuccess is
     * caught and passed to onError as well.
     */
    IWebCallBack callback;

    String url = "";
    RequestTypeEnum requestType;
    String data = "";
    /**
     * Stays empty unless getToken gets a non-null result; execute treats an empty token as an
     * authentication failure only when isD365 is true.
     */
    String token = "";
    ArrayList<String> params = new ArrayList<String>();

    private static final Set<String> SCOPE =
            Collections.singleton("User.Read User.ReadBasic.All");

    ArrayList<FileBodyPart> files = null;

    /**
     * Only stores its arguments, so nothing touches the network until execute; data may be null,
     * and files may be null or empty.
     */
    public WebRequest(String url, RequestTypeEnum requestType, String data, ArrayList<FileBodyPart> files, IWebCallBack callback) {

        this.callback = callback;

        this.data = data;
        this.requestType = requestType;
        this.url = url;
        this.files = files;

    }

    /**
     * Blocks the calling thread until the token request finishes; exceptions from the library or
     * from future.get go to execute, which turns them into an authentication error.
     */
    private void getToken() throws MalformedURLException, InterruptedException, ExecutionException {
        try {

            // A one-thread pool is created for each call because AuthenticationContext runs the
            // acquisition on the executor it is given.
            service = Executors.newFixedThreadPool(1);
            // The false argument turns off authority validation for the tenant URL.
            context = new AuthenticationContext(ACTIVEDIRECTORYTENANT, false, service);

            // Client-credential grant: the app id and secret stand in for a user, and the null
            // callback means the Future alone carries the outcome.
            Future<AuthenticationResult> future = context.acquireToken(
                    ACTIVEDIRECTORYRESOURCE,
                    new ClientCredential(ACTIVEDIRECTORYCLIENTAPPID, ACTIVEDIRECTORYCLIENTAPPSECRET),
                    null);

            // Waits here; a failed acquisition comes out as an ExecutionException.
            result = future.get();

        } finally {

            // Done in finally so the pool's thread ends even when acquisition throws.
            service.shutdown();

        }

        // If result is null the old token stays in place; on a fresh instance it is still empty.
        if (result != null) {

            token = result.getAccessToken();
        }

    }

    /**
     * Makes a real connection to a fixed public host each time it is called, so it adds a blocking
     * round trip before every request; any exception, including a timeout or DNS failure, counts
     * as offline.
     */
    public static Boolean isInternetAvailable() {
        try {
            URL u = new URL("http://www.google.com");
            URLConnection connection = u.openConnection();
            // openConnection alone does not reach the network; connect is what tests reachability.
            connection.connect();

            System.out.println("Internet is connected");

            return true;
        } catch (Exception ex) {
            System.out.println("Internet is not connected");

            return false;
        }
    }

    /**
     * Only JsonSyntaxException counts as invalid; any other exception from the parser goes up to
     * execute's catch and becomes onError with its message.
     */
    private Boolean isValidJson(String str) {
        try {
            JsonParser parser = new JsonParser();    //Json Library

            parser.parse(str);
            return true;
        } catch (JsonSyntaxException jse) {
            return false;
        }
    }

    /**
     * A null isD365 throws on unboxing inside the try below and is reported as an authentication
     * error. The steps run in order: token, then reachability check, then the request for the
     * chosen method.
     */
    public void execute(Boolean isD365) {

        try {

            // The token is fetched before anything else so that a failed login never opens a data
            // connection.
            if (isD365) {

                getToken();

            }

        } catch (Exception ex) {

            callback.onError("Unable to authenticate, please try again");
            return;

        }

        // Also catches the case where getToken returned without throwing but produced no token.
        if (token.length() == 0 && isD365) {

            callback.onError("Unable to authenticate, please try again");

        } else {

            // When offline, no request is built and the callback gets the network message.
            if (isInternetAvailable()) {

                // The method decides the timeouts, so the client is built for each call.
                OkHttpClient client = getOkHttpClient(requestType);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                okhttp3.Request request = null;

                // Every method asks for JSON; the isValidJson checks below enforce this on the
                // reply side.
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder().addHeader("Accept", "application/json");

                if (isD365) {

                    // Only the token path sends Authorization; the other path goes to its
                    // configured host without credentials.
                    builder.url(BASE_SERVICE_URL + url).addHeader("Authorization", "Bearer " + token);

                } else {

                    // This lookup runs outside any try, so an exception thrown here leaves execute
                    // instead of reaching the callback.
                    builder.url(com.sylator.santa.list.SyncSettingDataList.getSyncSetting(new com.sylator.santa.core.DataAccess()).getD365URL() + url);

                }

                Response response = null;

                RequestBody body;
                // The four branches share the same reply handling: 2xx plus parseable JSON goes to
                // onSuccess, a 2xx non-JSON body goes to onError as text, other status codes pass
                // their body to onError, and exceptions pass getMessage, which may be null.
                switch (requestType) {
                    case GET:

                        request = builder.build();

                        try {

                            response = client.newCall(request).execute();

                            // For example, 204 still counts as success, but its body must then
                            // pass isValidJson to reach onSuccess.
                            if (response.code() >= 200 && response.code() <= 299) {

                                String respString = response.body().string();

                                // The body string has already been read once here, so it is passed
                                // on and not read again.
                                if (isValidJson(respString)) {
                                    callback.onSuccess(respString);
                                } else {
                                    callback.onError(respString);
                                }


                            } else {

                                callback.onError(response.body().string());

                            }


                        } catch (Exception ex) {

                            callback.onError(ex.getMessage());

                        } finally {

                            // The body is closed in finally even if reading it or a callback
                            // throws, which releases the connection.
                            if (response != null) {

                                if (response.body() != null) {
                                    response.body().close();
                                }

                            }

                        }

                        break;
                    // When file parts are present, data is ignored and only the parts are sent.
                    case POST: {

                        RequestBody o;
                        // An empty files list is handled like null and falls through to the JSON
                        // body.
                        if (files != null && files.size() > 0) {
                            MultipartBody.Builder b = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM);

                            if (files != null && files.size() > 0) {

                                for (int i = 0; i < files.size(); i++) {

                                    FileBodyPart fbp = files.get(i);

                                    // Each part uses the file's id as the form field name and is
                                    // always labelled image/png, whatever the file holds.
                                    b.addFormDataPart(
                                            fbp.id,
                                            fbp.filename,
                                            RequestBody.create(fbp.file
                                                    , MediaType.parse("image/png"))
                                    );

                                }

                            }

                            o = b.build();
                        } else {


                            // A null data gives an empty body with no content type instead of a
                            // JSON body.
                            if (data == null) {

                                o = RequestBody.create(new byte[0]);

                            } else {

                                o = RequestBody.create(data, JSON);
                            }

                        }
                        // The Accept and Authorization headers set earlier carry over to the POST.
                        request = builder.post(o).build();

                        try {

                            response = client.newCall(request).execute();

                            if (response.code() >= 200 && response.code() <= 299) {

                                String respString = response.body().string();

                                if (isValidJson(respString)) {
                                    callback.onSuccess(respString);
                                } else {
                                    callback.onError(respString);
                                }


                            } else {

                                callback.onError(response.body().string());

                            }


                        } catch (Exception ex) {

                            callback.onError(ex.getMessage());

                        } finally {

                            if (response != null) {

                                if (response.body() != null) {
                                    response.body().close();
                                }

                            }

                        }

                    }
                    break;
                    // Same body rule as POST without files: a JSON body, or an empty one when data
                    // is null.
                    case PUT: {

                        if (data == null) {

                            body = RequestBody.create(new byte[0]);

                        } else {
                            body = RequestBody.create(data, JSON);
                        }
                        request = builder.put(body).build();

                        try {

                            response = client.newCall(request).execute();

                            if (response.code() >= 200 && response.code() <= 299) {

                                String respString = response.body().string();

                                if (isValidJson(respString)) {
                                    callback.onSuccess(respString);
                                } else {
                                    callback.onError(respString);
                                }

                            } else {

                                callback.onError(response.body().string());

                            }


                        } catch (Exception ex) {

                            callback.onError(ex.getMessage());

                        } finally {

                            if (response != null) {

                                if (response.body() != null) {
                                    response.body().close();
                                }

                            }

                        }

                    }
                    break;
                    // Any method other than GET, POST or PUT is sent as DELETE with no body.
                    default:

                        request = builder.delete().build();

                        try {

                            response = client.newCall(request).execute();

                            if (response.code() >= 200 && response.code() <= 299) {

                                String respString = response.body().string();

                                if (isValidJson(respString)) {
                                    callback.onSuccess(respString);
                                } else {
                                    callback.onError(respString);
                                }


                            } else {

                                callback.onError(response.body().string());

                            }


                        } catch (Exception ex) {

                            callback.onError(ex.getMessage());

                        } finally {

                            if (response != null) {

                                if (response.body() != null) {
                                    response.body().close();
                                }

                            }

                        }

                        break;

                }


            } else {

                callback.onError("Internet not available, please connect and try again");

            }


        }


    }

    /**
     * GET gets 60-second connect and read timeouts, and every other method gets 180 seconds. An
     * error while building is rethrown unchecked, which escapes execute without a callback.
     */
    private OkHttpClient getOkHttpClient(RequestTypeEnum requestType) {
        try {
            // Uses the platform's default certificate and hostname checks
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Compared by reference, which works for enum constants.
            if (requestType == RequestTypeEnum.GET) {

                builder.connectTimeout(60, TimeUnit.SECONDS);
                builder.readTimeout(60, TimeUnit.SECONDS);

            } else {

                builder.connectTimeout(180, TimeUnit.SECONDS);
                builder.readTimeout(180, TimeUnit.SECONDS);

            }

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps another X509TrustManager and passes each call on to it unchanged, so it accepts
     * exactly what the wrapped manager accepts.
     */
    static class TrustManagerDelegate implements X509TrustManager {
        private final X509TrustManager trustManager;

        TrustManagerDelegate(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trustManager.checkClientTrusted(chain, authType);
        }

        /**
         * On rejection the first certificate and the stack trace go to stdout before the exception
         * is rethrown, so trust decisions are unchanged.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                trustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ex) {
                // Log the rejected certificate, then keep rejecting it
                System.out.println(chain[0]);
                ex.printStackTrace(System.out);
                // Rethrowing keeps the handshake failing; swallowing the exception here would
                // accept the rejected chain.
                throw ex;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }
    }


}
