/*
 * Members a customer-data host provides: its Dialog, CustomerDataList, DataAccess and Santa, plus
 * done and updateOtherParam callbacks.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.CustomerDataList;

import javafx.scene.control.Dialog;

public interface ICustomerContainer {

    public void done();
    public void updateOtherParam();
    public Dialog getDialog();
    public CustomerDataList getCustomerDataList();
    public DataAccess getDataAccess();
    public Santa getSanta();
}
