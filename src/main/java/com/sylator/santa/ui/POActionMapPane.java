/*
 * Edits which approval template each request action maps to, fetching the stored mappings from the
 * backend and sending them back as JSON. load and post each run their HTTP call on a new
 * background Service and place a progress overlay on the stack pane; every outcome removes it on
 * the FX thread and shows a notification or redraws. Both paths share one data list: load fills
 * it, showMapping turns each entry into a row item, the row items write template choices into
 * those same entries, and post sends a snapshot of them. A load runs as soon as the pane is built
 * and again on each Reload.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.POActionMap;
import com.sylator.santa.POActionMapEnum;
import com.sylator.santa.list.POActionMapDataList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

public class POActionMapPane extends UIParent {

    @FXML
    public VBox vbox;
    /**
     * Shared by all three flows: load replaces its contents, showMapping renders them, and the row
     * items edit its entries in place.
     */
    POActionMapDataList pOActionMapDataList;
    @FXML
    private JFXButton btnPost;
    @FXML
    private StackPane stackPane;
    @FXML
    private JFXButton btnReload;

    public POActionMapPane(Santa app) {
        super("POActionMapPane.fxml", app);
        title = "Template Mapping";
        pOActionMapDataList = new POActionMapDataList(da);

        btnPost.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                post();
            }
        });

        btnReload.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                load();
            }
        });
        load();

    }

    void showMapping() {
        vbox.getChildren().clear();
        // With no stored mappings, list every request action without a template
        if (pOActionMapDataList.getOriginalList().isEmpty()) {
            int i = 0;
            // Seeded rows are numbered from 1 in enum declaration order and go into the list
            // itself, so a later post sends one entry per enum constant, each with whatever
            // template its row has been given.
            for (POActionMapEnum value : POActionMapEnum.values()) {
                i++;

                POActionMap poMap = new POActionMap(da);
                poMap.setRequestAction(value.name());
                poMap.setSn(i);
                pOActionMapDataList.getOriginalList().add(poMap);
            }
        }
        pOActionMapDataList.getOriginalList().forEach(c -> {
            vbox.getChildren().add(new POActionMapRepeatingItem(this, c));
        });

    }

    /**
     * The HTTP call runs on a Service thread so the UI stays responsive; every UI change from the
     * task goes through Platform.runLater because nodes and observable lists must be touched on
     * the FX thread.
     */
    void load() {
        String url = santa.syncSetting.getBEURL() + "RApprovalTemplate/GetActionMaps";
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        final VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);

        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");
                            // The client is closed when this block ends, whichever branch runs.
                            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build()) {

                            CloseableHttpResponse response;

                            response = httpClient.execute(httpGet);

                            // Any status other than 200 or 204 counts as failure, and the response
                            // body, gathered line by line, is shown unchanged as the error
                            // notification.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {

                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, POActionMapPane.this);
                                });
                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity() == null ? new ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                // A body that is not a JSON array makes this constructor throw,
                                // which lands in the outer catch and appears as an error
                                // notification.
                                JSONArray ra = new JSONArray(stringBuilder.toString());
                                List<POActionMap> loaded = new ArrayList<>();
                                if (ra.length() > 0) {

                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        POActionMap poMap = new POActionMap(da);
                                        // Serial numbers follow array position from 1, so the
                                        // third object gets sn 3; isNull is true for both a
                                        // missing key and a JSON null, and either becomes an empty
                                        // string.
                                        poMap.setSn(i + 1);
                                        poMap.setRequestAction(jSONObject.isNull("RequestAction") ? "" : jSONObject.getString("RequestAction"));
                                        poMap.setTemplateDescription(jSONObject.isNull("TemplateDescription") ? "" : jSONObject.getString("TemplateDescription"));
                                        loaded.add(poMap);
                                    }
                                }

                                Platform.runLater(() -> {
                                    try {
                                        stackPane.getChildren().remove(box);
                                        // An empty result keeps the rows already in the list
                                        // instead of clearing them; if the list is still empty,
                                        // showMapping seeds it, so a first load that returns []
                                        // shows one blank row per POActionMapEnum constant.
                                        if (!loaded.isEmpty()) {
                                            pOActionMapDataList.getOriginalList().setAll(loaded);
                                        }
                                        showMapping();
                                    } catch (Exception ex) {
                                        Logger.getLogger(POActionMapPane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                });
                            }
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), POActionMapPane.this);
                            });
                        }
                        return null;
                    }
                };
            }
        };
        // The bar was set to -1, which makes it indeterminate, and binding it to the service keeps
        // it that way because the task never reports progress.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();

    }

    /**
     * Sends every current row as one JSON array of RequestAction and TemplateDescription pairs,
     * including rows with an empty template; sn is not sent.
     */
    void post() {
        // The list is copied on the FX thread before the task starts, so the background thread
        // reads a fixed snapshot rather than the live list that the row combo boxes keep editing.
        final List<POActionMap> rows = new ArrayList<>(pOActionMapDataList.getOriginalList());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        final VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);

        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            String url = santa.syncSetting.getBEURL();
                            url = url + "RApprovalTemplate/CreateActionMap";
                            JSONArray jSONArray = new JSONArray();
                            for (POActionMap pOActionMap : rows) {
                                JSONObject job = new JSONObject();
                                job.put("RequestAction", pOActionMap.getRequestAction());
                                job.put("TemplateDescription", pOActionMap.getTemplateDescription());
                                jSONArray.put(job);
                            }

                            HttpPost httpPost = new HttpPost(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build()) {
                            // The body is encoded as UTF-8 explicitly rather than with the
                            // entity's default charset.
                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                            httpPost.setHeader("Content-type", "application/json");

                            CloseableHttpResponse response;

                            response = httpClient.execute(httpPost);

                            // Same status rule as load: 200 or 204 shows a fixed success message,
                            // and anything else shows the response body, which is also printed to
                            // standard output line by line.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {

                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, POActionMapPane.this);
                                });
                            } else {

                                Platform.runLater(() -> {

                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Success, "Operation Successful", POActionMapPane.this);
                                });

                            }
                            }
                        } catch (Exception ex) {

                            Platform.runLater(() -> {

                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), POActionMapPane.this);
                            });

                        }
                        return null;
                    }
                };
            }
        };
        // As in load, the bound bar stays indeterminate until the overlay is removed.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();

    }

}
