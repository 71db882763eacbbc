/*
 * Collects scanned serial numbers for a request item in a dialog. Each new serial becomes a
 * RequestitemSerial appended to the item's own serial list, and the item quantity follows that
 * list. The list view shows that same list; each row has a remove icon that drops the serial and
 * lowers the quantity by one. A repeated serial is not added: it brings up a timed notice through
 * showNotif and selects the existing row. Close works through newRequestPane.dialog, so the dialog
 * must be shown from that pane.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.DbEntity;
import com.sylator.santa.RequestItem;
import com.sylator.santa.RequestitemSerial;

import javafx.animation.KeyFrame;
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

public class TransferReleaseScanSerial extends UIParent {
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
	   * The notice's pending hide, kept so a newer notice can cancel it.
	   */
	  Timeline timeline;
	  
	  public TransferReleaseScanSerial(Santa app, NewRequestPane newRequestPane,
	      RequestItem requestItem) {
	    super("TransferReleaseScanSerial.fxml", app);
	    
	    title = "Scan Serial";
	    
	    // btnAdd starts hidden, and only showNotif with iswarning true makes it visible.
	    btnAdd.setVisible(false);
	    errorLbl.setVisible(false);
	    lblName.setText(requestItem.getItemName());
	    

	    // Enter in the scan field adds the serial. Input is trimmed, so " A1" and "A1" count as
	    // the same serial. A duplicate is not added; the existing entry is selected instead. An
	    // empty field adds nothing.
	    TFscan.setOnAction(e -> {
	    	if (TFscan.getText().trim().isEmpty()) {
	    		return;
	    	}
	    	// Serials are stored trimmed, so comparing against the trimmed text finds an existing
	    	// one whatever spaces were scanned.
	    	RequestitemSerial val = requestItem.getSerials().stream()
                    .filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny()
                    .orElse(null);

            if (val == null) {
            	// The new serial copies the item code, request item code and request code from the
            	// item it belongs to.
            	RequestitemSerial serial = new RequestitemSerial(da);
            	serial.setItemCode(requestItem.getItemCode());
            	serial.setRequestItemCode(requestItem.getCode());
            	serial.setRequestCode(requestItem.getRequestCode());
            	serial.setSerial(TFscan.getText().trim());
                requestItem.getSerials().add(serial);
                // The quantity is recomputed from the list size, so three stored serials give a
                // quantity of 3.
                requestItem.setQuantity(requestItem.getSerials().size());
            } else {
              showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
              // The same trimmed search is repeated here; get() cannot fail because the earlier
              // search already found a match.
              listview.getSelectionModel().select(requestItem.getSerials()
                  .stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny()
                  .get());
            }
            // Clearing and refocusing leaves the field ready for the next scan without a click.
            TFscan.clear();
            TFscan.requestFocus();

	    });
	    
	    btnClose.setOnAction(e ->{
	    	newRequestPane.dialog.close();
	    });

	    // Runs the same steps as pressing Enter, but without the check for empty text.
	    btnAdd.setOnAction(e -> {
	    	RequestitemSerial val = requestItem.getSerials().stream()
                    .filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny()
                    .orElse(null);

            if (val == null) {
            	RequestitemSerial serial = new RequestitemSerial(da);
            	serial.setItemCode(requestItem.getItemCode());
            	serial.setRequestItemCode(requestItem.getCode());
            	serial.setRequestCode(requestItem.getRequestCode());
            	serial.setSerial(TFscan.getText().trim());
                requestItem.getSerials().add(serial);
                requestItem.setQuantity(requestItem.getSerials().size());
            } else {
              showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
              listview.getSelectionModel().select(requestItem.getSerials()
                  .stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny()
                  .get());
            }
            TFscan.clear();
            TFscan.requestFocus();

	    });

	    // Each non-empty update builds a fresh grid with the serial in bold and a remove icon next
	    // to it.
	    listview.setCellFactory(new Callback<ListView<RequestitemSerial>, ListCell<RequestitemSerial>>() {
	      @Override
	      public ListCell<RequestitemSerial> call(ListView<RequestitemSerial> param) {
	        Tooltip tooltip = new Tooltip();

	        final ListCell<RequestitemSerial> cell = new ListCell<RequestitemSerial>() {

	          @Override
	          public void updateItem(RequestitemSerial requstSerial, boolean empty) {
	            super.updateItem(requstSerial, empty);
	            // Reused cells that are now empty are blanked so they don't keep showing a
	            // previous serial.
	            if (empty) {
	              setText(null);
	              setGraphic(null);
	            }

	            else {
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
	              btnRemove.setImage(
	                  new Image("/com/sylator/santa/ui/Images/decline.png"));
	              grid.add(btnRemove, 1, 0);

	              btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED,
	                  new EventHandler<MouseEvent>() {
	                    @Override
	                    public void handle(MouseEvent event) {
	                      // The click is consumed so it stops at the icon.
	                      event.consume();
	                      // The list view's items are this same list, so the row disappears. The
	                      // quantity is lowered by one rather than recounted, so 3 becomes 2.
	                      requestItem.getSerials().remove(requstSerial);
	                      requestItem.setQuantity(requestItem.getQuantity()-1);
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

	    // The view shows the item's live serial list, so adds and removes in the handlers appear
	    // without refreshing.
	    listview.setItems(requestItem.getSerials());




	    // Focus starts in the scan field so a scanner can type into it right away.
	    TFscan.requestFocus();

	  }

	  /**
	   * Entity change notifications are ignored by this dialog.
	   */
	  @Override
	  public void propertyChange(DbEntity data) {


	  }

	  /**
	   * Shows msg for 10 seconds, then hides both the label and btnAdd. An earlier timeline is
	   * stopped first.
	   */
	  void showNotif(boolean iswarning, String msg) {
	    int notificationTimeInSecond = 10;
	    if (iswarning) {
	      btnAdd.setVisible(true);
	    }
	    errorLbl.setText(msg);
	    errorLbl.setVisible(true);
	    // Without the stop, an older timeline could hide a newer message early. For example, with
	    // a notice at 0s and another at 7s, the first would hide the label at 10s, only 3s into
	    // the second.
	    if (timeline != null) {
	      timeline.stop();
	    }
	    timeline = new Timeline(new KeyFrame(Duration.seconds(notificationTimeInSecond), e -> {
	      btnAdd.setVisible(false);
	      errorLbl.setVisible(false);
	    }));
	    timeline.play();
	  }
}
