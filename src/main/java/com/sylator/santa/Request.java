/*
 * Holds one transfer request as JavaFX observable properties and saves it as a row of the Request
 * table through the base class's data access. Most setters take a snapshot into vClone through
 * clone() on the first edit and then mark the entity changed. rollBack() copies that snapshot
 * back, and insert() and update() refresh it after a successful write. update() finds its row by
 * the snapshot's code, so a snapshot must exist before it runs. Line items sit in a separate
 * observable list that loadRequestItems() fills from the RequestItem table. The full constructor
 * builds an unchanged instance from stored values.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.RequestItemDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Request extends DbEntity {

    // Snapshot of the last saved state; used for rollback and as the key in update()
    public Request vClone;
    /**
     * Becomes true whenever clone() runs, including the clones that insert() and update() take
     * after writing, so later setter calls keep the existing snapshot. Only insert()'s failure
     * path sets it back to false.
     */
    private boolean isCloned;
    public String tempCode;
    public boolean isDeleted;
    public String releaseDockNum;
    public boolean Loaded = false;
    /**
     * Field initializers run after the super constructor, so this picks up the data access the
     * base class holds at that point. clone() passes it to the copy.
     */
    DataAccess dt = getDbAccess();
    ObservableList<TransferPartial> partials = FXCollections.observableArrayList();
    /**
     * Appended to by loadRequestItems() and exposed live by getItems(). clone() and rollBack()
     * never touch it, so item edits are not part of the snapshot.
     */
    private ObservableList<RequestItem> items = FXCollections.observableArrayList();
    /**
     * Returned by getDocHistories(). Nothing in this class adds to it, so it starts empty.
     */
    private ObservableList<TransferSAPDockHistory> histories = FXCollections.observableArrayList();
    public String storeToAddress = "";
    public String storeFromAddress = "";

    /**
     * Creates a request with the default property values. Unlike the full constructor, it sets
     * neither the object state nor the clone flag here, so both keep whatever the base constructor
     * gives them.
     */
    public Request(DataAccess dt) {
        super(dt);
    }

    /**
     * Kept as a field because the lambda in resetNumbering() cannot reassign a local variable.
     * After a run it holds the item count.
     */
    int counter = 0;
    public boolean isRequestDecline;

    /**
     * Rewrites each item's sn as its 1-based position in list order: three items become "1", "2"
     * and "3". An empty list leaves counter at 0.
     */
    public void resetNumbering() {
        counter = 0;
        items.forEach(val -> {
            counter++;
            val.setSn(Integer.toString(counter));
        });
    }

    private BooleanProperty isRecall = new SimpleBooleanProperty(false);

    public boolean getIsRecall() {
        return isRecall.get();
    }

    public void setIsRecall(boolean isRecall) {
        // This is the snapshot guard shared by the tracked setters. The pre-change values go into
        // vClone only while no snapshot has been taken since the last reset and the base flag
        // allows cloning. As a result, rollBack() returns to the values from before the first
        // edit, not the last one.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isRecall.set(isRecall);
        changeObjectState();
    }

    private BooleanProperty isB2B = new SimpleBooleanProperty(false);

    public BooleanProperty isB2BProperty() {
        return isB2B;
    }

    public boolean getIsB2B() {
        return isB2B.get();
    }

    public void setIsB2B(boolean isB2B) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isB2B.set(isB2B);
        changeObjectState();
    }

    private StringProperty declineBy = new SimpleStringProperty("");

    public StringProperty declineByProperty() {
        return declineBy;
    }

    public String getDeclineBy() {
        return declineBy.get();
    }

    public void setDeclineBy(String declineBy) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.declineBy.set(declineBy);
    }

    private StringProperty originatedUser = new SimpleStringProperty("");

    public StringProperty originatedUserProperty() {
        return originatedUser;
    }

    public String getoriginatedUser() {
        return originatedUser.get();
    }

    public void setOriginatedUser(String originatedUser) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.originatedUser.set(originatedUser);
    }

    /**
     * Unlike most properties here, this one reports this request as its bean and "transferId" as
     * its name. The set override only delegates to super.set.
     */
    private StringProperty transferId = new SimpleStringProperty(this, "transferId", "") {
        @Override
        public void set(String value) {
            super.set(value);
        }
    };

    public String getTransferId() {
        return transferId.get();
    }

    public void setTransferId(String docNum) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.transferId.set(docNum);
        this.changeObjectState();
    }

    public StringProperty transferIdProperty() {
        return transferId;
    }

    private IntegerProperty docEntry = new SimpleIntegerProperty(this, "docEntry", 0) {
        @Override
        public void set(int value) {
            super.set(value);
        }
    };

    public int getDocEntry() {
        return docEntry.get();
    }

    public void setDocEntry(int docEntry) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.docEntry.set(docEntry);
        this.changeObjectState();
    }

    public IntegerProperty docEntryProperty() {
        return docEntry;
    }

    /**
     * Serves as the row key: update() matches on the snapshot's code, while delete() and
     * loadRequestItems() use the current one. equals() and toString() also read it.
     */
    private StringProperty code = new SimpleStringProperty("");

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    /**
     * Because update() filters on vClone's code, a change here renames the stored row on the next
     * update rather than adding one. Example: a request saved with code "R1" and then set to "R2"
     * runs UPDATE ... SET code="R2" WHERE code="R1".
     */
    public void setCode(String code) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.code.set(code);
    }

    private StringProperty reason = new SimpleStringProperty("");

    public StringProperty reasonProperty() {
        return reason;
    }

    public String getReason() {
        return reason.get();
    }

    public void setReason(String reason) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.reason.set(reason);
    }

    /**
     * Not part of clone(), rollBack(), insert() or update(), so its value lives only in memory.
     */
    private StringProperty sn = new SimpleStringProperty("");

    public StringProperty snProperty() {
        return sn;
    }

    public String getSn() {
        return sn.get();
    }

    /**
     * Unlike the tracked setters, this neither snapshots nor calls changeObjectState(), so setting
     * sn alone does not mark the entity changed.
     */
    public void setSn(String sn) {
        this.sn.set(sn);
    }

    private StringProperty status = new SimpleStringProperty("");

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.status.set(status);
    }
    /**
     * Starts false. Like the other boolean columns, it is passed to the database as a CHAR
     * parameter, and performDbOperation decides how the value is encoded.
     */
    private BooleanProperty isPrinted = new SimpleBooleanProperty();

    /**
     * Returns the boxed value of a primitive property, so it is never null.
     */
    public Boolean getIsPrinted() {
        return isPrinted.get();
    }

    /**
     * The Boolean argument is unboxed by set(boolean), so null throws NullPointerException after
     * the snapshot may already have been taken. The same holds for setSyncFlag, setIsNew and
     * setAutoRelease.
     */
    public void setIsPrinted(Boolean isPrinted) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isPrinted.set(isPrinted);
        this.changeObjectState();
    }

    public BooleanProperty isPrintedProperty() {
        return isPrinted;
    }

    private BooleanProperty syncFlag = new SimpleBooleanProperty();

    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.syncFlag.set(syncFlag);
        this.changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }

    private BooleanProperty isNew = new SimpleBooleanProperty();

    public Boolean getIsNew() {
        return isNew.get();
    }

    public void setIsNew(Boolean isNew) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isNew.set(isNew);
        this.changeObjectState();
    }

    public BooleanProperty isNewProperty() {
        return isNew;
    }

    private StringProperty fromStoreCode = new SimpleStringProperty("");

    public String getFromStoreCode() {
        return fromStoreCode.get();
    }

    public StringProperty fromStoreCodeProperty() {
        return fromStoreCode;
    }

    public void setFromStoreCode(String storeCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.fromStoreCode.set(storeCode);
        this.changeObjectState();
    }

    private StringProperty fromStoreName = new SimpleStringProperty("");

    public StringProperty fromStoreNameProperty() {
        return fromStoreName;
    }
      /**
       * Saved by insert() and update() and covered by clone() and rollBack(), even though its
       * setter is untracked.
       */
      private BooleanProperty autoRelease = new SimpleBooleanProperty();

    public BooleanProperty autoReleaseFromProperty() {
        return autoRelease;
    }

    public Boolean getAutoRelease() {
        return autoRelease.get();
    }

    /**
     * Takes no snapshot and makes no changeObjectState() call, so changing only this flag leaves
     * the entity's state as it was. A later rollBack() still restores it from vClone if a snapshot
     * exists.
     */
    public void setAutoRelease(Boolean autoRelease) {
        this.autoRelease.set(autoRelease);
    }

    public String getFromStoreName() {
        return fromStoreName.get();
    }

    /**
     * Also untracked, although fromStoreName is saved and restored along with the other columns.
     */
    public void setFromStoreName(String storeName) {
       this.fromStoreName.set(storeName);
    }

    /**
     * Not copied by clone(), restored by rollBack() or written by insert() and update(). Its
     * setter is untracked as well.
     */
    private StringProperty staffName = new SimpleStringProperty("");

    public StringProperty staffNameProperty() {
        return staffName;
    }

    public String getStaffName() {
        return staffName.get();
    }

    public void setStaffName(String staffName) {
        this.staffName.set(staffName);
    }

    private StringProperty requestType = new SimpleStringProperty("");

    public String getRequestType() {
        return requestType.get();
    }

    public StringProperty requestTypeProperty() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.requestType.set(requestType);
        this.changeObjectState();
    }

    /**
     * Defaults to today as a java.sql.Date. The class has no setter for it, so only the full
     * constructor, clone() and rollBack() assign it.
     */
    private ObjectProperty<Date> requestDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public ObjectProperty<Date> requestDateProperty() {
        return requestDate;
    }

    public Date getRequestDate() {
        return requestDate.get();
    }

    /**
     * Like the other date properties, it defaults to today. insert() and update() call getTime()
     * on every date, so each of the five dates must be non-null when saving.
     */
    private ObjectProperty<Date> dateAccept = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public ObjectProperty<Date> dateAcceptProperty() {
        return dateAccept;
    }

    public Date getDateAccept() {
        return dateAccept.get();
    }

    public void setDateAccept(Date dateAccept) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.dateAccept.set(dateAccept);
        this.changeObjectState();
    }

    private StringProperty approvingUser = new SimpleStringProperty("");

    public String getApprovingUser() {
        return approvingUser.get();
    }

    public StringProperty approvingUserProperty() {
        return approvingUser;
    }

    public void setApprovingUser(String approvingUser) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.approvingUser.set(approvingUser);
        this.changeObjectState();
    }

    private StringProperty releasingUser = new SimpleStringProperty("");

    public String getReleasingUser() {
        return releasingUser.get();
    }

    public StringProperty releasingUserProperty() {
        return releasingUser;
    }

    public void setReleasingUser(String releasingUser) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.releasingUser.set(releasingUser);
        this.changeObjectState();
    }

    private StringProperty acceptingUser = new SimpleStringProperty("");

    public String getAcceptingUser() {
        return acceptingUser.get();
    }

    public StringProperty acceptingUserProperty() {
        return acceptingUser;
    }

    public void setAcceptingUser(String acceptingUser) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.acceptingUser.set(acceptingUser);
        this.changeObjectState();
    }

    private StringProperty approvalComment = new SimpleStringProperty("");

    public String getApprovalComment() {
        return approvalComment.get();
    }

    public StringProperty approvalCommentProperty() {
        return approvalComment;
    }

    public void setApprovalComment(String approvalComment) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.approvalComment.set(approvalComment);
        this.changeObjectState();
    }

    private StringProperty releaseComment = new SimpleStringProperty("");

    public String getReleaseComment() {
        return releaseComment.get();
    }

    public StringProperty releaseCommentProperty() {
        return releaseComment;
    }

    public void setReleaseComment(String releaseComment) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.releaseComment.set(releaseComment);
        this.changeObjectState();
    }

    private StringProperty acceptedComment = new SimpleStringProperty("");

    public String getAcceptedComment() {
        return acceptedComment.get();
    }

    public StringProperty acceptedCommentProperty() {
        return acceptedComment;
    }

    public void setAcceptedComment(String acceptedComment) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.acceptedComment.set(acceptedComment);
        this.changeObjectState();
    }

    private StringProperty toStoreCode = new SimpleStringProperty("");

    public String getToStoreCode() {
        return toStoreCode.get();
    }

    public StringProperty toStoreCodeProperty() {
        return toStoreCode;
    }

    public void setToStoreCode(String destinationStore) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.toStoreCode.set(destinationStore);
        this.changeObjectState();
    }

    private StringProperty toStoreName = new SimpleStringProperty("");

    public String getToStoreName() {
        return toStoreName.get();
    }

    public StringProperty toStoreNameProperty() {
        return toStoreName;
    }

    public void setToStoreName(String destinationStore) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.toStoreName.set(destinationStore);
        this.changeObjectState();
    }

    /**
     * Declared as java.util.Date but seeded with a java.sql.Date for today. Saving keeps only the
     * millisecond value, through getTime() wrapped in a Timestamp.
     */
    private ObjectProperty<java.util.Date> approvalDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public ObjectProperty<java.util.Date> approvalDateProperty() {
        return approvalDate;
    }

    public java.util.Date getApprovalDate() {
        return approvalDate.get();
    }

    public void setApprovalDate(java.util.Date approvalDate) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.approvalDate.set(approvalDate);
    }

    private ObjectProperty<java.util.Date> releaseDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public ObjectProperty<java.util.Date> releaseDateProperty() {
        return releaseDate;
    }

    public java.util.Date getReleaseDate() {
        return releaseDate.get();
    }

    public void setReleaseDate(java.util.Date releaseDate) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.releaseDate.set(releaseDate);
    }

    private ObjectProperty<java.util.Date> returnDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public ObjectProperty<java.util.Date> returnDateProperty() {
        return returnDate;
    }

    public java.util.Date getReturnDate() {
        return returnDate.get();
    }

    public void setReturnDate(java.util.Date returnDate) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.returnDate.set(returnDate);
    }

    private StringProperty returningUser = new SimpleStringProperty("");

    public String getReturningUser() {
        return returningUser.get();
    }

    public StringProperty returningUserProperty() {
        return returningUser;
    }

    public void setReturningUser(String returningUser) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.returningUser.set(returningUser);
        this.changeObjectState();
    }

    private StringProperty returningComment = new SimpleStringProperty("");

    public String getReturningComment() {
        return returningComment.get();
    }

    public StringProperty returningCommentProperty() {
        return returningComment;
    }

    public void setReturningComment(String returningComment) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.returningComment.set(returningComment);
        this.changeObjectState();
    }

    /**
     * Neither insert() nor update() refreshes it, so a caller that wants a new value must set it
     * before saving.
     */
    private ObjectProperty<java.util.Date> lastUpdatedDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public java.util.Date getLastUpdatedDate() {
        return lastUpdatedDate.get();
    }

    public void setLastUpdatedDate(java.util.Date lastUpdatedDate) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.lastUpdatedDate.set(lastUpdatedDate);
    }

    public ObjectProperty<java.util.Date> lastUpdatedDateProperty() {
        return lastUpdatedDate;
    }

    /**
     * Two requests are equal only when both codes are non-null and match as strings. A request
     * whose code is null is therefore not equal even to itself, and a null argument returns false.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        Request other = ((Request) object);
        if (other.code.get() != null && code.get() != null) {
            return (code.get()).equals(other.code.get());
        }
        return false;
    }

    @Override
    public Request clone() {
        Request request = new Request(dt);
        request.setMustClone(false);
        // Values go straight into the copy's properties, bypassing its setters and their state
        // tracking.
        request.isB2B.set(this.isB2B.get());
        request.isRecall.set(this.isRecall.get());
        request.isPrinted.set(this.isPrinted.get());
        request.declineBy.set(this.declineBy.get());
        request.approvalDate.set(this.approvalDate.get());
        request.releaseDate.set(this.releaseDate.get());
        request.returnDate.set(this.returnDate.get());
        request.returningUser.set(this.returningUser.get());
        request.returningComment.set(this.returningComment.get());
        request.approvingUser.set(this.approvingUser.get());
        request.releasingUser.set(this.releasingUser.get());
        request.acceptingUser.set(this.acceptingUser.get());
        request.approvalComment.set(this.approvalComment.get());
        request.releaseComment.set(this.releaseComment.get());
        request.acceptedComment.set(this.acceptedComment.get());
        request.toStoreCode.set(this.toStoreCode.get());
        request.toStoreName.set(this.toStoreName.get());
        request.lastUpdatedDate.set(this.lastUpdatedDate.get());
        request.code.set(this.code.get());
        request.reason.set(this.reason.get());
        request.status.set(this.status.get());
        request.syncFlag.set(this.syncFlag.get());
        request.fromStoreCode.set(this.fromStoreCode.get());
        request.fromStoreName.set(this.fromStoreName.get());
        request.requestType.set(this.requestType.get());
        request.requestDate.set(this.requestDate.get());
        request.originatedUser.set(this.originatedUser.get());
        request.isNew.set(this.isNew.get());
        request.autoRelease.set(this.autoRelease.get());
        request.transferId.set(this.transferId.get());
        request.dateAccept.set(this.dateAccept.get());

        // This is a side effect on the source object: cloning is re-enabled and a snapshot is
        // recorded as taken. That switches off the guard in every tracked setter until isCloned is
        // cleared.
        setMustClone(true);
        isCloned = true;
        return request;
    }

    /**
     * Copies each field held by vClone back through the properties, so no new snapshot is taken
     * and changeObjectState() is not called. The object state is left as it is. vClone must be
     * non-null.
     */
    protected void rollBack() {
        this.isB2B.set(vClone.isB2B.get());
        this.isRecall.set(vClone.isRecall.get());
        this.code.set(vClone.code.get());
        this.isPrinted.set(vClone.isPrinted.get());
        this.declineBy.set(vClone.declineBy.get());
        this.approvalDate.set(vClone.approvalDate.get());
        this.releaseDate.set(vClone.releaseDate.get());
        this.returnDate.set(vClone.returnDate.get());
        this.returningUser.set(vClone.returningUser.get());
        this.returningComment.set(vClone.returningComment.get());
        this.reason.set(vClone.reason.get());
        this.status.set(vClone.status.get());
        this.syncFlag.set(vClone.syncFlag.get());
        this.fromStoreCode.set(vClone.fromStoreCode.get());
        this.requestType.set(vClone.requestType.get());
        this.requestDate.set(vClone.requestDate.get());
        this.originatedUser.set(vClone.originatedUser.get());
        this.fromStoreName.set(vClone.fromStoreName.get());
        this.autoRelease.set(vClone.autoRelease.get());
        this.isNew.set(vClone.isNew.get());

        this.dateAccept.set(vClone.dateAccept.get());
        this.transferId.set(vClone.transferId.get());
        this.approvingUser.set(vClone.approvingUser.get());
        this.releasingUser.set(vClone.releasingUser.get());
        this.acceptingUser.set(vClone.acceptingUser.get());
        this.approvalComment.set(vClone.approvalComment.get());
        this.releaseComment.set(vClone.releaseComment.get());
        this.acceptedComment.set(vClone.acceptedComment.get());
        this.toStoreCode.set(vClone.toStoreCode.get());
        this.toStoreName.set(vClone.toStoreName.get());
        this.lastUpdatedDate.set(vClone.lastUpdatedDate.get());
        // isCloned is left unchanged. insert()'s catch clears it separately.
        setMustClone(true);

    }

    /**
     * Builds a request from stored column values without going through the tracked setters. No
     * snapshot is taken, so vClone stays null until the first tracked setter or insert().
     * docEntry, isNew and autoRelease are unboxed, so null for any of them throws
     * NullPointerException. The instance ends Unchanged with cloning enabled.
     */
    public Request(String transferId, Integer docEntry, String code, String reason, String status, boolean syncFlag, String storeCode, String requestType, Date requestDate, Date dateAccept, String originatedUser, Boolean isNew, String approvingUser, String releasingUser, String acceptingUser, String approvalComment, String releaseComment, String acceptedComment, String destinationStore, Date lastUpdatedDate, Date approvalDate, Date releaseDate, Date returnDate, String returningUser, String returningComment,
            boolean isPrinted, String toStoreName, String fromStoreName, Boolean autoRelease, String declineBy, boolean isRecall, boolean isB2B,DataAccess dbAccess) {
        super(dbAccess);
        this.isB2B.set(isB2B);
        this.isRecall.set(isRecall);
        this.isPrinted.set(isPrinted);
        this.declineBy.set(declineBy);
        this.approvalDate.set(approvalDate);
        this.releaseDate.set(releaseDate);
        this.returnDate.set(returnDate);
        this.returningUser.set(returningUser);
        this.returningComment.set(returningComment);
        this.autoRelease.set(autoRelease);
        this.approvingUser.set(approvingUser);
        this.releasingUser.set(releasingUser);
        this.acceptingUser.set(acceptingUser);
        this.approvalComment.set(approvalComment);
        this.releaseComment.set(releaseComment);
        this.acceptedComment.set(acceptedComment);
        this.toStoreCode.set(destinationStore);
        this.lastUpdatedDate.set(lastUpdatedDate);
        this.toStoreName.set(toStoreName);
        this.fromStoreName.set(fromStoreName);
        this.dateAccept.set(dateAccept);
        this.transferId.set(transferId);
        this.docEntry.set(docEntry);
        this.code.set(code);
        this.reason.set(reason);
        this.status.set(status);
        this.syncFlag.set(syncFlag);
        this.fromStoreCode.set(storeCode);
        this.requestType.set(requestType);
        this.requestDate.set(requestDate);
        this.originatedUser.set(originatedUser);
        this.isNew.set(isNew);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    /**
     * Writes the 32 saved columns in the order of the column list, so each ParameterValue must
     * stay at the same position as its column. The five dates are converted with getTime(), so a
     * null date throws inside the try and takes the rollback path.
     */
    @Override
    public void insert() throws Exception {

        try {
            // Snapshot of the values about to be written, so a failed insert restores them.
            vClone = clone();
            String query = "INSERT INTO Request(transferId,docEntry,code,reason,status,syncFlag,fromStoreCode,requestType,requestDate,originatedUser,isNew,dateAccept,approvingUser,releasingUser,acceptingUser,approvalComment,releaseComment,acceptedComment,toStoreCode,lastUpdatedDate,approvalDate,releaseDate,returnDate,returningUser,returningComment,isPrinted,toStoreName,fromStoreName,autoRelease,declineBy,isRecall,isB2B) Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ParameterValue[] parameterValues = new ParameterValue[]{
                   new ParameterValue("transferId", JDBCType.VARCHAR, this.transferId.get()),
                   new ParameterValue("docEntry", JDBCType.INTEGER, this.docEntry.get()),
                   new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                   new ParameterValue("reason", JDBCType.VARCHAR, this.reason.get()),
                   new ParameterValue("status", JDBCType.VARCHAR, this.status.get()),
                   new ParameterValue("syncFlag", JDBCType.CHAR, this.syncFlag.get()),
                   new ParameterValue("fromStoreCode", JDBCType.VARCHAR, this.fromStoreCode.get()),
                   new ParameterValue("requestType", JDBCType.VARCHAR, this.requestType.get()),
                   new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(this.requestDate.get().getTime())),
                   new ParameterValue("originatedUser", JDBCType.VARCHAR, this.originatedUser.get()),
                   new ParameterValue("isNew", JDBCType.CHAR, this.isNew.get()),
                   new ParameterValue("dateAccept", JDBCType.TIMESTAMP, new Timestamp(this.dateAccept.get().getTime())),
                   new ParameterValue("approvingUser", JDBCType.VARCHAR, this.approvingUser.get()),
                   new ParameterValue("releasingUser", JDBCType.VARCHAR, this.releasingUser.get()),
                   new ParameterValue("acceptingUser", JDBCType.VARCHAR, this.acceptingUser.get()),
                   new ParameterValue("approvalComment", JDBCType.VARCHAR, this.approvalComment.get()),
                   new ParameterValue("releaseComment", JDBCType.VARCHAR, this.releaseComment.get()),
                   new ParameterValue("acceptedComment", JDBCType.VARCHAR, this.acceptedComment.get()),
                   new ParameterValue("toStoreCode", JDBCType.VARCHAR, this.toStoreCode.get()),
                   new ParameterValue("lastUpdatedDate", JDBCType.TIMESTAMP, new Timestamp(this.lastUpdatedDate.get().getTime())),
                   new ParameterValue("approvalDate", JDBCType.TIMESTAMP, new Timestamp(this.approvalDate.get().getTime())),
                   new ParameterValue("releaseDate", JDBCType.TIMESTAMP, new Timestamp(this.releaseDate.get().getTime())),
                   new ParameterValue("returnDate", JDBCType.TIMESTAMP, new Timestamp(this.returnDate.get().getTime())),
                   new ParameterValue("returningUser", JDBCType.VARCHAR, this.returningUser.get()),
                   new ParameterValue("returningComment", JDBCType.VARCHAR, this.returningComment.get()),
                   new ParameterValue("isPrinted", JDBCType.CHAR, this.isPrinted.get()),
                   new ParameterValue("toStoreName", JDBCType.VARCHAR, this.toStoreName.get()),
                   new ParameterValue("fromStoreName", JDBCType.VARCHAR, this.fromStoreName.get()),
                   new ParameterValue("autoRelease", JDBCType.CHAR, this.autoRelease.get()),
                   new ParameterValue("declineBy", JDBCType.VARCHAR, this.declineBy.get()),
                   new ParameterValue("isRecall", JDBCType.CHAR, this.isRecall.get()),
                   new ParameterValue("isB2B", JDBCType.CHAR, this.isB2B.get())

            };
            // Any failure from the data access layer goes to the catch below, which rethrows the
            // original exception.
            getDbAccess().performDbOperation(query, parameterValues);
            // Refreshes the snapshot after a successful write, so a later update() targets the
            // code just inserted.
            vClone = clone();
        } catch (Exception e) {
            this.rollBack();
            // Cleared so that the next tracked setter takes a fresh snapshot instead of keeping
            // the one from this attempt.
            isCloned = false;
            throw e;
        }
    }

    /**
     * Writes the same 32 columns as insert(), plus a 33rd parameter for the WHERE clause. That
     * parameter is taken from vClone, so the row is found by its last snapshotted code. If vClone
     * is null, the resulting NullPointerException is rethrown unchanged.
     */
    @Override
    public void update() throws Exception {

        try {
            // The SET list mirrors insert()'s column order. A column added to one statement needs
            // a matching entry at the same index in the other's parameter array.
            String query = "UPDATE Request SET transferId=?,docEntry=?, code=?, reason=?,status=?,syncFlag=?,fromStoreCode=?,requestType=?,requestDate=?,originatedUser=?,isNew=?,dateAccept=?,approvingUser=?,releasingUser=?,acceptingUser=?,approvalComment=?,releaseComment=?,acceptedComment=?,toStoreCode=?,lastUpdatedDate=?,approvalDate=?,releaseDate=?,returnDate=?,returningUser=?,returningComment=?,isPrinted=?,toStoreName=?,fromStoreName=?,autoRelease =?,declineBy=?, isRecall=?,isB2B=? WHERE code=?";
            ParameterValue[] parameterValues = new ParameterValue[]{
                  new ParameterValue("transferId", JDBCType.VARCHAR, this.transferId.get()),
                new ParameterValue("docEntry", JDBCType.INTEGER, this.docEntry.get()),
                   new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                   new ParameterValue("reason", JDBCType.VARCHAR, this.reason.get()),
                   new ParameterValue("status", JDBCType.VARCHAR, this.status.get()),
                   new ParameterValue("syncFlag", JDBCType.CHAR, this.syncFlag.get()),
                   new ParameterValue("fromStoreCode", JDBCType.VARCHAR, this.fromStoreCode.get()),
                   new ParameterValue("requestType", JDBCType.VARCHAR, this.requestType.get()),
                   new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(this.requestDate.get().getTime())),
                   new ParameterValue("originatedUser", JDBCType.VARCHAR, this.originatedUser.get()),
                   new ParameterValue("isNew", JDBCType.CHAR, this.isNew.get()),
                   new ParameterValue("dateAccept", JDBCType.TIMESTAMP, new Timestamp(this.dateAccept.get().getTime())),
                   new ParameterValue("approvingUser", JDBCType.VARCHAR, this.approvingUser.get()),
                   new ParameterValue("releasingUser", JDBCType.VARCHAR, this.releasingUser.get()),
                   new ParameterValue("acceptingUser", JDBCType.VARCHAR, this.acceptingUser.get()),
                   new ParameterValue("approvalComment", JDBCType.VARCHAR, this.approvalComment.get()),
                   new ParameterValue("releaseComment", JDBCType.VARCHAR, this.releaseComment.get()),
                   new ParameterValue("acceptedComment", JDBCType.VARCHAR, this.acceptedComment.get()),
                   new ParameterValue("toStoreCode", JDBCType.VARCHAR, this.toStoreCode.get()),
                   new ParameterValue("lastUpdatedDate", JDBCType.TIMESTAMP, new Timestamp(this.lastUpdatedDate.get().getTime())),
                   new ParameterValue("approvalDate", JDBCType.TIMESTAMP, new Timestamp(this.approvalDate.get().getTime())),
                   new ParameterValue("releaseDate", JDBCType.TIMESTAMP, new Timestamp(this.releaseDate.get().getTime())),
                   new ParameterValue("returnDate", JDBCType.TIMESTAMP, new Timestamp(this.returnDate.get().getTime())),
                   new ParameterValue("returningUser", JDBCType.VARCHAR, this.returningUser.get()),
                   new ParameterValue("returningComment", JDBCType.VARCHAR, this.returningComment.get()),
                   new ParameterValue("isPrinted", JDBCType.CHAR, this.isPrinted.get()),
                   new ParameterValue("toStoreName", JDBCType.VARCHAR, this.toStoreName.get()),
                   new ParameterValue("fromStoreName", JDBCType.VARCHAR, this.fromStoreName.get()),
                   new ParameterValue("autoRelease", JDBCType.CHAR, this.autoRelease.get()),
                   new ParameterValue("declineBy", JDBCType.VARCHAR, this.declineBy.get()),
                   new ParameterValue("isRecall", JDBCType.CHAR, this.isRecall.get()),
                   new ParameterValue("isB2B", JDBCType.CHAR, this.isB2B.get()),
                   new ParameterValue("code", JDBCType.VARCHAR, this.vClone.code.get())
            };

            getDbAccess().performDbOperation(query, parameterValues, true);

            // The fresh snapshot makes the current code the key for the next update().
            vClone = clone();
        } catch (Exception e) {
            // A concurrency failure from the data access layer is rethrown as
            // ConsequentialConcurrencyException, with the same message and null as its second
            // argument. Unlike insert(), no rollBack() runs here, so the edited values stay in
            // memory.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            throw e;
        }
    }

    /**
     * Deletes by the current code, not the snapshot's, so a code changed since the last save
     * matches on its new value. isDeleted, the object state and the item list are not changed
     * here.
     */
    @Override
    public void delete() throws Exception {

        String query = "DELETE FROM Request WHERE code=?";
        ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get())
        };

        // Failures are logged and rethrown, so the caller can tell whether the row was removed.
        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Request.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public String toString() {
        // Returns the code, or null when none has been set.
        return code.get();
    }

    /**
     * These four hooks are empty, so no extra work runs before or after an insert or an update
     * unless code is added here.
     */
    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void afterUpdate() {
    }

    /**
     * Any caller that asks a Request for a Searchable gets UnsupportedOperationException.
     */
    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Called at the end of the full constructor. It is empty, so no listeners are attached to the
     * properties.
     */
    @Override
    public void initializeListener() {
    }

    /**
     * Returns the live list, so a caller's changes are seen by resetNumbering() and are kept when
     * loadRequestItems() appends more.
     */
    public ObservableList<RequestItem> getItems() {
        return items;
    }

    public ObservableList<TransferSAPDockHistory> getDocHistories() {
        return histories;
    }

    /**
     * Selects every RequestItem row whose requestCode equals the current code and loads each
     * item's serials. It then appends the items without clearing the list first, so a second call
     * adds the same rows again.
     */
    public void loadRequestItems() {
        RequestItemDataList requestItemDataList = new RequestItemDataList(getDbAccess());
        requestItemDataList.select("Select * From RequestItem  where requestCode=?", new ParameterValue[]{
                new ParameterValue("Code", JDBCType.VARCHAR, this.code.get())
        });

        // Serials are loaded before the items reach the observable list, so the single change
        // fired by addAll delivers fully loaded entries.
        requestItemDataList.getOriginalList().forEach(t -> t.loadSerials());
        
        items.addAll(requestItemDataList.getOriginalList());
    }
}
