/*
 * Lists the approval users and lets an admin open a dialog for them. The constructor loads the
 * FXML and starts loadRequestUsers. That method shows a progress bar on stackPane and fetches a
 * JSON array from the backend on a Service thread. It turns each element into a
 * RequestApprovalUser in list. It then hands the list to the table on the FX thread. Every
 * outcome, whether success, a non-200 status or an exception, removes the progress bar and the
 * last two show an error notification. showDialog opens AdminMailConfigDialog over the same
 * stackPane.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.RequestApprovalUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminMailConfig extends UIParent {

   
    /**
     * Filled only on the FX thread, by setting it to list after a successful fetch.
     */
    @FXML public TableView<RequestApprovalUser> table;
    @FXML private StackPane stackPane;
    @FXML FlowPane fpSale;
    @FXML FlowPane fpTransfer;
    
    /**
     * Holds the container of the most recent progress bar.
     */
    VBox progressContainer;
    boolean isNew = true;
    JFXDialog dialog;
    RequestApprovalUser selectedUser;
    /**
     * Built up on the background thread, then shown in the table.
     */
    ObservableList<RequestApprovalUser> list = FXCollections.observableArrayList();
    
    /**
     * loadRequestUsers runs right after the superclass constructor, so the FXML fields must
     * already be injected by then.
     */
    public AdminMailConfig(Santa app) 
    {
        super("AdminMailConfig.fxml", app);
       this.title = "Admin. Mail Config Page";
       loadRequestUsers();
    }
    
    

    /**
     * Each call creates a new dialog, stores it in dialog, and passes this page to the content.
     */
    public void showDialog()
    {
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setContent(new AdminMailConfigDialog(this));
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        // With overlay close off, clicking outside the dialog does not dismiss it.
        dialog.setOverlayClose(false);
        dialog.show();
    }
    
    /**
     * Each call starts a new Service and adds another progress bar, even if an earlier fetch is
     * still running.
     */
    void loadRequestUsers()
    {
       // Clears the rows first, so the table is empty until the reply arrives.
       table.getItems().clear();

       // The path is appended to the base URL with no separator added.
       String url = santa.syncSetting.getBEURL()+"RRequest/GetApprovingUsers";
        
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        
        
        Service service = new Service()
        {
            @Override
            protected Task createTask() 
            {
                 return new Task()
                 {
                     @Override
                     protected Object call() throws Exception 
                     {
                         try
                         {
                            HttpGet httpGet = new HttpGet(url); 
                            // Connect and socket timeouts come from Santa, and the socket value is
                            // also used for getting a pooled connection. A stalled server ends in
                            // the catch branch.
                            RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(Santa.connectionTimeOut).
                            setSocketTimeout(Santa.socketTimeOut).
                            setConnectionRequestTimeout(Santa.socketTimeOut).
                            build();
                            httpGet.setHeader("Content-type", "application/json"); 
                            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                                 CloseableHttpResponse response = httpClient.execute(httpGet))
                            {
                            // Only status 200 is parsed. Any other status shows its reason phrase
                            // as the error.
                            if(response.getStatusLine().getStatusCode() == 200)
                            {
                             BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()))); 
                             StringBuilder stringBuilder = new StringBuilder();
                             String output;
                             System.out.println("Output from Server .... \n"); 
                             while ((output = br.readLine()) != null)
                             {
                                System.out.println(output);
                                stringBuilder.append(output + "\n");
                             }
                             br.close();
                             httpClient.getConnectionManager().shutdown();
                             // The body must be a JSON array of objects. A missing Email, Name or
                             // Enabled key makes the getter throw, which goes to the catch and
                             // shows the message.
                             JSONArray ra = new JSONArray(stringBuilder.toString());
                             // Clears earlier results so a reload does not duplicate users.
                             list.clear();
                             for (int i = 0; i < ra.length(); i++) 
                             {
                                 JSONObject jaJSONObject = ra.getJSONObject(i);
                                 RequestApprovalUser rau = new RequestApprovalUser(da);
                                 // SN counts from 1 in reply order, so the third element gets 3.
                                 rau.setSn(i + 1);
                                 rau.setEmail(jaJSONObject.getString("Email"));
                                 rau.setName(jaJSONObject.getString("Name"));
                                 rau.setIsEnable(jaJSONObject.getBoolean("Enabled"));
                                 // isNull is true for both an absent key and a JSON null, and
                                 // either gives an empty type.
                                 rau.setOperationType(jaJSONObject.isNull("UserType")?"":jaJSONObject.getString("UserType"));
                                 list.add(rau);
                             
                             }
                              // Scene changes must run on the FX thread, so the bar removal and
                              // the table update are queued with runLater.
                              Platform.runLater(() -> 
                              {
                                stackPane.getChildren().remove(box);
                                table.setItems(list);
                                table.refresh();  
                              });
                            }else{
                               String fullError = response.getStatusLine().getReasonPhrase();
                               Platform.runLater(() -> {
                               stackPane.getChildren().remove(box);
                               mainPage.showNotification(NotificationType.Error, fullError, AdminMailConfig.this);  
                               });
                             } 
                            }
                         }catch(Exception e){
                            // The same cleanup runs on any exception, so the progress bar never
                            // stays on screen.
                            Platform.runLater(() -> 
                            {
                               stackPane.getChildren().remove(box);
                               mainPage.showNotification(NotificationType.Error, e.getMessage(), AdminMailConfig.this);  
                            });
                         }
                        return null;
                     }
                 };
            }
        };
        // The task never updates its progress, so the bar stays indeterminate until it is removed.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }
    
}
