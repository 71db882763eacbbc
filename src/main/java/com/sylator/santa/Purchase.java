/*
 * Models a purchase from a supplier as a database entity whose fields are JavaFX properties, and
 * runs the stock and accounting writes that go with buying, correcting and clearing it. Guarded
 * setters snapshot the stored fields into vClone before a change; rollBack restores from that
 * snapshot and update uses it as its row key. Two string bindings total the checked items whenever
 * the item list or tracker changes. makePurchase, makeCorrection and clearOustandingPurchase call
 * getDbAccess().start() before writing and end() after. They also set up the shared list fields
 * they need before the private save helpers read them.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.OutstandingQtyGreaterException;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.ExpensesDataList;
import com.sylator.santa.list.IncomeDataList;
import com.sylator.santa.list.IssueDataList;
import com.sylator.santa.list.PurchaseItemList;
import com.sylator.santa.list.PurchaseList;
import com.sylator.santa.list.ReplenishmentList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.SupplierDataList;
import com.sylator.santa.list.SupplierPaymentDataList;
import com.sylator.santa.list.UserDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Persisted through the DbEntity hooks: insert, update and delete write the ten Purchase columns,
 * beforeInsert assigns the purchase code, and afterInsert and afterUpdate reset the state to
 * Unchanged.
 */
public class Purchase extends DbEntity {

    /**
     * Snapshot of the ten stored fields taken by Clone. rollBack copies values back from it, and
     * update uses its purchaseCode in the WHERE clause, so a row whose code was changed in memory
     * is still found. Items, amountPaid and the parent objects are not part of the snapshot.
     */
    public Purchase vClone;
    /**
     * Set to true by every Clone and outerClone call, and back to false within this class only in
     * the failure paths of insert and update. While it is true, the guarded setters take no new
     * snapshot.
     */
    private boolean isCloned;

    public int lastPurchase;

    private int counter;
    private int serialNo;
    public String NewSerial;
    private Date currentDate;
    private String incomeExpenseCode;

    Company c = new Company();
    /**
     * Captured from getDbAccess() when the field initializers run, which is after the superclass
     * constructor, so it holds the DataAccess given to super. insert, update, delete, Clone and
     * the company lookup all go through it.
     */
    DataAccess dt = getDbAccess();

    /**
     * A true value means a correction has superseded this purchase: saveOldNewPurchase sets it on
     * the original, and both search methods drop such rows.
     */
    public Boolean getModified() {
        return modified.get();
    }

    /**
     * Taken from the items' incomeTot in clearOustandingPurchase, posted there as an Income row
     * when positive, and reset to zero after that post succeeds.
     */
    public double incomeTot = 0;

