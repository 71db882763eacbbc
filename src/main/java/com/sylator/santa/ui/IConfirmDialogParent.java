/*
 * Two callbacks an owner receives for a confirm dialog's OK or No.
 */
package com.sylator.santa.ui;

public interface IConfirmDialogParent {

    
    void  okConfirmDialog();
    
    void  noConfirmDialog();
}
