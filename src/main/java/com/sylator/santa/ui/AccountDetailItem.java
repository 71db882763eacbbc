/*
 * Shows one editable account row inside a SyncSettingPane and keeps it bound to an AccountDetail.
 * The checkboxes and text fields are bound both ways to the detail's properties, so edits change
 * the detail at once. Picking a payment type writes its name back to the detail. Ticking default
 * clears the flag on one other row in pane.RepeatingVB. The remove icon first asks
 * checkIfPartTransaction whether sales reference the account number. A new row is only dropped
 * from the pane. A saved row is marked Removed, written through AccountDetailDataList, and then
 * dropped from the pane.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXCheckBox;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.AccountPaymentType;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.SaleAccountDetailResolverDataList;

import java.sql.JDBCType;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class AccountDetailItem extends UIControlBase
{

    @FXML
    private TextField tbAccName;
    @FXML
    private TextField tbAccNo;
    @FXML
    private ComboBox cmbType;
    @FXML
    private JFXCheckBox chkDefault;
    @FXML
    private JFXCheckBox chkDisable;
    @FXML
    private JFXCheckBox chkDelete;
    
    @FXML
    private ImageView btnRemove;
    
    /**
     * The detail this row edits. Removal finds rows in the pane by equals on this object.
     */
    public AccountDetail accountDetail;
    /**
     * Gives access to RepeatingVB for sibling rows, da for queries and mainPage for notifications.
     */
    SyncSettingPane pane;

    public Integer getAccountDetailPos()
    {
        return accountDetail.getPosition();
    }

    /**
     * The FXML-injected controls are used here, so they must already be set when this body runs.
     * Any exception is caught and logged, which leaves the row partly wired. totalCount is not
     * read.
     */
    public AccountDetailItem(AccountDetail accountDetail, SyncSettingPane pane, Integer totalCount)
    {
        try 
        {
            this.pane = pane;
            this.accountDetail = accountDetail;
           
            
            // Binding both ways means that clearing another row's isDefault property also unticks
            // its checkbox.
            chkDefault.selectedProperty().bindBidirectional(accountDetail.isDefaultProperty());
            chkDisable.selectedProperty().bindBidirectional(accountDetail.isDisableProperty());
            chkDelete.selectedProperty().bindBidirectional(accountDetail.isDeletedProperty());
           
            // Only one row is meant to be default. When this row is ticked, one other row found
            // with isDefault set is cleared, then this row's new value is written last.
            chkDefault.selectedProperty().addListener(new ChangeListener<Boolean>() {

                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) 
                {
                  AccountDetailItem exist = !Boolean.TRUE.equals(newValue) ? null : (AccountDetailItem) pane.RepeatingVB.getChildren().stream().filter(p-> p != AccountDetailItem.this && ((AccountDetailItem)p).accountDetail.getIsDefault()).findAny().orElse(null);
                  if(exist !=null)
                  {
                      exist.accountDetail.isDefaultProperty().set(false);
                  }
                  accountDetail.setIsDefault(newValue);
                }
            });
            // Builds the choices from AccountPaymentType names and records the position of the one
            // equal to the stored type. For example, if the stored type is the third name, index
            // is 2. If no name matches, index stays -1.
            ObservableList<String> optionsAcctType = FXCollections.observableArrayList();
            int index = -1;
            for (int i = 0; i < AccountPaymentType.values().length; i++) 
            {
               optionsAcctType.add(AccountPaymentType.values()[i].name());
               if(AccountPaymentType.values()[i].name().equals(this.accountDetail.getAccType()))
               {
                 index = i;
               }
            }
            cmbType.setItems(optionsAcctType);
            // New rows start with no type selected. Existing rows show their stored type.
            if(accountDetail.getState() !=  ObjectState.New)
            cmbType.getSelectionModel().select(index);
            
            // The listener is added after the first selection, so showing the stored value does
            // not write it back.
            cmbType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {

                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) 
                {
                   // the combo items are the payment type names
                   accountDetail.setAccType((String) newValue);
                }
            });
            
           
           
            // The account number here is also the key that checkIfPartTransaction queries, so an
            // edited number changes the result of that check.
            tbAccName.textProperty().bindBidirectional(this.accountDetail.accNameProperty());
            tbAccNo.textProperty().bindBidirectional(this.accountDetail.accNumberProperty());

            btnRemove.setImage(new Image("/com/sylator/santa/ui/Images/decrease.png"));
            btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    // Consumes the click so enclosing nodes do not handle it too.
                    event.consume();
                    if (!checkIfPartTransaction())
                    {
                        // A New detail has nothing stored, so removing the row from the pane is
                        // the whole removal.
                        if (accountDetail.getState() == ObjectState.New)
                        {
                            pane.RepeatingVB.getChildren().removeIf(new Predicate<Node>() {
                                @Override
                                public boolean test(Node t)
                                {
                                    return ((AccountDetailItem) t).accountDetail.equals(accountDetail);
                                }
                            });

                        } else {
                            // A fresh list holding only this detail in state Removed is given to
                            // update(), which persists the removal.
                            AccountDetailDataList accountDetailDataList = new AccountDetailDataList(pane.da);
                            accountDetail.setState(ObjectState.Removed);
                            accountDetailDataList.getOriginalList().add(accountDetail);
                            try {
                                accountDetailDataList.update();
                                // The row leaves the pane only after update() returns without an
                                // exception.
                                pane.RepeatingVB.getChildren().removeIf(new Predicate<Node>() {
                                    @Override
                                    public boolean test(Node t)
                                    {
                                        return ((AccountDetailItem) t).accountDetail.equals(accountDetail);
                                    }
                                });
                                pane.mainPage.showNotification(NotificationType.Success, "Operation Successful", pane);
                            } catch (Exception ex) {
                                // On failure the state goes back to Unchanged, so the row stays
                                // and can be removed again. The error is logged and shown.
                                accountDetail.setState(ObjectState.Unchanged);
                                Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
                                pane.mainPage.showNotification(NotificationType.Error, "Operation Failed", pane);
                            }
                        }
                    } else {
                        pane.mainPage.showNotification(NotificationType.Error, "Account with transaction cannot be remove", pane);
                    }
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(AccountDetailItem.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    

    /**
     * Returns true when at least one SaleAccountDetailResolver row has this detail's current
     * account number. Removal is refused in that case.
     */
    public boolean checkIfPartTransaction()
    {
        SaleAccountDetailResolverDataList sadrdl = new SaleAccountDetailResolverDataList(pane.da);
        // The number is passed as a bound VARCHAR parameter, not joined into the SQL text.
        sadrdl.selectAll("Select * From SaleAccountDetailResolver where accNumber=?", new ParameterValue[]
        {
            new ParameterValue("accNumber", JDBCType.VARCHAR, accountDetail.getAccNumber())
        });
        return sadrdl.getOriginalList().size() > 0;
    }

}