    /**
     * Takes a snapshot into vClone first when none has been taken and cloning is enabled, so
     * rollBack has the pre-change values. It then sets the flag and lets changeObjectState update
     * the entity state.
     */
    public void setModified(Boolean modified) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.modified.set(modified);
        changeObjectState();
    }

    public BooleanProperty modifiedProperty() {
        return modified;
    }

    /**
     * Stored in the modified CHAR column. Unlike most properties here it has no change listener,
     * so writing the property directly does not reach setModified.
     */
    private BooleanProperty modified = new SimpleBooleanProperty();
    private StringProperty comment = new SimpleStringProperty();

    public String getComment() {
        return comment.get();
    }

    /**
     * Called by the comment listener as well as directly; it follows the same snapshot-then-set
     * sequence as setModified.
     */
    public void setCommment(String comment) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.comment.set(comment);
        changeObjectState();
    }

    public StringProperty commentProperty() {
        return comment;
    }

    /**
     * Held only in memory: insert and update write supplierName, and setSupplier does not change
     * that field.
     */
    private Supplier supplier;

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.supplier = supplier;
        changeObjectState();
    }

    public double getAmountPaid() {
        return amountPaid.get();
    }

    public void setAmountPaid(double amountPaid) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.amountPaid.set(amountPaid);
        changeObjectState();
    }

    public DoubleProperty amountPaidProperty() {
        return amountPaid;
    }
    /**
     * Not a Purchase column. It feeds the Expense and SupplierPayment rows in makePurchase, and
     * both bindings may overwrite it when they recompute.
     */
    private DoubleProperty amountPaid = new SimpleDoubleProperty();

    /**
     * Items bought from the supplier in this purchase
     */
    private ObservableList<PurchaseItem> purchaseItems = FXCollections.observableArrayList();
    private ObservableList<PurchaseItem> oldPurchaseItems = FXCollections.observableArrayList();

    public ObservableList<PurchaseItem> getOldPurchaseItems() {
        return oldPurchaseItems;
    }

    public void setOldPurchaseItems(ObservableList<PurchaseItem> oldPurchaseItems) {
        this.oldPurchaseItems = oldPurchaseItems;
    }
    /**
     * Both bindings depend on it alongside the item list, so changing its value invalidates them
     * even when the list itself is unchanged.
     */
    IntegerProperty tracker = new SimpleIntegerProperty();

    public double keepBal;
    /**
     * Totals the purchase for corrections. JavaFX calls computeValue lazily, only when the binding
     * is read after an invalidation, so its writes to totalAmount, balance and amountPaid happen
     * at read time. In normal mode it differs from totalAmountBinding by leaving amountPaid alone
     * and deriving balance instead. With doNotEnterAmtBinding set, the two bindings behave the
     * same.
     */
    public StringBinding totalAmountBindingCorrection = new StringBinding() {
        {

            // Registers the list instance present at construction; a later setPurchaseItemsList
            // call does not move this dependency to the new list.
            super.bind(purchaseItems, tracker);
        }

        @Override
        protected String computeValue() {
            double res = 0;
            // An empty list zeroes paid, balance and total and yields "0.0" without checking
            // doNotEnterAmtBinding.
            if (purchaseItems.size() == 0) {
                amountPaid.set(0);
                balance.set(0);
                totalAmount.set(0);

                return "0.0";
            }
            // Normal mode sums (quantity + outstanding) × costPrice over checked items that have a
            // positive quantity or outstanding quantity. Example: 2 bought plus 1 outstanding at a
            // cost of 10 adds 30.
            if (!doNotEnterAmtBinding) {
                for (PurchaseItem purchaseItem : purchaseItems) {
                    if (purchaseItem.getIsCheck()) {
                        if (purchaseItem.getQuantity() > 0 || purchaseItem.getOutStandingQty() > 0) {

                            // Unit and cost agree with the stock item: the item is added as is,
                            // and the unit's quantity is stored in prevOutstandingQty so the next
                            // pass can tell whether the unit changed.
                            if (purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() == purchaseItem.getCostPrice()) {
                                res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();
                            } else {
                                // Same unit but a different cost. For items not loaded from the
                                // database, the cost is scaled by convertUnit(prevOutstandingQty)
                                // when a previous unit quantity was recorded, otherwise by 1, and
                                // then added. Items with isFromDb set contribute nothing in this
                                // branch or in the two branches below.
                                if (purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() != purchaseItem.getCostPrice()) {
                                    if (!purchaseItem.isFromDb) {
                                        // The scaled cost is written back to the item, not just
                                        // used for this sum.
                                        purchaseItem.setCostPrice(purchaseItem.getCostPrice() * (purchaseItem.prevOutstandingQty > 0 ? purchaseItem.getParentUnit().convertUnit(purchaseItem.prevOutstandingQty) : 1));
                                        res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                        purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();
                                    }
                                } else if (!purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() == purchaseItem.getCostPrice()) {
                                    if (!purchaseItem.isFromDb) {
                                        // Different unit at the stock item's cost: the cost is
                                        // recomputed from the stock item's cost and convertUnit of
                                        // the stock item's unit. This happens only when the unit
                                        // quantity differs from the one recorded on the last pass,
                                        // so an unchanged unit keeps its cost.
                                        if (purchaseItem.prevOutstandingQty != purchaseItem.getParentUnit().getQuantity()) {
                                            purchaseItem.setCostPrice(purchaseItem.getParentStockItem().getCostPrice() * purchaseItem.getParentUnit().convertUnit(purchaseItem.getParentStockItem().getParentUnit()));
                                        }
                                        res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                        purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();

                                    }
                                } else if (!purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() != purchaseItem.getCostPrice()) {
                                    // Different unit and different cost: the entered cost is
                                    // scaled the same way as in the same-unit case above.
                                    if (!purchaseItem.isFromDb) {
                                        purchaseItem.setCostPrice(purchaseItem.getCostPrice() * (purchaseItem.prevOutstandingQty > 0 ? purchaseItem.getParentUnit().convertUnit(purchaseItem.prevOutstandingQty) : 1));
                                        res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                        purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();

                                    }
                                }
                            }

                        }
                    }
                }
                // Balance is raised to total minus paid only when the total exceeds what was paid;
                // otherwise the earlier balance stays. Example: a total of 30 with 20 paid gives a
                // balance of 10.
                totalAmount.set(res);
                if (totalAmount.get() > amountPaid.get()) {
                    balance.set(totalAmount.get() - amountPaid.get());
                }
            } else {
                // Correction mode, switched on by saveListForCorrection, keeps the stored total
                // and derives paid as total minus balance, e.g. 100 − 30 = 70. When listeners are
                // installed, writing amountPaid here fires its listener and so calls
                // setAmountPaid.
                res = totalAmount.get();
                amountPaid.set(res - balanceProperty().get());

            }
            return String.valueOf(res);
        }
    };

    /**
     * When true, both bindings stop summing items and derive amountPaid from totalAmount minus
     * balance. saveListForCorrection sets it before the correction rows are written.
     */
    public boolean doNotEnterAmtBinding = false;
    /**
     * Totals a new purchase with the same item rules as totalAmountBindingCorrection. In normal
     * mode, however, it sets amountPaid as well as totalAmount to the sum, so the purchase starts
     * out paid in full and balance is left untouched.
     */
    public StringBinding totalAmountBinding = new StringBinding() {
        {
            super.bind(purchaseItems, tracker);
        }

        @Override
        protected String computeValue() {
            double res = 0;
            if (purchaseItems.size() == 0) {
                amountPaid.set(0);
                balance.set(0);
                totalAmount.set(0);

                return "0.0";
            }
            if (!doNotEnterAmtBinding) {

                for (PurchaseItem purchaseItem : purchaseItems) {
                    if (purchaseItem.getIsCheck()) {
                        if (purchaseItem.getQuantity() > 0 || purchaseItem.getOutStandingQty() > 0) {

                            // Same four unit and cost cases as the correction binding. Only items
                            // that match the stock item's unit and cost, or are not from the
                            // database, add to the sum.
                            if (purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() == purchaseItem.getCostPrice()) {
                                res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();
                            } else {
                                if (purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() != purchaseItem.getCostPrice()) {
                                    if (!purchaseItem.isFromDb) {
                                        purchaseItem.setCostPrice(purchaseItem.getCostPrice() * (purchaseItem.prevOutstandingQty > 0 ? purchaseItem.getParentUnit().convertUnit(purchaseItem.prevOutstandingQty) : 1));
                                        res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                        purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();

                                    }
                                } else if (!purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() == purchaseItem.getCostPrice()) {

                                    if (!purchaseItem.isFromDb) {
                                        if (purchaseItem.prevOutstandingQty != purchaseItem.getParentUnit().getQuantity()) {
                                            purchaseItem.setCostPrice(purchaseItem.getParentStockItem().getCostPrice() * purchaseItem.getParentUnit().convertUnit(purchaseItem.getParentStockItem().getParentUnit()));
                                        }
                                        res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                        purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();
                                    }
                                } else if (!purchaseItem.getParentStockItem().getParentUnit().getName().equals(purchaseItem.getUnit()) && purchaseItem.getParentStockItem().getCostPrice() != purchaseItem.getCostPrice()) {
                                    if (!purchaseItem.isFromDb) {
                                        purchaseItem.setCostPrice(purchaseItem.getCostPrice() * (purchaseItem.prevOutstandingQty > 0 ? purchaseItem.getParentUnit().convertUnit(purchaseItem.prevOutstandingQty) : 1));
                                        res += (purchaseItem.getQuantity() + purchaseItem.getOutStandingQty()) * purchaseItem.getCostPrice();
                                        purchaseItem.prevOutstandingQty = purchaseItem.getParentUnit().getQuantity();

                                    }
                                }
                            }

                        }
                    }
                }
                // Example: items summing to 45 set both paid and total to 45; an earlier balance
                // value is not recalculated here.
                amountPaid.set(res);
                totalAmount.set(res);
            } else {
                res = totalAmount.get();
                amountPaid.set(res - balanceProperty().get());

            }

            return String.valueOf(res);
        }
    };

    /**
     * Returns the live list that the bindings and save methods work on, not a copy.
     */
    public ObservableList<PurchaseItem> getPurchaseItemsList() {
        return purchaseItems;
    }

    /**
     * Replaces the field only. The bindings stay subscribed to the list they were built with, so
     * edits to the new list do not invalidate them, though a tracker change still does and they
     * then read the new list.
     */
    public void setPurchaseItemsList(ObservableList<PurchaseItem> purchaseItems) {
        this.purchaseItems = purchaseItems;
    }

    public Date getNewDate() {
        return newDate.get();
    }

    public void setNewDate(Date date) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.newDate.set(date);
        changeObjectState();
    }

    public ObjectProperty<Date> dateProperty() {
        return newDate;
    }

    /**
     * Defaults to today's date at construction; makePurchase and saveOldNewPurchase replace it
     * with the company's current day.
     */
    private ObjectProperty<Date> newDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public double getTotalAmount() {
        return totalAmount.get();
    }

    public void setTotalAmount(double totalAmount) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.totalAmount.set(totalAmount);

        changeObjectState();
    }

    public DoubleProperty totalAmountProperty() {
        return totalAmount;
    }

    private DoubleProperty totalAmount = new SimpleDoubleProperty();

    public double getBalance() {
        return balance.get();
    }

    public void setBalance(double balance) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.balance.set(balance);

        changeObjectState();
    }

    public DoubleProperty balanceProperty() {
        return balance;
    }

    /**
     * Amount still owed to the supplier; saveList adds it to amountPaid to get the payment's
     * total.
     */
    private DoubleProperty balance = new SimpleDoubleProperty();
    /**
     * Stored company name, and the key that loadParentCompanyName searches by.
     */
    public String companyName;

    public String getMainPurchase() {
        return mainPurchase.get();
    }

    public void setMainPurchase(String mainPurchase) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.mainPurchase.set(mainPurchase);

        changeObjectState();
    }

    public StringProperty mainPurchaseProperty() {
        return mainPurchase;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.user = user;
        changeObjectState();
    }

    /**
     * On a replacement purchase, holds the purchase code of the purchase it corrects, as set in
     * saveOldNewPurchase.
     */
    private StringProperty mainPurchase = new SimpleStringProperty();
    private String supplierName;
    /**
     * Not persisted; makePurchase and makeCorrection take the acting user as a parameter instead.
     */
    private User user;

    public String getPurchaseCode() {
        return purchaseCode.get();
    }

    public void setPurchaseCode(String purchaseCode) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.purchaseCode.set(purchaseCode);

        changeObjectState();
    }

    public StringProperty purchaseCodeProperty() {
        return purchaseCode;
    }

    /**
     * Generated by beforeInsert from the company's current day and purchase counter.
     * getpurchaseItems and the search methods match items to a purchase by this code.
     */
    private StringProperty purchaseCode = new SimpleStringProperty();

    public String getPurchasingOfficer() {
        return purchasingOfficer.get();
    }

    public void setPurchasingOfficer(String PurchasingOfficer) {
        if (!isCloned && !isMustClone()) {
            this.vClone = this.Clone();
        }
        this.purchasingOfficer.set(PurchasingOfficer);

        changeObjectState();
    }

    public StringProperty PurchasingOfficerProperty() {
        return purchasingOfficer;
    }
    private StringProperty purchasingOfficer = new SimpleStringProperty();
    /**
     * Cached Company. beforeInsert reads it directly without the lazy lookup, so it must be set
     * before the purchase is inserted, as makePurchase does.
     */
    public Company parentCompany;

    /**
     * Keeps the cached object and the stored name in step; null gives an empty name. Unlike most
     * setters here, it takes no snapshot first.
     */
    public void setParentCompanyName(Company cp) {
        this.parentCompany = cp;
        this.companyName = (cp == null ? "" : cp.getName());
        changeObjectState();
    }

    /**
     * Looks the company up by the stored name through dt and keeps the first row. If none matches,
     * parentCompany stays null and the next getParentCompanyName call queries again.
     */
    private void loadParentCompanyName() {
        CompanyDataList compList = new CompanyDataList(dt);
        String query = "Select * From Company where name=? ";
        compList.selectAll(query, new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, companyName)});
        if (compList.getOriginalList().size() > 0) {
            parentCompany = compList.getOriginalList().get(0);
        }
    }

    /**
     * Lazy getter; it returns null when no company row matches companyName.
     */
    public Company getParentCompanyName() {
        if (parentCompany == null) {
            loadParentCompanyName();
        }
        return parentCompany;
    }
    /**
     * Holds a cached Supplier object despite the field name; it is loaded by supplierName.
     */
    private Supplier parentSupplierName;

    /**
     * Sets the cached supplier and the stored supplierName together; null gives an empty name.
     */
    public void setParentSupplierName(Supplier sp) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.parentSupplierName = sp;
        this.supplierName = (sp == null ? "" : sp.getName());
        changeObjectState();
    }

    private void loadParentSupplierName() {

        SupplierDataList suppList = new SupplierDataList(getDbAccess());
        String query = "Select * From Supplier Where name=?";
        suppList.selectAll(query, new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, this.supplierName)});
        if (suppList.getOriginalList().size() > 0) {
            parentSupplierName = suppList.getOriginalList().get(0);
        }

    }

    public String getSupplierName() {
        return supplierName;
    }

    /**
     * Changes only the stored name: it takes no snapshot, makes no state change and keeps any
     * cached parentSupplierName, so getParentSupplier can still return the earlier supplier.
     */
    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * Lazy lookup by supplierName in which the first match wins; it returns null when no supplier
     * row matches. saveList uses it for the supplier payment.
     */
    public Supplier getParentSupplier() {

        if (parentSupplierName == null) {
            loadParentSupplierName();
        }
        return parentSupplierName;
    }
    private User parentUser;

    /**
     * Also writes the user name into purchasingOfficer; when listeners are installed, that write
     * calls setPurchasingOfficer in turn.
     */
    public void setParentUser(User use) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.Clone();
        }
        this.parentUser = use;
        this.purchasingOfficer.set(use == null ? "" : use.getUserName());
        changeObjectState();
    }

    /**
     * Looks up the user named in purchasingOfficer and keeps the first row. Unlike the company and
     * supplier lookups, the list is built without a DataAccess argument.
     */
    public void loadParentUser() {
        UserDataList userList = new UserDataList();
        String query = "Select * From User Where userName=?";
        userList.selectAll(query, new ParameterValue[]{new ParameterValue("userName", JDBCType.VARCHAR, purchasingOfficer.get())});
        if (userList.getOriginalList().size() > 0) {
            parentUser = userList.getOriginalList().get(0);
        }
    }

    public User getParentUser() {
        if (parentUser == null) {
            loadParentUser();
        }
        return parentUser;
    }

    /**
     * Rebuilds a purchase from stored column values. The properties are filled before
     * initializeListener runs, so these writes call no setters. The object is then marked
     * Unchanged and snapshotted into vClone, and that Clone call leaves cloning disabled and
     * isCloned true.
     */
    public Purchase(Double balance, String supplierName, String companyName, Double totalAmount, String purchaseCode, String purchasingOfficer,
            Date date, String mainPurchase, String comment, Boolean modified, DataAccess de) {
        super(de);
        this.supplierName = supplierName;
        this.totalAmount.set(totalAmount);
        this.balance.set(balance);
        this.companyName = companyName;
        this.purchaseCode.set(purchaseCode);
        this.purchasingOfficer.set(purchasingOfficer);
        this.newDate.set(date);
        this.mainPurchase.set(mainPurchase);
        this.comment.set(comment);
        this.modified.set(modified);

        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        this.vClone = this.Clone();

    }

    /**
     * Leaves vClone null and installs no listeners, so property writes reach no setters. rollBack
     * and update both read vClone, so it must be set before either is used.
     */
    public Purchase() {
    }

    /**
     * Like the no-argument constructor but bound to a data access; makeCorrection and Clone create
     * purchases this way.
     */
    public Purchase(DataAccess dbAccess) {
        super(dbAccess);
    }

    /**
     * Copies the ten stored fields into a fresh Purchase that has no listeners, leaving items,
     * amountPaid and the parent objects behind. It switches cloning off on this object and sets
     * isCloned, so later setter calls take no further snapshot until a save fails.
     */
    public Purchase Clone() {
        Purchase chase = new Purchase(dt);
        this.setMustClone(false);
        chase.balance.set(this.balance.get());
        chase.companyName = this.companyName;
        chase.totalAmount.set(this.totalAmount.get());
        chase.supplierName = this.supplierName;
        chase.purchaseCode.set(this.purchaseCode.get());
        chase.purchasingOfficer.set(this.purchasingOfficer.get());
        chase.newDate.set(this.newDate.get());
        chase.mainPurchase.set(this.mainPurchase.get());
        chase.comment.set(this.comment.get());
        chase.modified.set(this.modified.get());
        isCloned = true;
        return chase;
    }

    /**
     * Does the same field copy as Clone, plus a copy of each item through PurchaseItem.outerClone.
     * It switches cloning back on at the end; the item copies are added while cloning is still off
     * on this object.
     */
    public Purchase outerClone() {
        Purchase chase = new Purchase(dt);
        this.setMustClone(false);
        chase.balance.set(this.balance.get());
        chase.companyName = this.companyName;
        chase.totalAmount.set(this.totalAmount.get());
        chase.supplierName = this.supplierName;
        chase.purchaseCode.set(this.purchaseCode.get());
        chase.purchasingOfficer.set(this.purchasingOfficer.get());
        chase.newDate.set(this.newDate.get());
        chase.mainPurchase.set(this.mainPurchase.get());
        chase.comment.set(this.comment.get());
        chase.modified.set(this.modified.get());
        isCloned = true;
        if (this.purchaseItems.size() > 0) {
            for (PurchaseItem purchaseItem : this.purchaseItems) {
                chase.getPurchaseItemsList().add(purchaseItem.outerClone());
            }
        }
        this.setMustClone(true);
        return chase;

    }

    /**
     * Restores the stored fields from vClone and switches cloning back on. Balance goes through
     * setBalance, while the other fields are written to the properties directly, which still
     * reaches their setters when listeners are installed. insert and update call it when the
     * database write fails.
     */
    public void rollBack() {
        this.setBalance(this.vClone.getBalance());
        this.companyName = this.vClone.companyName;
        this.newDate.set(this.vClone.newDate.get());
        this.purchaseCode = this.vClone.purchaseCode;
        this.purchasingOfficer.set(this.vClone.purchasingOfficer.get());
        this.supplierName = this.vClone.supplierName;
        this.totalAmount.set(this.vClone.totalAmount.get());
        this.mainPurchase.set(this.vClone.mainPurchase.get());
        this.comment.set(this.vClone.comment.get());
        this.modified.set(this.vClone.modified.get());
        this.setMustClone(true);
    }

    /**
     * Applies one bought item to stock and queues the writes. Stock rises by quantity × unit
     * quantity minus the stock item's directPurchaseQty, and the replenishment records the full
     * incoming amount with the prior stock as balance brought forward. Example: stock 50, 3 units
     * of 12 and direct 6 give stock 80, replenishment 36 and balanceBf 50. When setDirectPurchase
     * is true, the direct quantity is then cleared; makePurchase passes true exactly when that
     * quantity is positive.
     */
    private void addPurchaseItemReplenishmentStockItem(PurchaseItem purchaseItem1, boolean setDirectPurchase) {

        Replenishment replenishment = new Replenishment(getDbAccess());
        // Saved before the quantity changes so that the replenishment can carry the prior level.
        purchaseItem1.getParentStockItem().setPrevBalaceBfQty(purchaseItem1.getParentStockItem().getQuantity());
        purchaseItem1.setParentPurchase(this);

        replenishment.quantityProperty().set(purchaseItem1.getQuantity() * purchaseItem1.getParentUnit().getQuantity());
        purchaseItem1.getParentStockItem().quantityProperty().set((float) (purchaseItem1.getParentStockItem().getQuantity() + (purchaseItem1.getQuantity() * purchaseItem1.getParentUnit().getQuantity()) - purchaseItem1.getParentStockItem().directPurchaseQtyProperty().get()));
        if (setDirectPurchase) {
            purchaseItem1.getParentStockItem().directPurchaseQtyProperty().set(0);
        }
        // A new cost also makes the stock item adopt the item's unit; an unchanged cost leaves the
        // unit alone.
        if (purchaseItem1.getParentStockItem().getCostPrice() != purchaseItem1.getCostPrice()) {

            purchaseItem1.getParentStockItem().costPriceProperty().set(purchaseItem1.getCostPrice());
            purchaseItem1.getParentStockItem().setParentUnit(purchaseItem1.getParentUnit());
        }
        purchaseItem1.getParentStockItem().sellingPriceProperty().set((float) purchaseItem1.getSellingPrice());
        // Queued only; saveList writes stockItemList and replenishmentList after all items are
        // processed.
        stockItemList.getOriginalList().add(purchaseItem1.getParentStockItem());
        replenishment.setParentPurchase(this);
        replenishment.setParentStockItem(purchaseItem1.getParentStockItem());
        replenishment.commentProperty().set("Replenishment for " + purchaseItem1.getParentStockItem().getName() + " with purchase Code " + getPurchaseCode());
        replenishment.balanceBfProperty().set(purchaseItem1.getParentStockItem().getPrevBalaceBfQty());
        replenishment.dateProperty().set(dateProperty().get());

        replenishmentList.getOriginalList().add(replenishment);

    }
    /**
     * Working lists shared by makePurchase, makeCorrection, clearOustandingPurchase and the
     * private save helpers. Each public entry point creates the lists it uses, and the helpers
     * assume that has happened.
     */
    PurchaseItemList purchaseList = null;
    ReplenishmentList replenishmentList = null;
    StockItemList stockItemList = null;
    SupplierPaymentDataList supplierPaymentList = null;
    PurchaseItemList purchaseItemList = null;
    SupplierPayment supplierPayment;

    /**
     * Records a new purchase. In order, it opens the unit of work, attaches company, officer and
     * the company's current day, saves this purchase and saves an expense for amountPaid. It then
     * applies each item to stock, and saveList writes payment, items, stock and replenishments
     * before end(). Failures of the individual list updates are logged and the sequence continues.
     */
    public void makePurchase(User currentUser) throws OutstandingQtyGreaterException, Exception {
        getDbAccess().start();

        Expenses e = new Expenses(getDbAccess());
        ExpensesDataList expensesDataList = new ExpensesDataList(getDbAccess());
        stockItemList = new StockItemList(getDbAccess());
        replenishmentList = new ReplenishmentList(getDbAccess());
        purchaseItemList = new PurchaseItemList(getDbAccess());
        supplierPayment = new SupplierPayment(getDbAccess());

        PurchaseList purchaseList = new PurchaseList(getDbAccess());

        setParentCompanyName(currentUser.getParentCompany());
        setPurchasingOfficer(currentUser.getUserName());
        // The company's current day, not today's date, becomes the purchase date; the expense and
        // the payment use it too.
        this.dateProperty().set(Date.valueOf(currentUser.getParentCompany().getCurrentDay()));
        setParentCompanyName(currentUser.getParentCompany());
        try {
            purchaseList.getOriginalList().add(this);
            purchaseList.update();

        } catch (Exception ex) {
            Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
        }

        e.amountProperty().set(getAmountPaid());
        e.dateProperty().set(Date.valueOf(getParentCompanyName().getCurrentDay()));
        e.setParentCompany(getParentCompanyName());
        e.descriptionProperty().set("Expense for purchase " + getPurchaseCode());
        e.userNameProperty().set(getPurchasingOfficer());
        expensesDataList.getOriginalList().add(e);

        try {
            expensesDataList.update();
        } catch (Exception ex) {
            Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);

        }

        // Every item must have a positive quantity and cost price, and the stock item's
        // directPurchaseQty must not exceed the incoming quantity in base units; e.g. a direct
        // quantity of 10 against 2 × 12 = 24 passes. A throw leaves end() uncalled after the
        // purchase and expense rows have already been sent.
        for (PurchaseItem purchaseItem : getPurchaseItemsList()) {

            if (purchaseItem.getQuantity() > 0 && purchaseItem.getCostPrice() > 0) {

                if (purchaseItem.getParentStockItem().getDirectPurchaseQty() <= purchaseItem.getQuantity() * purchaseItem.getParentUnit().getQuantity()) {
                    if (purchaseItem.getParentStockItem().getDirectPurchaseQty() > 0) {
                        addPurchaseItemReplenishmentStockItem(purchaseItem, true);
                    } else {
                        addPurchaseItemReplenishmentStockItem(purchaseItem, false);
                    }

                } else {
                    throw new OutstandingQtyGreaterException("Quantity comming in must not less than Outsatnding Qty");
                }
            } else {

                throw new Exception("Make sure you set quantity and cost price for all item(s) to be sold");

            }
        }

        try {
            saveList(currentUser);
            getDbAccess().end();

        } catch (Exception e1) {

        }

    }

    /**
     * Keeps only checked items whose quantity and selling price are not negative. Zero values are
     * kept, while an unchecked item or one with quantity −1 is removed.
     */
    public void clearUnselectedItem() {
        getPurchaseItemsList().removeIf(new Predicate<PurchaseItem>() {
            @Override
            public boolean test(PurchaseItem t) {
                return !t.getIsCheck() || t.getQuantity() < 0 || t.getSellingPrice() < 0;
            }
        });
    }

    /**
     * Writes the rest of a new purchase in order: supplier payment, items, stock items,
     * replenishments. It relies on makePurchase having created supplierPayment and the item, stock
     * and replenishment lists. The payment total is amountPaid plus balance, so 70 paid and 30
     * owed gives a comment ending (70.0 out of 100.0).
     */
    private void saveList(User user) {
        supplierPaymentList = new SupplierPaymentDataList(getDbAccess());
        supplierPayment.setParentPurchase(this);
        supplierPayment.amountPaidProperty().set(getAmountPaid());
        supplierPayment.totalAmountProperty().set(getAmountPaid() + getBalance());
        supplierPayment.dateProperty().set(getParentCompanyName().getCurrentDay());
        supplierPayment.setParentSupplier(getParentSupplier());
        // A random UUID serves as the payment code.
        supplierPayment.codeProperty().set(UUID.randomUUID().toString());
        supplierPayment.setParentUser(user);
        supplierPayment.setComment("Payment for purchase " + getPurchaseCode() + "(" + supplierPayment.getAmountPaid() + " out of " + supplierPayment.getTotalAmount() + ")");
        supplierPaymentList.getOriginalList().add(supplierPayment);
        try {
            supplierPaymentList.update();
        } catch (Exception ex) {
            Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (getPurchaseItemsList().size() > 0) {
            // addAll shares the purchase's own item objects, so the conversion below changes this
            // purchase's items in place.
            purchaseItemList.getOriginalList().addAll(getPurchaseItemsList());
            // Quantities become base units before saving: 3 units of 12 are stored as 36, and the
            // outstanding quantity is scaled the same way.
            for (PurchaseItem purchaseItem : purchaseItemList.getOriginalList()) {
                purchaseItem.quantityProperty().set(purchaseItem.getParentUnit().getQuantity() * purchaseItem.quantityProperty().get());
                purchaseItem.outStandingQtyProperty().set(purchaseItem.getParentUnit().getQuantity() * purchaseItem.outStandingQtyProperty().get());
            }

            try {
                purchaseItemList.update();
            } catch (Exception ex) {
                Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (stockItemList.getOriginalList().size() > 0) {
            try {

                stockItemList.update();
            } catch (Exception ex) {
                Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (replenishmentList.getOriginalList().size() > 0) {

            try {
                replenishmentList.update();
            } catch (Exception ex) {
                Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Instance method that reads none of this object's fields. Every column parameter gets the
     * same %term% pattern, so an empty term gives %%. Rows marked modified are dropped and the
     * rest are copied into a new list.
     */
    public PurchaseList searchPurchaseUmodified(String searString, DataAccess da) {
        PurchaseList purchaseList = new PurchaseList(da);

        PurchaseList tempPurchaseList = new PurchaseList(da);
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        tempParamValue.add(new ParameterValue("purchaseCode", JDBCType.VARCHAR, "%" + searString + "%"));
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searString + "%"));
        tempParamValue.add(new ParameterValue("supplierName", JDBCType.VARCHAR, "%" + searString + "%"));
        tempParamValue.add(new ParameterValue("mainPurchase", JDBCType.VARCHAR, "%" + searString + "%"));
        tempParamValue.add(new ParameterValue("purchasingOfficer", JDBCType.VARCHAR, "%" + searString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        tempPurchaseList.select(searchCondition, true, false);
        if (tempPurchaseList.getOriginalList().size() > 0) {
            tempPurchaseList.getOriginalList().removeIf(new Predicate<Purchase>() {
                @Override
                public boolean test(Purchase t) {
                    return t.getModified();
                }
            });
            for (Purchase ttpurchase : tempPurchaseList.getOriginalList()) {
                purchaseList.getOriginalList().add(ttpurchase);
            }

        }
        return purchaseList;

    }
    /**
     * Scratch flag for the carry-over loop in saveListForCorrection.
     */
    boolean Tempexist = false;
    /**
     * Stored row of the purchase being corrected, loaded by saveOldNewPurchase.
     */
    Purchase oldpPurchase;

    /**
     * Writes a correction once makeCorrection has filled newpurchase and the shared lists. Setting
     * doNotEnterAmtBinding first stops this purchase's bindings from re-summing items; from then
     * on they derive amountPaid from total minus balance. Nothing is written when newpurchase's
     * purchase code is empty.
     */
    private void saveListForCorrection(User currentUser) {

        doNotEnterAmtBinding = true;
        supplierPayment = new SupplierPayment(getDbAccess());
        supplierPaymentList = new SupplierPaymentDataList(getDbAccess());

        if (!newpurchase.getPurchaseCode().equals("")) {//we add the newly purchased items to stock 
            //carry over old items that are missing from the new purchase
            if (oldpPurchase != null) {//if it is a repeat item to avoid unwanted reduction
                // Matching is by the stock item's item code; each stored item with no match in
                // newpurchase is copied onto it through buildNewPurchaseItem.
                for (PurchaseItem purchItm : oldpPurchase.getPurchaseItemsList()) {
                    Tempexist = false;
                    for (PurchaseItem purchaseItem : newpurchase.getPurchaseItemsList()) {
                        if (purchaseItem.getParentStockItem().getItemCode().equals(purchItm.getParentStockItem().getItemCode())) {
                            Tempexist = true;
                            break;
                        }
                    }
                    if (!Tempexist) {
                        PurchaseItem tempUrch = buildNewPurchaseItem(purchItm);
                        tempUrch.setParentPurchase(newpurchase);
                        newpurchase.getPurchaseItemsList().add(tempUrch);
                    }
                }
            }
            // Converted to base units the same way as in saveList, e.g. 2 units of 6 become 12.
            purchaseItemList.getOriginalList().addAll(newpurchase.getPurchaseItemsList());
            for (PurchaseItem purchaseItem : purchaseItemList.getOriginalList()) {
                purchaseItem.quantityProperty().set(purchaseItem.getQuantity() * purchaseItem.getParentUnit().getQuantity());
                purchaseItem.setOutStandingQty(purchaseItem.getOutStandingQty() * purchaseItem.getParentUnit().getQuantity());
            }
            try {
                purchaseItemList.update();
            } catch (Exception ex) {
                Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Stock items, replenishments and issues are written only when the item helpers queued
            // any.
            if (stockItemList.getOriginalList().size() > 0) {
                try {
                    stockItemList.update();
                } catch (Exception ex) {
                    Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (replenishmentList.getOriginalList().size() > 0) {
                try {
                    replenishmentList.update();
                } catch (Exception ex) {
                    Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (issueList.getOriginalList().size() > 0) {
                try {
                    issueList.update();
                } catch (Exception ex) {
                    Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The net expense and income from the item helpers are posted as separate rows only
            // when positive, dated with the company's current day.
            if (expenseTotal > 0) {
                Expenses expenses = new Expenses(getDbAccess());
                expenses.setAmount(expenseTotal);
                expenses.setParentCompany(newpurchase.getParentCompanyName());
                expenses.setDate(Date.valueOf(newpurchase.getParentCompanyName().getCurrentDay()));
                expenses.setDescription("Expense for purchase modification from purchaseCode " + this.getPurchaseCode() + " to " + newpurchase.getPurchaseCode());
                expenses.setUserName(newpurchase.getPurchasingOfficer());
                expensesList.getOriginalList().add(expenses);
                try {
                    expensesList.update();
                } catch (Exception ex) {
                    Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
            if (incomeTotal > 0) {
                Income income = new Income(getDbAccess());
                income.setAmount(incomeTotal);
                income.setParentCompany(newpurchase.getParentCompanyName());
                income.setDate(Date.valueOf(newpurchase.getParentCompanyName().getCurrentDay()));
                income.setDescription("Income for purchase modification from purchaseCode " + this.getPurchaseCode() + "to " + newpurchase.getPurchaseCode());
                income.setUserName(newpurchase.getPurchasingOfficer());
                incomeList.getOriginalList().add(income);

                try {
                    incomeList.update();
                } catch (Exception ex) {
                    Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The payment records newpurchase's paid and total amounts but takes the supplier name
            // and date from this purchase.
            supplierPayment.setParentPurchase(newpurchase);
            supplierPayment.setAmountPaid(newpurchase.getAmountPaid());
            supplierPayment.setTotalAmount(newpurchase.getTotalAmount());
            supplierPayment.setCode(UUID.randomUUID().toString());
            supplierPayment.setDate(Date.valueOf(this.getParentCompanyName().getCurrentDay()));
            supplierPayment.setSupplierName(this.getSupplierName());
            supplierPayment.setParentUser(currentUser);
            supplierPaymentList.getOriginalList().add(supplierPayment);
            try {
                supplierPaymentList.update();

            } catch (Exception ex) {
                Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    }

    /**
     * Handles an item whose edited values went down. incomeTotal grows by old value minus new
     * value, where value is (quantity + outstanding) × cost, so old 5 at 10 and new 3 at 10 adds
     * 20. An issue for old minus new quantity (2) is queued, and the stock level moves from the
     * old stock quantity by the quantity difference. A differing cost replaces the stock cost, and
     * the new item is added to newpurchase.
     */
    private void addIncomeIssueStock(PurchaseItem oldPurchaseItem, PurchaseItem nePurchaseItem, boolean isDirectpurchase) {
        this.incomeTotal += ((oldPurchaseItem.getQuantity() + oldPurchaseItem.getOutStandingQty()) * oldPurchaseItem.getCostPrice())
                - ((nePurchaseItem.getQuantity() + nePurchaseItem.getOutStandingQty()) * nePurchaseItem.getCostPrice());

        Issue issue = new Issue(getDbAccess());
        issue.commentProperty().set("Reduction in quantity for purchase item " + nePurchaseItem.getParentStockItem().getName() + "(" + nePurchaseItem.getParentStockItem().getItemCode() + ") with purchaseCode " + newpurchase.getPurchaseCode());
        issue.setParentStockItem(nePurchaseItem.getParentStockItem());
        issue.quantityProperty().set(oldPurchaseItem.getQuantity() - nePurchaseItem.getQuantity());
        issueList.getOriginalList().add(issue);
        nePurchaseItem.setParentPurchase(newpurchase);
        nePurchaseItem.getParentStockItem();

        if (isDirectpurchase) {
            nePurchaseItem.getParentStockItem().directPurchaseQtyProperty().set(0);
        }
        if (oldPurchaseItem.getQuantity() < nePurchaseItem.getQuantity()) {

            nePurchaseItem.getParentStockItem().quantityProperty().set(oldPurchaseItem.getParentStockItem().getQuantity() + (nePurchaseItem.getQuantity() - oldPurchaseItem.getQuantity()));

        } else {
            if (oldPurchaseItem.getQuantity() > nePurchaseItem.getQuantity()) {
                nePurchaseItem.getParentStockItem().quantityProperty().set(oldPurchaseItem.getParentStockItem().getQuantity() - (oldPurchaseItem.getQuantity() - nePurchaseItem.getQuantity()));
            }
        }
        if (nePurchaseItem.getParentStockItem().getCostPrice() != nePurchaseItem.getCostPrice()) {
            nePurchaseItem.getParentStockItem().costPriceProperty().set(nePurchaseItem.getCostPrice());
        }

        stockItemList.getOriginalList().add(nePurchaseItem.getParentStockItem());
        newpurchase.getPurchaseItemsList().add(nePurchaseItem);
    }

    /**
     * Makes a fresh item carrying the old item's prices, quantities, unit, stock item and parent
     * purchase, and sets prevDIv on the old item. Callers reassign the parent to newpurchase where
     * needed.
     */
    private PurchaseItem buildNewPurchaseItem(PurchaseItem oldPurchaseItem) {
        PurchaseItem retPurchaseItem = new PurchaseItem(oldPurchaseItem.getDbAccess());
        oldPurchaseItem.prevDIv = true;
        retPurchaseItem.sellingPriceProperty().set(oldPurchaseItem.getSellingPrice());
        retPurchaseItem.setParentPurchase(oldPurchaseItem.getParentPurchase());
        retPurchaseItem.setParentUnit(oldPurchaseItem.getParentUnit());
        retPurchaseItem.setParentStockItem(oldPurchaseItem.getParentStockItem());
        retPurchaseItem.outStandingQtyProperty().set(oldPurchaseItem.getOutStandingQty());
        retPurchaseItem.quantityProperty().set(oldPurchaseItem.getQuantity());
        retPurchaseItem.costPriceProperty().set(oldPurchaseItem.getCostPrice());
        oldPurchaseItem.prevDIv = true;
        return retPurchaseItem;

    }

    /**
     * Sets up the replacement purchase from this one. Totals, paid, balance, comment and company
     * are copied, mainPurchase points to this purchase's code, and the date is the company's
     * current day. This purchase and the first stored row found by a LIKE search on its code are
     * flagged modified. That row is then saved together with the replacement in one list update.
     */
    private void saveOldNewPurchase(Purchase purchaseNew, User currentUser) {

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        PurchaseList tempPurchaseList = new PurchaseList(getDbAccess());

        purchaseNew.totalAmountProperty().set(getTotalAmount());
        purchaseNew.setMainPurchase(getPurchaseCode());
        purchaseNew.amountPaidProperty().set(getAmountPaid());
        purchaseNew.balanceProperty().set(getBalance());
        purchaseNew.commentProperty().set(getComment());
        purchaseNew.modifiedProperty().set(false);
        purchaseNew.setParentCompanyName(getParentCompanyName());

        purchaseNew.dateProperty().set(Date.valueOf(getParentCompanyName().getCurrentDay()));
        purchaseNew.setParentUser(currentUser);
        purchaseNew.setSupplierName(getSupplierName());
        this.setModified(true);
        tempParamValue.add(new ParameterValue("purchaseCode", JDBCType.VARCHAR, "%" + getPurchaseCode() + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        tempPurchaseList.select(searchCondition, true, false);
        oldpPurchase = tempPurchaseList.getOriginalList().get(0);
        oldpPurchase.setModified(true);
        tempPurchaseList.getOriginalList().clear();
        tempPurchaseList.getOriginalList().add(purchaseNew);
        tempPurchaseList.getOriginalList().add(oldpPurchase);
        try {
            tempPurchaseList.update();
        } catch (Exception ex) {
            Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Handles an item whose edited values went up. expenseTotal adds old value minus new value and
     * then takes the absolute value of the running total, so old 3 at 10 and new 5 at 10 gives
     * −20, stored as 20. A replenishment for new minus old quantity (2) is queued when the
     * quantity or the unit size grew. Stock and cost are then adjusted as in addIncomeIssueStock.
     */
    private void addExpenseReplenishStock(PurchaseItem oldPurchaseItem, PurchaseItem nePurchaseItem, boolean isDirectpurchase) {
        this.expenseTotal += ((oldPurchaseItem.getQuantity() + oldPurchaseItem.getOutStandingQty()) * oldPurchaseItem.getCostPrice())
                - ((nePurchaseItem.getQuantity() + nePurchaseItem.getOutStandingQty()) * nePurchaseItem.getCostPrice());
        this.expenseTotal = Math.abs(this.expenseTotal);
        if (oldPurchaseItem.getQuantity() < nePurchaseItem.getQuantity() || (oldPurchaseItem.getParentUnit().getQuantity() < nePurchaseItem.getParentUnit().getQuantity())) {
            Replenishment replenishment = new Replenishment(getDbAccess());
            replenishment.setParentPurchase(newpurchase);
            replenishment.quantityProperty().set(nePurchaseItem.getQuantity() - oldPurchaseItem.getQuantity());
            replenishment.setParentStockItem(nePurchaseItem.getParentStockItem());
            replenishment.commentProperty().set("Replenishment for " + nePurchaseItem.getParentStockItem().getName() + " with purchase Code " + getPurchaseCode());
            replenishment.balanceBfProperty().set(oldPurchaseItem.getParentStockItem().getQuantity());
            replenishment.dateProperty().set(Date.valueOf(nePurchaseItem.getParentStockItem().getParentCompany().getCurrentDay()));
            replenishmentList.getOriginalList().add(replenishment);
        }
        nePurchaseItem.setParentPurchase(newpurchase);

        if (isDirectpurchase) {
            nePurchaseItem.getParentStockItem().directPurchaseQtyProperty().set(0);
        }
        if (oldPurchaseItem.getQuantity() < nePurchaseItem.getQuantity()) {

            nePurchaseItem.getParentStockItem().quantityProperty().set(oldPurchaseItem.getParentStockItem().getQuantity() + (nePurchaseItem.getQuantity() - oldPurchaseItem.getQuantity()));

        } else {
            if (oldPurchaseItem.getQuantity() > nePurchaseItem.getQuantity()) {
                nePurchaseItem.getParentStockItem().quantityProperty().set(oldPurchaseItem.getParentStockItem().getQuantity() - (oldPurchaseItem.getQuantity() - nePurchaseItem.getQuantity()));
            }
        }
        if (nePurchaseItem.getParentStockItem().getCostPrice() != nePurchaseItem.getCostPrice()) {
            nePurchaseItem.getParentStockItem().costPriceProperty().set(nePurchaseItem.getCostPrice());
        }

        stockItemList.getOriginalList().add(nePurchaseItem.getParentStockItem());
        newpurchase.getPurchaseItemsList().add(nePurchaseItem);
    }

    /**
     * State for one makeCorrection call: the replacement purchase, the queued issue, income and
     * expense lists, and the running money differences. makeCorrection resets all of these at the
     * start of each call.
     */
    Purchase newpurchase = null;
    IssueDataList issueList = null;
    IncomeDataList incomeList = null;
    ExpensesDataList expensesList = null;
    float expenseTotal;
    float incomeTotal;

    /**
     * Applies an edit to a saved purchase. duplicatePurchaseItemsList holds the items as they
     * were, this purchase's list holds the edited ones, and pairs are found with
     * PurchaseItem.equals. A larger quantity, outstanding quantity, cost or unit size in the edit
     * is checked first and goes to addExpenseReplenishStock; a smaller one goes to
     * addIncomeIssueStock. saveListForCorrection then writes the shared lists inside one start/end
     * pair, and nothing happens unless both lists are non-empty.
     */
    public void makeCorrection(ObservableList<PurchaseItem> duplicatePurchaseItemsList, User currentUser) {
        purchaseItemList = new PurchaseItemList(getDbAccess());
        newpurchase = new Purchase(getDbAccess());
        stockItemList = new StockItemList(getDbAccess());
        replenishmentList = new ReplenishmentList(getDbAccess());
        issueList = new IssueDataList(getDbAccess());
        incomeList = new IncomeDataList(getDbAccess());
        expensesList = new ExpensesDataList(getDbAccess());
        boolean purchaseDone = false;
        expenseTotal = 0;
        incomeTotal = 0;
        if (getPurchaseItemsList().size() > 0 && duplicatePurchaseItemsList.size() > 0) {
            getDbAccess().start();
            for (int i = 0; i < duplicatePurchaseItemsList.size(); i++) {
                for (int j = 0; j < getPurchaseItemsList().size(); j++) {
                    if (duplicatePurchaseItemsList.get(i).equals(getPurchaseItemsList().get(j))) {
                        // Ends the unit of work and returns at a matched pair unless the
                        // purchase's state is Changed, so a purchase not in that state at its
                        // first pair writes nothing.
                        if(getState()!=ObjectState.Changed){
                        getDbAccess().end();
                        return; }
                        if (!purchaseDone) {//save the replacement purchase only once
                            saveOldNewPurchase(newpurchase, currentUser);
                            purchaseDone = true;
                        }
                        // Pairs whose edited quantity is zero or less are skipped; the carry-over
                        // in saveListForCorrection may still bring the stored version of that item
                        // across.
                        if (getPurchaseItemsList().get(j).getQuantity() > 0) {

                            // The direct-purchase quantity must not exceed the edited quantity.
                            // The true or false flag below clears directPurchaseQty on the stock
                            // item only when that quantity is positive.
                            if (getPurchaseItemsList().get(j).getParentStockItem().getDirectPurchaseQty() <= getPurchaseItemsList().get(j).getQuantity()) {
                                if (getPurchaseItemsList().get(j).getParentStockItem().getDirectPurchaseQty() > 0) {

                                    if (getPurchaseItemsList().get(j).getQuantity() > duplicatePurchaseItemsList.get(i).getQuantity() || getPurchaseItemsList().get(j).getOutStandingQty() > duplicatePurchaseItemsList.get(i).getOutStandingQty()
                                            || getPurchaseItemsList().get(j).getCostPrice() > duplicatePurchaseItemsList.get(i).getCostPrice() || getPurchaseItemsList().get(j).getParentUnit().getQuantity() > duplicatePurchaseItemsList.get(i).getParentUnit().getQuantity()) {

                                        //Update stock system
                                        addExpenseReplenishStock(duplicatePurchaseItemsList.get(i), buildNewPurchaseItem(getPurchaseItemsList().get(j)), true);
                                        // Once a pair is handled, break moves on to the next old
                                        // item.
                                        break;

                                    } else {
                                        if (getPurchaseItemsList().get(j).getQuantity() < duplicatePurchaseItemsList.get(i).getQuantity() || getPurchaseItemsList().get(j).getOutStandingQty() < duplicatePurchaseItemsList.get(i).getOutStandingQty()
                                                || getPurchaseItemsList().get(j).getCostPrice() < duplicatePurchaseItemsList.get(i).getCostPrice() || getPurchaseItemsList().get(j).getParentUnit().getQuantity() < duplicatePurchaseItemsList.get(i).getParentUnit().getQuantity()) {
                                            addIncomeIssueStock(duplicatePurchaseItemsList.get(i), buildNewPurchaseItem(getPurchaseItemsList().get(j)), true);
                                            break;
                                        } else {
                                            // Reached only when none of the four compared fields
                                            // differs, so the edited item is copied unchanged onto
                                            // newpurchase.
                                            if (getPurchaseItemsList().get(j).getSellingPrice() != duplicatePurchaseItemsList.get(i).getSellingPrice() && getPurchaseItemsList().get(j).getQuantity() == duplicatePurchaseItemsList.get(i).getQuantity()
                                                    || getPurchaseItemsList().get(j).getOutStandingQty() == duplicatePurchaseItemsList.get(i).getOutStandingQty() || getPurchaseItemsList().get(j).getCostPrice() == duplicatePurchaseItemsList.get(i).getCostPrice()
                                                    || getPurchaseItemsList().get(j).getParentUnit().getQuantity() == duplicatePurchaseItemsList.get(i).getParentUnit().getQuantity()) {

                                                PurchaseItem newItem = buildNewPurchaseItem(getPurchaseItemsList().get(j));
                                                newItem.setParentPurchase(newpurchase);

                                                newpurchase.getPurchaseItemsList().add(newItem);

                                            }

                                        }

                                    }

                                } else {

                                    if (getPurchaseItemsList().get(j).getQuantity() > duplicatePurchaseItemsList.get(i).getQuantity() || getPurchaseItemsList().get(j).getOutStandingQty() > duplicatePurchaseItemsList.get(i).getOutStandingQty()
                                            || getPurchaseItemsList().get(j).getCostPrice() > duplicatePurchaseItemsList.get(i).getCostPrice() || getPurchaseItemsList().get(j).getParentUnit().getQuantity() > duplicatePurchaseItemsList.get(i).getParentUnit().getQuantity()) {

                                        //Update stock system
                                        addExpenseReplenishStock(duplicatePurchaseItemsList.get(i), buildNewPurchaseItem(getPurchaseItemsList().get(j)), false);
                                        break;
                                    } else {
                                        if (getPurchaseItemsList().get(j).getQuantity() < duplicatePurchaseItemsList.get(i).getQuantity() || getPurchaseItemsList().get(j).getOutStandingQty() < duplicatePurchaseItemsList.get(i).getOutStandingQty()
                                                || getPurchaseItemsList().get(j).getCostPrice() < duplicatePurchaseItemsList.get(i).getCostPrice() || getPurchaseItemsList().get(j).getParentUnit().getQuantity() < duplicatePurchaseItemsList.get(i).getParentUnit().getQuantity()) {
                                            addIncomeIssueStock(duplicatePurchaseItemsList.get(i), buildNewPurchaseItem(getPurchaseItemsList().get(j)), false);
                                            break;
                                        } else {
                                            if (getPurchaseItemsList().get(j).getSellingPrice() != duplicatePurchaseItemsList.get(i).getSellingPrice() && getPurchaseItemsList().get(j).getQuantity() == duplicatePurchaseItemsList.get(i).getQuantity()
                                                    || getPurchaseItemsList().get(j).getOutStandingQty() == duplicatePurchaseItemsList.get(i).getOutStandingQty() || getPurchaseItemsList().get(j).getCostPrice() == duplicatePurchaseItemsList.get(i).getCostPrice()
                                                    || getPurchaseItemsList().get(j).getParentUnit().getQuantity() == duplicatePurchaseItemsList.get(i).getParentUnit().getQuantity()) {

                                                PurchaseItem newItem = buildNewPurchaseItem(getPurchaseItemsList().get(j));
                                                newItem.setParentPurchase(newpurchase);

                                                newpurchase.getPurchaseItemsList().add(newItem);

                                            }

                                        }

                                    }

                                }
                            } else {
                                // A direct-purchase quantity above the edited quantity is logged
                                // and the pair is skipped; the correction goes on with the other
                                // items.
                                try {
                                    throw new OutstandingQtyGreaterException("Quantity comming in must not less than Outsatnding Qty");
                                } catch (OutstandingQtyGreaterException ex) {
                                    Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }//end if

                    }

                }//end for

            }
            // The stored purchase's item list is extended with the pre-edit items, so the
            // carry-over loop in saveListForCorrection compares against them.
            if (oldpPurchase != null) {
                oldpPurchase.getPurchaseItemsList().addAll(duplicatePurchaseItemsList);
            }
            saveListForCorrection(currentUser);
            getDbAccess().end();
        }

    }

    /**
     * Finds unmodified purchases matching the term, as searchPurchaseUmodified does, then loads
     * each one's items with a separate query on its code. Items with a positive outstanding
     * quantity are kept and marked as checked. Only purchases with at least one such item are
     * returned, each of them once.
     */
    public static PurchaseList searchOutstanding(String searchString, DataAccess da) {
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        PurchaseList outstandingPurchaseList = new PurchaseList(da);
        PurchaseList tempPurchaseList = new PurchaseList(da);

        tempParamValue.add(new ParameterValue("purchaseCode", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("supplierName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("mainPurchase", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("purchasingOfficer", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        tempPurchaseList.select(searchCondition, true, false);
        // The parameter list is reused and cleared for each purchase, so each item query carries
        // only that purchase's code pattern.
        tempParamValue.clear();
        if (tempPurchaseList.getOriginalList().size() > 0) {
            tempPurchaseList.getOriginalList().removeIf(new Predicate<Purchase>() {
                @Override
                public boolean test(Purchase t) {
                    return t.getModified();
                }
            });
            PurchaseItemList tempPurchaseItemList;

            for (Purchase purchaseValue : tempPurchaseList.getOriginalList()) {

                tempParamValue.add(new ParameterValue("purchaseCode", JDBCType.VARCHAR, "%" + purchaseValue.getPurchaseCode() + "%"));

                searchCondition = new SearchCondition();
                searchCondition.setParametersvalues(tempParamValue);

                tempPurchaseItemList = new PurchaseItemList(da);
                tempPurchaseItemList.select(searchCondition, true, false);

                if (tempPurchaseItemList.getOriginalList().size() > 0) {
                    for (PurchaseItem PI : tempPurchaseItemList.getOriginalList()) {
                        if (PI.getOutStandingQty() > 0) {
                            PI.isCheckProperty().set(true);
                            purchaseValue.getPurchaseItemsList().add(PI);

                        }
                    }

                }

                tempParamValue.clear();
            }
            ObservableList<PurchaseItem> duplicatePurchaseItemsList = FXCollections.observableArrayList();

            for (Purchase purch : tempPurchaseList.getOriginalList()) {

                for (PurchaseItem purchItem : purch.getPurchaseItemsList()) {
                    if (purchItem.getOutStandingQty() > 0) {
                        outstandingPurchaseList.getOriginalList().add(purch);
                        duplicatePurchaseItemsList.add(purchItem);
                        // break keeps a purchase from being added once per outstanding item.
                        break;
                    }
                }
            }

        }

        return outstandingPurchaseList;
    }

    /**
     * Inside one start/end pair, converts each item's quantity and outstanding quantity to base
     * units and saves the items and their stock items. It then posts an Income row when incomeTot
     * is positive and saves each item's pending replenishments. Example: a quantity of 2 in a unit
     * of 12 is saved as 24.
     */
    public void clearOustandingPurchase() {

        getDbAccess().start();

        purchaseItemList = new PurchaseItemList(getDbAccess());
        stockItemList = new StockItemList(getDbAccess());

        IncomeDataList incomeList = new IncomeDataList(getDbAccess());
        ReplenishmentList replenishmentList = new ReplenishmentList(getDbAccess());
        try {
            for (PurchaseItem purchaseItemval : getPurchaseItemsList()) {
                purchaseItemval.setQuantity(purchaseItemval.getQuantity() * purchaseItemval.getParentUnit().getQuantity());
                purchaseItemval.setOutStandingQty(purchaseItemval.getOutStandingQty() * purchaseItemval.getParentUnit().getQuantity());
                purchaseItemList.getOriginalList().add(purchaseItemval);
                stockItemList.getOriginalList().add(purchaseItemval.getParentStockItem());

                incomeTot = purchaseItemval.incomeTot;
                // Replenishments the item collected are queued here, and they are cleared from the
                // items only after a successful save.
                if (purchaseItemval.replenishments.size() > 0) {
                    replenishmentList.getOriginalList().addAll(purchaseItemval.replenishments);
                }
            }

            purchaseItemList.update();

        } catch (Exception ex) {
            Logger.getLogger(PurchaseItem.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        try {
            stockItemList.update();
        } catch (Exception ex) {
            Logger.getLogger(PurchaseItem.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        if (incomeTot > 0) {
            try {

                Income income = new Income(getDbAccess());
                income.setAmount(incomeTot);
                income.setParentCompany(getParentCompanyName());
                income.setDate(Date.valueOf(getParentCompanyName().getCurrentDay()));
                income.setDescription("Income for item(s) to cash with purchaseCode " + getPurchaseCode());
                income.setUserName(getPurchasingOfficer());

                incomeList.getOriginalList().add(income);
                incomeList.update();
                // Item totals are zeroed only after the Income row is saved, so a failed post
                // leaves them in place.
                for (PurchaseItem purchaseItem : purchaseItemList.getOriginalList()) {
                    purchaseItem.incomeTot = 0;
                }
                incomeTot = 0;
            } catch (Exception ex) {
                Logger.getLogger(Purchase.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            if (replenishmentList.getOriginalList().size() > 0) {

                replenishmentList.update();
                for (PurchaseItem purchaseItem : purchaseItemList.getOriginalList()) {
                    purchaseItem.replenishments.clear();
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(PurchaseItem.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        getDbAccess().end();

    }

    /**
     * Runs the given SQL with its parameters and returns the filled list without filtering it.
     */
    public static PurchaseList search(String qry, ParameterValue[] param, DataAccess dt) {
        PurchaseList purchaseList = new PurchaseList(dt);
        purchaseList.selectAll(qry, param);
        return purchaseList;
    }

    /**
     * Binds the ten columns in statement order; "date" is quoted because DATE is an SQL keyword,
     * and amountPaid is not stored. On success a new snapshot is taken. On failure the fields are
     * restored from vClone, isCloned is cleared so the next setter call snapshots again, and the
     * exception is rethrown.
     */
    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO Purchase (balance,companyName,totalAmount,supplierName,purchaseCode,purchasingOfficer,\"date\",mainPurchase,comment,modified) VALUES(?,?,?,?,?,?,?,?,?,?)";
            dt.performDbOperation(query, new ParameterValue[]{
                new ParameterValue("balance", JDBCType.DOUBLE, this.balance.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName),
                new ParameterValue("totalAmount", JDBCType.DOUBLE, this.totalAmount.get()),
                new ParameterValue("supplierName", JDBCType.VARCHAR, this.supplierName),
                new ParameterValue("purchaseCode", JDBCType.VARCHAR, this.purchaseCode.get()),
                new ParameterValue("purchasingOfficer", JDBCType.VARCHAR, this.purchasingOfficer.get()),
                new ParameterValue("date", JDBCType.DATE, this.newDate.get()),
                new ParameterValue("mainPurchase", JDBCType.VARCHAR, this.mainPurchase.get()),
                new ParameterValue("comment", JDBCType.VARCHAR, this.comment.get()),
                new ParameterValue("modified", JDBCType.CHAR, this.modified.get())
            });
            this.vClone = this.Clone();

        } catch (Exception ex) {
            this.rollBack();
            this.isCloned = false;
            throw ex;
        }
    }

    /**
     * The eleventh parameter is the WHERE key and comes from vClone, so a purchase whose code
     * changed in memory still updates its stored row, which receives the new code. Every failure
     * first restores from vClone and clears isCloned. A BaseConcurrencyException is then replaced
     * by one carrying a reload message; other exceptions are rethrown unchanged.
     */
    @Override
    public void update() throws ConsequentialConcurrencyException, Exception {
        try {
            String query = "UPDATE Purchase set balance=?,companyName=?,totalAmount=?,supplierName=?,purchaseCode=?,purchasingOfficer=?,\"date\"=?,mainPurchase=?,comment=?,modified=? where purchaseCode=?";
            dt.performDbOperation(query, new ParameterValue[]{
                new ParameterValue("balance", JDBCType.DOUBLE, this.balance.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName),
                new ParameterValue("totalAmount", JDBCType.DOUBLE, this.totalAmount.get()),
                new ParameterValue("supplierName", JDBCType.VARCHAR, this.supplierName),
                new ParameterValue("purchaseCode", JDBCType.VARCHAR, this.purchaseCode.get()),
                new ParameterValue("purchasingOfficer", JDBCType.VARCHAR, this.purchasingOfficer.get()),
                new ParameterValue("date", JDBCType.DATE, this.newDate.get()),
                new ParameterValue("mainPurchase", JDBCType.VARCHAR, this.mainPurchase.get()),
                new ParameterValue("comment", JDBCType.VARCHAR, this.comment.get()),
                new ParameterValue("modified", JDBCType.CHAR, this.modified.get()),
                new ParameterValue("clonePurchaseCode", JDBCType.VARCHAR, this.vClone.purchaseCode.get())});
            this.vClone = this.Clone();

        } catch (Exception ex) {
            this.rollBack();
            this.isCloned = false;
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }
            throw ex;
        }

    }

    /**
     * Deletes by the current purchase code, not by vClone's code.
     */
    @Override
    public void delete() throws Exception {
        String query = "Delete FROM Purchase where purchaseCode=?";
        dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("purchaseCode", JDBCType.VARCHAR, this.purchaseCode.get())});
    }

    /**
     * Increments the company's purchase counter and builds the code as current day, slash,
     * counter: if getCurrentDay() prints as D and the counter was 41, the code becomes D/42. The
     * company is updated at once, and a failure is logged and rethrown unchecked. parentCompany
     * must already be set.
     */
    @Override
    public void beforeInsert() {
        this.parentCompany.setLastPurchaseCode(this.parentCompany.getLastPurchaseCode() + 1);

        this.purchaseCode.set(this.parentCompany.getCurrentDay() + "/" + String.valueOf(this.parentCompany.getLastPurchaseCode()));
        try {
            this.parentCompany.update();
        } catch (Exception ex) {
            Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Wraps each stock item in a new PurchaseItem tied to this purchase; the result is returned
     * and not added to this purchase's list.
     */
    public ObservableList<PurchaseItem> getpurchaseItems(ObservableList<StockItem> items) {
        ObservableList<PurchaseItem> purchaseItems = FXCollections.observableArrayList();
        for (StockItem stockItem : items) {
            purchaseItems.add(new PurchaseItem(stockItem, this.getDbAccess(), this));
        }
        return purchaseItems;
    }

    /**
     * Reloads this purchase's items from the database by a LIKE match on its code, replacing the
     * current list. Loaded items are marked isFromDb, which stops the bindings from rescaling
     * their cost, and Unchanged, and their stock items get this purchase's company.
     */
    public void getpurchaseItems() {
        this.purchaseItems.clear();
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        tempParamValue.add(new ParameterValue("purchaseCode", JDBCType.VARCHAR, "%" + this.getPurchaseCode() + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        PurchaseItemList tempPurchaseItemList = new PurchaseItemList(this.getDbAccess());
        tempPurchaseItemList.select(searchCondition, true, false);
        if (tempPurchaseItemList.getOriginalList().size() > 0) {

            for (PurchaseItem pi : tempPurchaseItemList.getOriginalList()) {
                pi.setParentPurchase(this);
                pi.getParentStockItem().setParentCompany(this.getParentCompanyName());
                pi.isFromDb = true;
                pi.setState(ObjectState.Unchanged);
                this.purchaseItems.add(pi);
            }

        }

    }

    /**
     * Marks the entity Unchanged once its row has been written.
     */
    @Override
    public void afterInsert() {
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {

    }

    @Override
    public void afterUpdate() {
        setState(ObjectState.Unchanged);
    }

    /**
     * Eight of the ten stored columns are searchable; comment and modified are left out.
     */
    @Override
    public Searchable getSearchable() {
        Searchable sb = new Searchable();
        sb.setTableName("Purchase");
        String p[] = new String[8];
        p[0] = "balance";
        p[1] = "companyName";
        p[2] = "totalAmount";
        p[3] = "supplierName";
        p[4] = "purchaseCode";
        p[5] = "purchasingOfficer";
        p[6] = "\"date\"";
        p[7] = "mainPurchase";
        sb.setParameters(p);
        return sb;
    }

    /**
     * Shows the purchase code, which is null for a purchase built without one, since a new
     * SimpleStringProperty holds null.
     */
    @Override
    public String toString() {
        return this.getPurchaseCode();
    }

    /**
     * Routes changes to eight properties back through the matching setters, so direct property
     * writes and binding writes also snapshot and update the entity state. Setting the same value
     * again does not notify change listeners, so the nested setter call does not recurse. modified
     * and the parent objects have no listener, and only the full constructor installs these.
     */
    @Override
    public void initializeListener() {
        comment.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                setCommment(newValue);
            }
        });
        amountPaid.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                setAmountPaid(newValue.doubleValue());

            }
        });
        newDate.addListener(new ChangeListener<Date>() {
            @Override
            public void changed(ObservableValue<? extends Date> observable, Date oldValue, Date newValue) {
                setNewDate(newValue);

            }
        });
        totalAmount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setTotalAmount(newValue.doubleValue());

            }
        });
        balance.addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setBalance(newValue.doubleValue());

            }
        });

        mainPurchase.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setMainPurchase(newValue);

            }
        });
        purchaseCode.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setPurchaseCode(newValue);

            }
        });
        purchasingOfficer.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setPurchasingOfficer(newValue);

            }
        });
    }
}
