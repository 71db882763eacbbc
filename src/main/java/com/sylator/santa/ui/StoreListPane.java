/*
 * Shows stores in a table filled from StoreDataList on construction, with columns read by property
 * name and sized to follow the main page's center area. The sync button runs SyncData.getLocations
 * inside a JavaFX Service task while an indeterminate progress bar is overlaid on the stack pane.
 * The callbacks and the failure handler each remove that overlay: errors and timeouts show an
 * error notification, a non-empty result replaces the table's items, and an empty result leaves
 * the table as it is and shows an information notice.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.Store;
import com.sylator.santa.list.StoreDataList;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class StoreListPane extends UIParent {
    
 
    @FXML
    private TableView<Store> tbStore;
    @FXML
    private JFXButton btnSyncStore;
    @FXML
    private StackPane stackPane;
    @FXML
    private TableColumn<Store, String> colSn;
    @FXML
    private TableColumn<Store, String> colName;
    @FXML
    private TableColumn<Store, String> colAddress;
    @FXML
    private TableColumn<Store, String> colPhoneNum;
    @FXML
    private TableColumn<Store, String> colEmail;
    @FXML
    private TableColumn<Store, String> colCode;
    
    
    public StoreListPane(Santa santa) {
        super("StoreListPane.fxml", santa);
        this.santa=santa;
        
        this.title="Store List";
        // Width and table height are bound rather than set, so they follow the center area when it
        // is resized.
        this.prefWidthProperty().bind(santa.mainpage.hbCenter.widthProperty());
        tbStore.prefHeightProperty().bind(santa.mainpage.hbCenter.heightProperty());
        
        // PropertyValueFactory resolves each name on Store by its property method or getter, for
        // example "phoneNumber" through phoneNumberProperty() or getPhoneNumber(); a name with no
        // match leaves that column's cells empty.
        colSn.setCellValueFactory(new PropertyValueFactory("Sn"));
        colName.setCellValueFactory(new PropertyValueFactory("name"));
        colPhoneNum.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
        colEmail.setCellValueFactory(new PropertyValueFactory("email"));
        colAddress.setCellValueFactory(new PropertyValueFactory("address"));
        colCode.setCellValueFactory(new PropertyValueFactory("code"));
        
        btnSyncStore.setOnAction(event -> syncStore());
         
        loadStores();
    }

    private void loadStores() {
        StoreDataList storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        // The table is given the list's own observable list, so the rows are that list rather than
        // a copy.
        tbStore.setItems(storeDataList.getOriginalList());
    }
    
     private void syncStore() {
       JFXProgressBar progressIndicator = new JFXProgressBar();
            // A progress of -1 is the JavaFX value for indeterminate. After binding at 533 it
            // stays there, because the task never calls updateProgress and a Task's progress
            // starts at -1.
            progressIndicator.setProgress(-1);
            VBox box = new VBox(progressIndicator);
            try {

                box.setAlignment(Pos.CENTER);
                // The overlay is removed on every outcome: error, timeout, success, task failure,
                // and the catch below.
                stackPane.getChildren().add(box);
                // Service calls createTask on each start, so every sync runs a fresh Task whose
                // call() executes off the FX thread.
                Service service = new Service() {//start service class
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                // The sync is scoped to the signed-in user's parent company.
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                syncData.getLocations(da, new IDBEntity<Store>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, StoreListPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", StoreListPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<Store> data) {
                                        stackPane.getChildren().remove(box);
                                        // Only a non-empty result replaces the items, followed by
                                        // a refresh; an empty one keeps the previously loaded
                                        // rows.
                                        if (data.size()>0) {
                                            tbStore.setItems(data);
                                            tbStore.refresh();
                                        }else{
                                            mainPage.showNotification(NotificationType.Information, "No sale found", StoreListPane.this);
                                        }
                                    }
                                });
                                // The task's result is not used; the outcome reaches the page only
                                // through the callbacks above.
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                // Runs when call() throws, for example if building SyncData fails, so the
                // callbacks never run; the overlay is removed here and the task's exception is
                // logged.
                service.setOnFailed(e -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, "Sync failed", StoreListPane.this);
                    Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, service.getException());
                });
                // Service.start must run on the FX thread, which holds here because syncStore is
                // called from the button's action handler.
                service.start();
            } catch (Exception ex) {
                // Covers a failure while building or starting the service, removing the overlay
                // that was already added.
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }
    }
    
    
    

}
