/*
 * Renders one mapping row with its serial number, its request action and a combo box of every
 * approval template, keeping the row's POActionMap in step with the chosen template so that a
 * later post sends it.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXComboBox;
import com.sylator.santa.Approval;
import com.sylator.santa.POActionMap;
import com.sylator.santa.list.ApprovalDataList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class POActionMapRepeatingItem extends UIParent {

    @FXML
    private Label lblSn;
    @FXML
    private Label lblRequestAction;
    @FXML
    private JFXComboBox<Approval> cmbTemplate;

    POActionMap item;
    ApprovalDataList approvalList;

    public POActionMapRepeatingItem(POActionMapPane parent, POActionMap item) {
        super("POActionMapRepeatingItem.fxml", parent.santa);
        this.item = item;

        // Alternate row shading
        if (parent.vbox.getChildren().size() % 2 == 0) {
            // The child count is read before this row is added to the box, so the first row sees 0
            // and is shaded, as are the third, fifth and so on.
            this.setStyle("-fx-background-color:#f4f4f4");
        }

        approvalList = new ApprovalDataList(da);
        // Each row loads its own full approval list through da.
        approvalList.selectAll(da);
        cmbTemplate.setItems(approvalList.getOriginalList());
        // The listener is attached before the initial selection below, so preselecting a template
        // also writes its description back into the item.
        cmbTemplate.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Approval>() {
            @Override
            public void changed(ObservableValue<? extends Approval> observable, Approval oldValue, Approval newValue) {
                if (newValue != null) {
                    if (newValue != null) {
                        item.setTemplateDescription(newValue.getDescription());
                    }
                }
            }
        });

        lblSn.setText(Integer.toString(item.getSn()));
        lblRequestAction.setText(item.getRequestAction());
        if (item.getTemplateDescription() != null && !item.getTemplateDescription().isEmpty()) {
            // If no approval's description matches the stored one, the combo stays empty and the
            // item keeps its text unchanged.
            approvalList.getOriginalList().stream().filter(k -> item.getTemplateDescription().equals(k.getDescription())).findAny().ifPresent(k -> cmbTemplate.getSelectionModel().select(k));
        }
    }

}
