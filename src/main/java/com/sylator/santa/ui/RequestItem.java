/*
 * Shows one request's line items in a table, loading them from the RequestItem table when the
 * request holds none yet. It also lists approving and declining users as coloured labels and can
 * resend an approval mail through the Transfer pane that opened it. It exports the table rows to
 * Excel. All wiring happens in the constructor, and later behaviour comes from the click handlers
 * it installs.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.ExcelReportObject;
import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.RequestItemDataList;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

/**
 * Screen for a single request, built entirely in its constructor; besides the constructor it has
 * only the private loader below.
 */
public class RequestItem extends UIParent {

    @FXML
    private VBox vbApprovals;
    @FXML
    private VBox vbDeclines;
    @FXML
    private JFXButton btnResendApproval;
    @FXML
    private Label lblPending;
    @FXML
    private Label lblCancel;
    @FXML
    private Label lblClose;
    @FXML
    private Label lblDecline;
    @FXML
    private TableView<com.sylator.santa.RequestItem> tbRequest;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colSn;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colName;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colPartNo;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colQty;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colQtyAppr;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colQtyRel;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colQtyAcp;
    @FXML
    private TableColumn<com.sylator.santa.RequestItem, String> colQtyRtn;

    /**
     * The request whose items are shown; its code and status are also written into every exported
     * row.
     */
    Request request;

    @FXML
    private JFXButton btnExport;

    public RequestItem(Santa app, Request request, UIParent parentPane) {
        // The @FXML fields are used straight after this call, so the superclass call must have
        // filled them from RequestItem.fxml before the column setup below runs.
        super("RequestItem.fxml", app);
        this.request = request;
        this.santa = app;
        this.title = "Request Items";

        // Each factory finds the named property on the row item by reflection, through a
        // xxxProperty() method or a getter; a name with no matching accessor leaves that column
        // blank rather than failing.
        this.colSn.setCellValueFactory(new PropertyValueFactory<>("Sn"));
        this.colName.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        this.colPartNo.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        this.colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        this.colQtyAppr.setCellValueFactory(new PropertyValueFactory<>("approvedQty"));
        this.colQtyRel.setCellValueFactory(new PropertyValueFactory<>("releasedQuantity"));
        this.colQtyAcp.setCellValueFactory(new PropertyValueFactory<>("acceptedQty"));
        this.colQtyRtn.setCellValueFactory(new PropertyValueFactory<>("returnedQty"));

        // An empty item list is treated as not loaded, so the items are queried. Otherwise the
        // request's own list is handed to the table as it is.
        if (request.getItems().isEmpty()) {
            loadRequestItems();
        } else {
            tbRequest.setItems(request.getItems());
        }

        // Approvers are held as one comma-separated string, and each part becomes its own green
        // label: "A,B" gives two labels. A space after a comma stays in the label text.
        if (request.getApprovingUser() != null && !request.getApprovingUser().isEmpty()) {
            String css = "-fx-text-fill:white;-fx-background-color:Green; -fx-padding: 3 3 3 3";
            String[] splits = request.getApprovingUser().split(",");
            for (String split : splits) {
                Label lbl = new Label(split);
                lbl.setStyle(css);
                vbApprovals.getChildren().add(lbl);
            }
        }

        // Decliners are split the same way as approvers but shown in red labels.
        if (request.getDeclineBy() != null && !request.getDeclineBy().isEmpty()) {
            String css = "-fx-text-fill:white;-fx-background-color:Red; -fx-padding: 3 3 3 3";
            String[] splits = request.getDeclineBy().split(",");
            for (String split : splits) {
                Label lbl = new Label(split);
                lbl.setStyle(css);
                vbDeclines.getChildren().add(lbl);
            }
        }

        // Resend only appears on the store's own Transfer screens (retail and B2B), for PENDING
        // requests whose source store is the current user's company store.
        btnResendApproval.setVisible((parentPane instanceof TransferPane || parentPane instanceof TransferPaneB2B) && request.getStatus().equals(RequestStatus.PENDING.name()) && currentUser.getParentCompany().getStoreCode().equals(request.getFromStoreCode()));

        // parentPane is a TransferPane or a TransferPaneB2B whenever this button can be clicked.
        btnResendApproval.setOnAction(e -> {
            if (parentPane instanceof TransferPaneB2B) {
                ((TransferPaneB2B) parentPane).resendMail(request);
            } else {
                ((TransferPane) parentPane).resendMail(request);
            }
        });

        // The export reads the table's current items rather than request.getItems(), so it also
        // covers rows fetched by loadRequestItems.
        btnExport.setOnAction(e -> {
            ExcelReportObject excelReportObject = new ExcelReportObject();
            // The nine headers must stay in the same order as the nine values built for each row
            // below.
            excelReportObject.getHeaders().addAll(Arrays.asList("Transfer Code", "Status", "Item Name", "Item Code", "Requested Qty", "Approved Qty", "Released Qty", "Accepted Qty", "Return Qty"));
            for (var item : tbRequest.getItems()) {
                List<String> lst = new ArrayList<>();
                // Released and accepted quantities are read through their properties and the
                // others through getters; every number is written as text.
                lst.addAll(Arrays.asList(request.getCode(), request.getStatus(), item.getItemName(), item.getItemCode(), Integer.toString(item.getQuantity()),
                    Integer.toString(item.getApprovedQty()), Integer.toString(item.releaseQtyProperty().get()),
                    Integer.toString(item.acceptedQtyProperty().get()), Integer.toString(item.getReturnedQty())));
                excelReportObject.getValues().add(lst);
            }
            General.writeToExcel(app.stage, excelReportObject);
        });
    }

    /**
     * Runs a parameterised query, with the request code bound as VARCHAR, and sets the result on
     * the table only; request.getItems() is not filled here.
     */
    private void loadRequestItems() {
        RequestItemDataList requestItemDataList = new RequestItemDataList(da);
        requestItemDataList.selectAll("Select * from RequestItem where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, request.getCode())});
        tbRequest.setItems(requestItemDataList.getOriginalList());
    }

}
