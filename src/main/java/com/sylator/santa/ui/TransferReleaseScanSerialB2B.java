/*
 * Provides the content of a dialog for scanning serial numbers against one request item. Each new
 * trimmed serial, from Enter in the scan field or from the add button, becomes a RequestitemSerial
 * in the item's serial list, and the item quantity is set to the list size. A repeated serial adds
 * nothing: it selects the existing entry and shows an error label for ten seconds. The list view
 * shows the item's serial list directly, and each row carries a remove icon.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.DbEntity;
import com.sylator.santa.RequestitemSerial;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.Duration;

public class TransferReleaseScanSerialB2B extends UIParent {

    @FXML
    private Label errorLbl;

    @FXML
    private HBox hbox;

    @FXML
    private TextField TFscan;

    @FXML
    private JFXButton btnAdd;

    @FXML
    private Label lblName;

    @FXML
    private ListView<RequestitemSerial> listview;

    @FXML
    private JFXButton btnClose;

    /**
     * The current hide timer; it is replaced on every notice so that only the latest one runs.
     */
    Timeline timeline;

    /**
     * The newRequestPane is used only to close its dialog from the close button.
     */
    public TransferReleaseScanSerialB2B(Santa app, NewRequestPaneB2B newRequestPane,
            com.sylator.santa.RequestItem requestItem) {
        super("TransferReleaseScanSerialB2B.fxml", app);
        this.title = "Scan Serial";
        // The add button stays hidden until showNotif is called with true.
        btnAdd.setVisible(false);
        errorLbl.setVisible(false);
        lblName.setText(requestItem.getItemName());

       
        // Enter submits the scan; blank or whitespace-only input is ignored and the field is not
        // cleared.
        TFscan.setOnAction(event -> {
        	if (TFscan.getText().trim().isEmpty()) {
        		return;
        	}
        	// Serials are compared after trimming. For example, with "A" and "B" in the list,
        	// scanning " C " adds "C" and sets the quantity to 3.
        	if(requestItem.getSerials().stream().filter(p->p.getSerial().equals(TFscan.getText().trim())).findAny().orElse(null)==null) {
        		RequestitemSerial serial = new RequestitemSerial(this.da);
        	    serial.setItemCode(requestItem.getItemCode());
        	    serial.setRequestItemCode(requestItem.getCode());
        	    serial.setRequestCode(requestItem.getRequestCode());
        	    serial.setSerial(TFscan.getText().trim());
        	    requestItem.getSerials().add(serial);
        	    requestItem.setQuantity(requestItem.getSerials().size()); 
        	    
        	    
        	}else {
        		showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
        		// The same lookup just found a match, so get() has a value here.
        		listview.getSelectionModel().select(requestItem.getSerials().stream().filter(p->p.getSerial().equals(TFscan.getText().trim())).findAny().get());
        	}
        	
        	// Clearing and refocusing in both branches lets the next scan go straight in.
        	TFscan.clear();
        	TFscan.requestFocus();
            
            
        });

        btnClose.setOnAction(event -> {
            newRequestPane.dialog.close();
        });

        // This performs the same insert as Enter but has no blank-input check.
        btnAdd.setOnAction(event -> {

        	if(requestItem.getSerials().stream().filter(p->p.getSerial().equals(TFscan.getText().trim())).findAny().orElse(null)==null) {
        		RequestitemSerial serial = new RequestitemSerial(this.da);
        	    serial.setItemCode(requestItem.getItemCode());
        	    serial.setRequestItemCode(requestItem.getCode());
        	    serial.setRequestCode(requestItem.getRequestCode());
        	    serial.setSerial(TFscan.getText().trim());
        	    requestItem.getSerials().add(serial);
        	    requestItem.setQuantity(requestItem.getSerials().size());
        	}else {
        		showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
        		listview.getSelectionModel().select(requestItem.getSerials().stream().filter(p->p.getSerial().equals(TFscan.getText().trim())).findAny().get());
        	}
        	
        	TFscan.clear();
        	TFscan.requestFocus();
        	
        });

        // Each row shows the serial in bold and a remove icon beside it.
        listview.setCellFactory(new Callback<ListView<RequestitemSerial>, ListCell<RequestitemSerial>>() {
         
            @Override
            public ListCell<RequestitemSerial> call(ListView<RequestitemSerial> param) {

                Tooltip tooltip = new Tooltip();
                ListCell<RequestitemSerial> cell = new ListCell<RequestitemSerial>() {

                    @Override
                    public void updateItem(RequestitemSerial requstSerial, boolean empty) {
                        super.updateItem(requstSerial, empty);

                        // Empty rows clear both text and graphic, so reused cells do not show
                        // stale serials.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);

                            GridPane grid = new GridPane();
                            grid.setHgap(10);
                            grid.setVgap(4);
                            grid.setPadding(new Insets(0, 10, 0, 10));

                            Label lblSerial = new Label();
                            lblSerial.setText(requstSerial.getSerial());
                            lblSerial.setStyle("-fx-font-weight: bold;");
                            grid.add(lblSerial, 0, 0);
                            

                            ImageView btnRemove = new ImageView();                          
                            btnRemove.setFitHeight(20);                    
                            btnRemove.setFitWidth(20);                          
                            btnRemove.setImage(new Image("/com/sylator/santa/ui/Images/decline.png"));
                            grid.add(btnRemove, 1, 0);
                            
                            // Removal lowers the quantity by one instead of recomputing the list
                            // size. For example, 3 serials with quantity 3 become 2 and 2.
                            btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
    							@Override
    							public void handle(MouseEvent event) {
    								event.consume();
    								requestItem.getSerials().remove(requstSerial);
    								requestItem.setQuantity(requestItem.getQuantity() - 1);
    							}
                            });
                            setTooltip(tooltip);
                            setGraphic(grid);
                        }
                    }

                };

                return cell;
            }
        });

        // Because the view holds the item's own list, adds and removals in the handlers show
        // without a refresh.
        listview.setItems(requestItem.getSerials());
        TFscan.requestFocus();
    }

    @Override
    public void propertyChange(DbEntity data) {

    }

    /**
     * Shows the message and restarts a ten-second timer that hides both the label and the add
     * button.
     */
    void showNotif(boolean iswarning, String msg) {
        int notificationTimeInSecond = 10;

        if (iswarning) {
            this.btnAdd.setVisible(true);
        }

        errorLbl.setText(msg);
        errorLbl.setVisible(true);
        // The previous timer is stopped so that it cannot hide a newer message early.
        if (timeline != null) {
            timeline.stop();
        }
        timeline = new Timeline(new KeyFrame(
                Duration.seconds(notificationTimeInSecond),
                ae -> {
                    btnAdd.setVisible(false);
                    errorLbl.setVisible(false);
                },
                new KeyValue[]{}));
        timeline.play();

    }

}
