/*
 * Lists three transfer stages: approval, release and acceptance.
 */
package com.sylator.santa.ui;

public enum MailOperationEnum {

    TransferApproval,
    TransferReleased,
    TransferAccepted
}
