/*
 * Builds an ordered map from short statement names to SQL schema-change text for a relational
 * database. The single static method first declares each statement as a local string: added
 * columns, new or rebuilt tables, foreign keys, column renames and one data update. It then puts a
 * chosen subset into a LinkedHashMap, keyed by a name that matches the variable holding the text.
 * Because the map keeps insertion order, a caller iterating it sees the statements in exactly the
 * order they were put. The method keeps no state, so every call builds and returns a fresh map.
 */
package com.sylator.santa;

import java.util.LinkedHashMap;

/**
 * Has no fields, and its one method is static, so it is called on the class without creating an
 * instance.
 */
public class DDL {

    /**
     * Every value is literal SQL with no placeholders or input, so repeated calls return maps with
     * identical keys, values and order.
     */
    public static LinkedHashMap<String, String> loadAllDll() {
        // Adds a nullable INTEGER with no default, so existing Company rows read null rather than
        // zero until something writes the column.
        String createLastTransferCount = "alter table Company add lastTransferCount INTEGER";
        // Single-character flag whose default '0' is filled in for later StockItem inserts that
        // omit the column.
        String createIsActiveStockItem = "alter table StockItem add ISACTIVE char(1) default '0'";
        String createSyncFlagStockItem = "alter table StockItem add SYNCFLAG char(1) default '0'";
        // PRODUCTSERIAL is keyed on the pair ITEMCODE plus SERIAL, so a serial may repeat across
        // item codes but only once per item; with the case-insensitive UNICODE_CI collation, 'ab1'
        // and 'AB1' count as the same key.
        String productSerial = "CREATE TABLE PRODUCTSERIAL ( ITEMCODE               VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  SERIAL                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  QUANTITY               INTEGER,  SYSSERIAL              INTEGER,  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI,  WHSCODE                VARCHAR(    50)  COLLATE UNICODE_CI, CONSTRAINT PK_PRODUCTSERIAL PRIMARY KEY (ITEMCODE,SERIAL))";
        // Repeats the PRODUCTSERIAL columns and adds SALEITEMCODE to the key, so one item serial
        // can be recorded once per sale item rather than once overall.
        String saleItemSerial = "CREATE TABLE SALEITEMSERIAL ( ITEMCODE               VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  SERIAL                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  QUANTITY               INTEGER,  SYSSERIAL              INTEGER,  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI,  WHSCODE                VARCHAR(    50)  COLLATE UNICODE_CI,  SALEITEMCODE              VARCHAR(   50) NOT NULL COLLATE UNICODE_CI, CONSTRAINT PK_SALEITEMSERIAL PRIMARY KEY (ITEMCODE, SERIAL, SALEITEMCODE))";
        // Timestamp with no default, so it is null in SyncSetting rows until set.
        String createSync_RequestLastReadDate = "alter table SyncSetting add TRANSFERLASTDATEREAD Timestamp";
        // The three user columns added here and below hold up to 50 characters each and accept
        // null.
        String createReq_ApprovingUser = "alter table Request add APPROVINGUSER  varchar(50) COLLATE UNICODE_CI";
        String createReq_ReleasingUser = "alter table Request add RELEASINGUSER  varchar(50) COLLATE UNICODE_CI";
        String createReq_AcceptingUser = "alter table Request add ACCEPTINGUSER varchar(50) COLLATE UNICODE_CI";

        // Approval and release comments allow 5000 characters, while the accepted comment below
        // allows 2000.
        String createReq_ApprovalComment = "alter table Request add APPROVALCOMMENT  varchar(5000) COLLATE UNICODE_CI";
        String createReq_ReleaseComment = "alter table Request add RELEASECOMMENT varchar(5000) COLLATE UNICODE_CI";
        String createReq_AcceptedComment = "alter table Request add ACCEPTEDCOMMENT varchar(2000) COLLATE UNICODE_CI";
        // Store codes in this column are capped at 10 characters, the same width as
        // ORIGINATEDSTORE on RequestItem.
        String createReq_DestinationStore = "alter table Request add DESTINATIONSTORE varchar(10) COLLATE UNICODE_CI";
        // These four Request timestamps have no default and stay null until each stage records its
        // date.
        String createReq_LastUpdatedDate = "alter table Request add LASTUPDATEDDATE Timestamp";
        String createReq_ApprovalDate = "alter table Request add APPROVALDATE Timestamp";
        String createReq_ReleaseDate = "alter table Request add RELEASEDATE Timestamp";
        String createReq_ReturnDate = "alter table Request add RETURNDATE Timestamp";

        // Returning user and comment are both limited to 50 characters.
        String createReq_ReturningUser = "alter table Request add RETURNINGUSER varchar(50) COLLATE UNICODE_CI";
        String createReq_ReturningComment = "alter table Request add RETURNINGCOMMENT varchar(50) COLLATE UNICODE_CI";

        String createReqItem_ItemName = "alter table RequestItem add ITEMNAME  varchar(200) COLLATE UNICODE_CI";
        String createReqItem_OriginatedStore = "alter table RequestItem add ORIGINATEDSTORE  varchar(10) COLLATE UNICODE_CI";
        // The four quantity columns default to 0, so RequestItem rows inserted without them start
        // at zero instead of null.
        String createReqItem_DestinationStoreQty = "alter table RequestItem add DESTINATIONSTOREQTY  integer default 0 ";
        String createReqItem_AcceptedQty = "alter table RequestItem add ACCEPTEDQTY  integer default 0 ";
        String createReqItem_ApprovedQty = "alter table RequestItem add APPROVEDQTY  integer default 0 ";
        String createReqItem_RETURNEDQTY = "alter table RequestItem add RETURNEDQTY  integer default 0 ";
        // CODE is declared NOT NULL with no default, unlike the other RequestItem additions, so
        // later inserts must supply it.
        String createReqItem_Code = "alter table RequestItem add CODE  varchar(50) NOT NULL COLLATE UNICODE_CI";
        // Removes the constraint by its exact name; the statement errors if REQUEST has no
        // constraint called FK_REQUEST_STORE.
        String drop_FK_REQUEST_StORE = "alter table REQUEST drop constraint FK_REQUEST_STORE";

        // Keyed on EMAIL alone, so each address appears once; NAME may be null and ISENABLE starts
        // at '0'.
        String Create_RequestApprovalUserTB = "CREATE TABLE REQUESTAPPROVALUSER ( NAME               VARCHAR(    200)  COLLATE UNICODE_CI,  EMAIL                 VARCHAR(    100) NOT NULL COLLATE UNICODE_CI,  ISENABLE                 char(1) default '0', CONSTRAINT PK_REQUESTAPPROVALUSER PRIMARY KEY (EMAIL))";
        // One row per request item and serial; ISACCEPTED starts at '0' for each new serial row.
        String Create_RequestitemSerialTB = "CREATE TABLE REQUESTITEMSERIAL ( REQUESTITEMCODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,  SERIAL                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  ITEMCODE                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  SYSSERIAL              INTEGER,  ISACCEPTED                 char(1) default '0', CONSTRAINT PK_REQUESTITEMSERIAL PRIMARY KEY (REQUESTITEMCODE,SERIAL))";
        // ITEMNAME is required and may hold up to 1000 characters; ITEMCODE is the only key.
        String Create_YuproductTB = "CREATE TABLE YUPRODUCT ( ITEMCODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,  ITEMNAME                 VARCHAR(    1000) NOT NULL COLLATE UNICODE_CI, CONSTRAINT PK_YUPRODUCT PRIMARY KEY (ITEMCODE))";


        // DESCRIPTION is the primary key, so the text itself identifies an approval and must be
        // unique, compared without regard to case.
        String Create_Approval_TB = "CREATE TABLE APPROVAL ( DESCRIPTION               VARCHAR(    200) NOT NULL  COLLATE UNICODE_CI,  DATECREATED                 TIMESTAMP,  ISDISABLE                char(1) default '0',  STATUS                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  SYNCFLAG                 char(1) default '0', CONSTRAINT PK_APPROVAL PRIMARY KEY (DESCRIPTION))";
        // The double quotes make TYPE a delimited identifier, taken exactly as written rather than
        // parsed as a keyword.
        String createTYPEApproval = "alter table APPROVAL add \"TYPE\" VARCHAR(    50)  COLLATE UNICODE_CI";


        // ORDER is quoted for the same reason as TYPE; stages are keyed on CODE alone, and the
        // minimum approve and reject counts are nullable integers.
        String Create_ApprovalStage_TB = "CREATE TABLE APPROVALSTAGE ( APPROVALDESCRIPTION               VARCHAR(    200) NOT NULL  COLLATE UNICODE_CI,  CODE                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  DESCRIPTION               VARCHAR(    200)   COLLATE UNICODE_CI,  ISDISABLE                char(1) default '0',  CANEDIT                char(1) default '0',  \"ORDER\"                INTEGER ,  NAME                 VARCHAR(    200) NOT NULL COLLATE UNICODE_CI,  MINIMUMAPPROVE                 INTEGER,  MINIMUMREJECT                 INTEGER, CONSTRAINT PK_APPROVALSTAGE PRIMARY KEY (CODE))";
        // With both cascades, deleting an APPROVAL deletes its stages, and changing its
        // DESCRIPTION from 'A' to 'B' rewrites APPROVALDESCRIPTION in every stage row that held
        // 'A'.
        String Create_ApprovalStage_Approval_Constrain = "ALTER TABLE APPROVALSTAGE ADD CONSTRAINT FK_APPROVALSTAGE_APPROVAL   FOREIGN KEY (APPROVALDESCRIPTION) REFERENCES APPROVAL(DESCRIPTION)  ON DELETE CASCADE ON UPDATE CASCADE";

        // Keyed on STAGECODE plus EMAIL, so a user is listed once per stage; APPROVALDESCRIPTION
        // and STAGENAME are stored copies that no constraint here keeps in line with the stage.
        String Create_ApprovalStageUser_TB = "CREATE TABLE STAGEUSER ( APPROVALDESCRIPTION               VARCHAR(    200) NOT NULL  COLLATE UNICODE_CI, STAGENAME               VARCHAR(    200) NOT NULL   COLLATE UNICODE_CI, STAGECODE               VARCHAR(    50) NOT NULL   COLLATE UNICODE_CI,  ISDISABLE                char(1) default '0',  EMAIL                 VARCHAR(    100) NOT NULL COLLATE UNICODE_CI,  NAME                 VARCHAR(    200)  COLLATE UNICODE_CI, CONSTRAINT PK_STAGEUSER PRIMARY KEY (STAGECODE,EMAIL))";
        // Together with the stage constraint this forms a chain: deleting an APPROVAL removes its
        // stages, and that in turn removes their STAGEUSER rows.
        String Create_StageUser_ApprovalStage_Constrain = "ALTER TABLE STAGEUSER ADD CONSTRAINT FK_STAGEUSER_APPROVALSTAGE   FOREIGN KEY (STAGECODE) REFERENCES APPROVALSTAGE(CODE)  ON DELETE CASCADE ON UPDATE CASCADE";

        // RECREATE TABLE replaces any existing SUPPLIER table of that name, so rows held in it
        // before are not carried over; the new table is keyed on EMAIL, and NAME is also required.
        String DROP_RECREATE_SUPPLIER1 = "RECREATE TABLE SUPPLIER ( NAME               VARCHAR(    100) NOT NULL COLLATE UNICODE_CI,  ADDRESS                 VARCHAR(    200)  COLLATE UNICODE_CI,  PHONENUMBER              VARCHAR(    50)  COLLATE UNICODE_CI,  EMAIL              VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  PAYMENTTERM                VARCHAR(    50)  COLLATE UNICODE_CI,  BANKNAME              VARCHAR(   50)  COLLATE UNICODE_CI,  ACCOUNTNUMBER              VARCHAR(   50)  COLLATE UNICODE_CI,  ACCOUNTNAME              VARCHAR(    50)  COLLATE UNICODE_CI,  CURRENCY                VARCHAR(    50)  COLLATE UNICODE_CI,  SORTCODE              VARCHAR(   50)  COLLATE UNICODE_CI,  VENDORID              VARCHAR(   50)  COLLATE UNICODE_CI, CREDITLIMIT              DOUBLE PRECISION,  SYNCFLAG                 char(1) default '0', CONSTRAINT PK_SUPPLIER PRIMARY KEY (EMAIL))";


        // Cross-dock headers are keyed on CODE, which the item table below references as
        // PARENTCODE.
        String Create_CrossDock_TB = "CREATE TABLE CROSSDOCK ( DESCRIPTION               VARCHAR(    200)  COLLATE UNICODE_CI, DATECREATED               TIMESTAMP,  SYNCFLAG                char(1) default '0',  USEREMAIL                 VARCHAR(    100) NOT NULL COLLATE UNICODE_CI,  CODE                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI, CONSTRAINT PK_CROSSDOCK PRIMARY KEY (CODE))";
        // Keyed on PARENTCODE plus ITEMCODE, so each item appears once per cross-dock header.
        String Create_CrossDockItem_TB = "CREATE TABLE CROSSDOCKITEM ( ITEMCODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,ITEMNAME               VARCHAR(    200) NOT NULL   COLLATE UNICODE_CI,  QUANTITY                INTEGER,  SELLINGPRICE                 DOUBLE PRECISION,  PARENTCODE                 VARCHAR(    50)  COLLATE UNICODE_CI, CONSTRAINT PK_CROSSDOCKITEM PRIMARY KEY (PARENTCODE,ITEMCODE))";
        // Holds up to 1000 characters of error text for an item row.
        String createSyncErrorOnCrossDockItem = "alter table CROSSDOCKITEM add SYNCERROR VARCHAR(    1000)   COLLATE UNICODE_CI";
        // Deleting or recoding a CROSSDOCK header cascades to its item rows.
        String Create_CrossDockItem_CrossDock_Constrain = "ALTER TABLE CROSSDOCKITEM ADD CONSTRAINT FK_CROSSDOCKITEM_CROSSDOCK   FOREIGN KEY (PARENTCODE) REFERENCES CROSSDOCK(CODE)  ON DELETE CASCADE ON UPDATE CASCADE";
        // The purchase order header is rebuilt keyed on CODE; CURRENTSTAGE and
        // PARENTTEMPLATEDESCRIPTION are plain text columns with no constraint here tying them to
        // the approval tables.
        String ReCreates_POrder_TB = "RECREATE TABLE PURCHASEORDER ( CODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI, SAPCODE               VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERCODE                VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERNAME                 VARCHAR(    200)  COLLATE UNICODE_CI,  DATECREATED                 TIMESTAMP,  DUEDATE                 TIMESTAMP,  SYNCFLAG                  char(1) default '0',  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI, CURRENTSTAGE                VARCHAR(    50)  COLLATE UNICODE_CI, CURRENCY                VARCHAR(    50)  COLLATE UNICODE_CI, PURCHASETYPE                VARCHAR(    50)  COLLATE UNICODE_CI, PAYMENTTERM                VARCHAR(    50)  COLLATE UNICODE_CI, PARENTTEMPLATEDESCRIPTION                VARCHAR(    200)  COLLATE UNICODE_CI, CONSTRAINT PK_PURCHASEORDER PRIMARY KEY (CODE))";
        // Delivery notes, invoices and returns share one header shape with BASEENTRY, POCODE and
        // PARENTCODE; none of these three tables gets a foreign key to the order here.
        String RECreate_PDelivery_TB = "RECREATE TABLE PURCHASEDELIVERYNOTE ( CODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI, SAPCODE               VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERCODE                VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERNAME                 VARCHAR(    200)  COLLATE UNICODE_CI,  DATECREATED                 TIMESTAMP,  DUEDATE                 TIMESTAMP,  SYNCFLAG                  char(1) default '0',  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI,  BASEENTRY                INTEGER,  POCODE                 VARCHAR(    50)  COLLATE UNICODE_CI,  PARENTCODE                 VARCHAR(    50)  COLLATE UNICODE_CI, CONSTRAINT PK_PURCHASEDELIVERYNOTE PRIMARY KEY (CODE))";
        String RECreate_PInvoice_TB = "RECREATE TABLE PURCHASEINVOICE ( CODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,  SAPCODE               VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERCODE                VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERNAME                 VARCHAR(    200)  COLLATE UNICODE_CI,  DATECREATED                 TIMESTAMP,  DUEDATE                 TIMESTAMP,  SYNCFLAG                  char(1) default '0',  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI,  BASEENTRY                INTEGER,  PARENTCODE                 VARCHAR(    50)  COLLATE UNICODE_CI,  POCODE                 VARCHAR(    50)  COLLATE UNICODE_CI, CONSTRAINT PK_PURCHASEINVOICE PRIMARY KEY (CODE))";
        String RECreate_PReturn_TB = "RECREATE TABLE PURCHASERETURN ( CODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI, SAPCODE               VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERCODE                VARCHAR(    50)   COLLATE UNICODE_CI,  SUPPLIERNAME                 VARCHAR(    200)  COLLATE UNICODE_CI,  DATECREATED                 TIMESTAMP,  DUEDATE                 TIMESTAMP,  SYNCFLAG                  char(1) default '0',  STATUS                 VARCHAR(    50)  COLLATE UNICODE_CI,  BASEENTRY                INTEGER,  PARENTCODE                 VARCHAR(    50)  COLLATE UNICODE_CI,  POCODE                 VARCHAR(    50)  COLLATE UNICODE_CI, CONSTRAINT PK_PURCHASERETURN PRIMARY KEY (CODE))";


        // Line items are keyed on CODE alone, so PARENTCODE is an ordinary column; ITEMNAME is
        // required while ITEMCODE may be null.
        String CREATE_PurchaseLineItem = "CREATE TABLE PURCHASELINEITEM ( QUANTITY              INTEGER,  PRICE                 DOUBLE PRECISION,  ITEMCODE              VARCHAR(    50)   COLLATE UNICODE_CI,  ITEMNAME              VARCHAR(    200) NOT NULL COLLATE UNICODE_CI,  OPENQTY                 INTEGER,  TAXCODE                VARCHAR(    50)  COLLATE UNICODE_CI,  LINENUMBER              INTEGER,  BASELINENUMBER              INTEGER,  PARENTCODE              VARCHAR(    50)  COLLATE UNICODE_CI,  COSTCENTER                VARCHAR(    50)  COLLATE UNICODE_CI,  STORECODE              VARCHAR(   50)  COLLATE UNICODE_CI,  CURRENCY              VARCHAR(    50)  COLLATE UNICODE_CI,  LINETOTAL               DOUBLE PRECISION,  RETURNEDQTY              INTEGER,  CODE                 VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI, CONSTRAINT PK_PURCHASELINEITEM PRIMARY KEY (CODE))";

        // One row per line item and serial, with ISACCEPTED starting at '0'.
        String Create_PurchaseItemSerialTB = "CREATE TABLE PURCHASEITEMSERIAL ( PARENTCODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,  SERIAL                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  ITEMCODE                 VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  SYSSERIAL              INTEGER,  ISACCEPTED                 char(1) default '0', CONSTRAINT PK_PURCHASEITEMSERIAL PRIMARY KEY (PARENTCODE,SERIAL))";
        // Ties each serial to its line item's CODE, so deleting a line item also deletes its
        // serial rows.
        String Create_PurchaseItemSerial_PURCHASELINEITEM_Constrain = "ALTER TABLE PURCHASEITEMSERIAL ADD CONSTRAINT FK_PITEMSERIAL_PLINEITEM   FOREIGN KEY (PARENTCODE) REFERENCES PURCHASELINEITEM(CODE)  ON DELETE CASCADE ON UPDATE CASCADE";

        // The table name is unquoted, so the database stores it in its folded upper-case form;
        // history rows are keyed on CODE.
        String Create_ApprovalHistoryTB = "CREATE TABLE POApprovalHistory ( STAGECODE               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,  CODE                    VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,  APPROVINGUSER                 VARCHAR(    50) COLLATE UNICODE_CI,  APPROVALDATE                TIMESTAMP,  REMARK               VARCHAR(    2000)  COLLATE UNICODE_CI,  PARENTCODE                  VARCHAR(    50)  COLLATE UNICODE_CI,  DATECREATED                 TIMESTAMP, CONSTRAINT PK_POApprovalHistory PRIMARY KEY (CODE))";
        // Deleting a purchase order deletes its approval history rows, and changing the order's
        // CODE updates their PARENTCODE.
        String Create_ApprovalHistoryTB_Constrain = "ALTER TABLE POApprovalHistory ADD CONSTRAINT FK_POHistory_PORDER   FOREIGN KEY (PARENTCODE) REFERENCES PURCHASEORDER(CODE)  ON DELETE CASCADE ON UPDATE CASCADE";


        // KEY, DATA and TYPE are quoted identifiers; the composite key lets one KEY appear under
        // several TYPE values, for example ("X","A") and ("X","B") side by side.
        String RECreate_NameValueObjectTB = "RECREATE TABLE NAMEVALUEOBJECT ( \"KEY\"               VARCHAR(    50) NOT NULL  COLLATE UNICODE_CI,  \"DATA\"                    VARCHAR(    200)  COLLATE UNICODE_CI,  \"TYPE\"                VARCHAR(    50) COLLATE UNICODE_CI, CONSTRAINT PK_NameValueObject PRIMARY KEY (\"KEY\",\"TYPE\"))";

        String createPurchaseTypeOnPO = "alter table PurchaseOrder add purchaseType VARCHAR(    50)  COLLATE UNICODE_CI";
        // Marks line items as deleted with a flag that defaults to '0'.
        String createisDeletedonPOLineItem = "alter table PURCHASELINEITEM add isDeleted char(1) default '0'";

        // LOG payloads may hold up to 8000 characters.
        String createPayLoad0 = "alter table LOG add PAYLOAD VARCHAR(8000) COLLATE UNICODE_CI";
        // Keyed on REQUESTACTION alone, so each action maps to exactly one template description,
        // while one template may serve many actions.
        String createPOActionMap0 = "CREATE TABLE POACTIONMAP (TEMPLATEDESCRIPTION  VARCHAR(200) NOT NULL COLLATE UNICODE_CI,REQUESTACTION    VARCHAR(50) NOT NULL COLLATE UNICODE_CI,CONSTRAINT PK_POACTIONMAP PRIMARY KEY (REQUESTACTION));";
        String createPOStore = "alter table PurchaseOrder add storeCode VARCHAR( 50)  COLLATE UNICODE_CI";

        // Comment text is capped at 1000 characters, the manufacturer at 200 and the unit at 50.
        String createPOcreateComment = "alter table PurchaseOrder add createComment VARCHAR( 1000)  COLLATE UNICODE_CI";
        String createManufactureStockItem = "alter table StockItem add manufacture VARCHAR( 200)  COLLATE UNICODE_CI";
        String createItemUnitStockItem = "alter table StockItem add itemUnit VARCHAR( 50)  COLLATE UNICODE_CI";


        // Rebuilds REQUESTITEMSERIAL with the same key as before and a new nullable REQUESTCODE
        // column; any rows already in the table are not carried over.
        String RECREATEREQUEST_SERIAL = "RECREATE TABLE REQUESTITEMSERIAL (REQUESTITEMCODE              VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,SERIAL                       VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,ITEMCODE                     VARCHAR(    50) NOT NULL COLLATE UNICODE_CI,SYSSERIAL                    INTEGER,ISACCEPTED                      CHAR(     1) DEFAULT '0' COLLATE UNICODE_CI,REQUESTCODE                   VARCHAR(    50)  COLLATE UNICODE_CI,CONSTRAINT PK_REQUESTITEMSERIAL PRIMARY KEY (REQUESTITEMCODE, SERIAL))";
        // Cascades from REQUEST by CODE; a row whose REQUESTCODE is null is not checked against
        // REQUEST at all.
        String Constrain_REQUEST_SERIAL = "ALTER TABLE REQUESTITEMSERIAL ADD CONSTRAINT FK_REQUESTITEMSERIA_REQUEST FOREIGN KEY (REQUESTCODE) REFERENCES REQUEST (CODE) ON DELETE CASCADE ON UPDATE CASCADE;";

        // The printed flag and the save-for-delivery flag both default to '0'.
        String createisPrintedRequest = "alter table Request add isPrinted CHAR(1) DEFAULT '0' COLLATE UNICODE_CI";
        String createIsSaveForPDNRequest = "alter table PurchaseOrder add isSaveForPDN CHAR(1) DEFAULT '0' COLLATE UNICODE_CI";
        // qtySaved has no default, so existing line items read null.
        String createPLIqtySaved = "alter table PurchaseLineItem add qtySaved INTEGER";


        // TELLERNO, SYNCERROR, REMARK, ACCOUNTNO and BANKNAME are NOT NULL with no default, so
        // every insert must give each a value, while the three amount columns may be null.
        String CreatePaymentBatch = "RECREATE TABLE PAYMENTBATCH (BATCHCODE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,DATECREATED   TIMESTAMP,BATCHUSER  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,STATUS  VARCHAR(30) NOT NULL COLLATE UNICODE_CI,SYNCFLAG   char(1) default '0',STORE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,AMOUNT                 DOUBLE PRECISION,AMOUNTNOTCASH                DOUBLE PRECISION,AMOUNTDEPOSITED              DOUBLE PRECISION,TELLERNO    VARCHAR(100) NOT NULL COLLATE UNICODE_CI,SYNCERROR  VARCHAR(2000) NOT NULL COLLATE UNICODE_CI,REMARK  VARCHAR(2000) NOT NULL COLLATE UNICODE_CI,ACCOUNTNO    VARCHAR(50) NOT NULL COLLATE UNICODE_CI,BANKNAME  VARCHAR(100) NOT NULL COLLATE UNICODE_CI,CONSTRAINT PK_PaymentBatchCode PRIMARY KEY (BATCHCODE));";
        // Keyed on INVOICENUMBER plus BATCHCODE, so one invoice appears once per batch but may be
        // listed in several batches.
        String CreateBatchSale = "RECREATE TABLE BATCHSALE (INVOICENUMBER  INTEGER,BATCHCODE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,SALESCHANNEL  VARCHAR(30) NOT NULL COLLATE UNICODE_CI,AMOUNT                 DOUBLE PRECISION,AMOUNTNOTCASH                DOUBLE PRECISION,CONSTRAINT PK_BatchSaleInVBatchCode PRIMARY KEY (INVOICENUMBER,BATCHCODE));";


        // Deleting a payment batch removes its BATCHSALE rows, and renaming BATCHCODE carries over
        // to them.
        String constrain_PAYMENTBATCH_BATCHSALE = "ALTER TABLE BATCHSALE ADD CONSTRAINT FK_BATCHSALE_PAYMENTBATCH FOREIGN KEY (BATCHCODE) REFERENCES PAYMENTBATCH (BATCHCODE) ON DELETE CASCADE ON UPDATE CASCADE;";
        // Sale channels are keyed on CODE, with a required description of up to 100 characters.
        String createSaleChannel = "CREATE TABLE SALECHANNEL (CODE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,DESCRIPTION  VARCHAR(100) NOT NULL COLLATE UNICODE_CI,CONSTRAINT PK_SALECHANNELCode PRIMARY KEY (CODE));";
        String createSalesChannelForSale = "alter table Sale add SalesChannel VARCHAR( 100)  COLLATE UNICODE_CI";

        // The payment batch counter is a nullable integer on Company.
        String createlastPaymentBatchCountOnCompany = "alter table Company add lastPaymentBatchCount INTEGER";

        String createLocationCodeOnCompany = "alter table Company add LocationCode VARCHAR( 20)  COLLATE UNICODE_CI";
        // operationType is added to RequestApprovalUser and holds up to 100 characters.
        String createLocationAdminMailUser = "alter table RequestApprovalUser add operationType VARCHAR( 100)  COLLATE UNICODE_CI";
        String createIsDeletedOnACCOUNTDETAIL = "alter table ACCOUNTDETAIL add isDeleted char(1) default '0'";

        // Changes ENDPOINT only where it equals the old address exactly; rows holding any other
        // value are untouched, and a second run finds no matching rows and changes nothing.
        String updateurlToKongaApi = "UPDATE SYNCSETTING SET ENDPOINT = 'http://retail-service.example/api/' WHERE ENDPOINT = 'http://oms.example/retailapi/api/'";
        // Unlike most earlier columns these Sale additions give no COLLATE, so they use the
        // column's default collation.
        String createLocationOnSale = "alter table Sale add LocationCode VARCHAR( 50)";
        String createCostCenterOnSale = "alter table Sale add CostCenter VARCHAR( 50)";

        String createHeadofficeSaleCode = "alter table Sale add hdInvoiceNo VARCHAR( 50)";

        String createAccountNameOnResolver = "alter table SaleAccountDetailResolver add accountName VARCHAR(300)";

        // Renames an existing Sale column while keeping its data; the statement errors if the old
        // name is absent, so it cannot be run a second time.
        String changeCostcenterToCreditDescription = "alter table Sale alter column costCentre to  creditDescription";
        String changeCostcenterToChannel = "alter table Sale alter column channel to  creditToken";
        // Cost centre on PurchaseOrder allows 100 characters.
        String addCostcenterToPO = "alter table PurchaseOrder add Costcenter VARCHAR( 100)";

        String addVendorGroup = "alter table Supplier add vendorGroup VARCHAR( 200)";

        // Bin rows are keyed on CODE, ITEMCODE and REQUESTCODE together, so the same bin code can
        // recur for other items or requests.
        String createRequestItemBin = "CREATE TABLE REQUESTITEMBIN (CODE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,ITEMCODE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,REQUESTCODE  VARCHAR(50) NOT NULL COLLATE UNICODE_CI,QUANTITY  INTEGER,AVAILABLEQTY  INTEGER,CONSTRAINT PK_RequestItemBinCode PRIMARY KEY (CODE,ITEMCODE,REQUESTCODE));";
        // The referenced pair on REQUESTITEM must be its primary or a unique key, with the columns
        // matched in this order: REQUESTCODE first, then ITEMCODE.
        String constrain_createRequestItemBin_RequestItem = "ALTER TABLE REQUESTITEMBIN ADD CONSTRAINT FK_REQUESTITEMBIN_REQUESTITEM FOREIGN KEY (REQUESTCODE,ITEMCODE) REFERENCES REQUESTITEM (REQUESTCODE,ITEMCODE) ON DELETE CASCADE ON UPDATE CASCADE;";

        String salepromoVoucher = "alter table Sale add promoVoucher VARCHAR( 100)";
        // The voucher amount is a nullable double and the voucher code holds up to 100 characters.
        String salepromoVoucherAmt = "alter table Sale add promoVoucherAmt DOUBLE PRECISION";
        // Recall flag on Request, defaulting to '0' for later inserts.
        String addrecalltoTransfer = "alter table Request add isRecall CHAR(1) DEFAULT '0'";
        // Marks a Company as the main hub, with '0' as the default.
        String addIsMainHubToCompany = "alter table Company add isMainHub CHAR(1) DEFAULT '0'";
        // Unlike the other Company additions, which default to null, the two location-code columns
        // default to empty text.
        String addMainHubLocationCodeToCompany = "alter table Company add hubLocationCode VARCHAR( 100) default ''";
        String addB2BLocationToCompany = "alter table Company add b2bLocationCode VARCHAR( 50) default ''";
        // Flags a Request as B2B, defaulting to '0'.
        String isB2BToTransfer = "alter table Request add isB2B CHAR(1) DEFAULT '0'";


        // Uses plain CREATE TABLE, so running it when STOCKITEMB2B already exists raises an error;
        // QUANTITY and NETWEIGHT are FLOAT, while both prices are DOUBLE PRECISION.
        String productB2B = "CREATE TABLE STOCKITEMB2B ( ITEMCODE               VARCHAR(    50) NOT NULL,  NAME                 VARCHAR(    500) NOT NULL ,  SIZE                 VARCHAR(    500) DEFAULT '',  MAKE                 VARCHAR(    500) DEFAULT '',  COMPANYNAME          VARCHAR(    100) DEFAULT '',  STORENAME          VARCHAR(    500) DEFAULT '',  LASTSYNCDATE         TIMESTAMP,  QUANTITY               FLOAT,  NETWEIGHT              FLOAT,  PRICE                  DOUBLE PRECISION,  COSTPRICE              DOUBLE PRECISION,  SYNCFLAG               char(1) default '0',  ISACTIVE                char(1) default '0',  CONSTRAINT PK_PRODUCTB2B PRIMARY KEY (ITEMCODE))";


        // only these statements are returned, in insertion order
        LinkedHashMap<String, String> qryNames = new LinkedHashMap<>();
        // Each key repeats its variable name; putting an existing key again would replace the
        // value but keep the key's original position in the order.
        qryNames.put("addrecalltoTransfer",addrecalltoTransfer);
        qryNames.put("addIsMainHubToCompany",addIsMainHubToCompany);
        qryNames.put("addMainHubLocationCodeToCompany",addMainHubLocationCodeToCompany);
        qryNames.put("addB2BLocationToCompany",addB2BLocationToCompany);
        qryNames.put("isB2BToTransfer",isB2BToTransfer);
        // The table creation is put last, after the five column additions, so it comes last when
        // the map is iterated.
        qryNames.put("productB2B",productB2B);

        // The caller receives the map itself, holding six entries in the order they were put.
        return qryNames;

    }

}
