
CREATE TABLE Company (
    name                         VARCHAR(200) NOT NULL,
    costCenter                   VARCHAR(50),
    storeCode                    VARCHAR(50),
    storeName                    VARCHAR(200),
    address                      VARCHAR(500),
    logo                         BLOB,
    numberOfReceipt              INTEGER,
    modeType                     VARCHAR(50),
    lastIncomeExpenseCount       INTEGER,
    lastInvoiceNumber            INTEGER,
    lastPurchaseCode             INTEGER,
    lastTransactionCount         INTEGER,
    allowDirectPurchase          CHAR(1) DEFAULT '0',
    directPurchaseDuration       INTEGER,
    currentDay                   DATE,
    balanceBf                    DOUBLE,
    isCloseOfBusiness            CHAR(1) DEFAULT '0',
    downloadUrl                  VARCHAR(500),
    lastTransferCount            INTEGER,
    lastPaymentBatchCount        INTEGER,
    locationCode                 VARCHAR(20),
    isMainHub                    CHAR(1) DEFAULT '0',
    hubLocationCode              VARCHAR(100) DEFAULT '',
    b2bLocationCode              VARCHAR(50) DEFAULT '',
    PRIMARY KEY (name)
);

CREATE TABLE "User" (
    userName                     VARCHAR(50) NOT NULL,
    password                     VARCHAR(100),
    firstName                    VARCHAR(100),
    lastName                     VARCHAR(100),
    roleDescription              VARCHAR(50),
    status                       VARCHAR(20),
    dateCreated                  DATE,
    companyName                  VARCHAR(200),
    PRIMARY KEY (userName)
);

CREATE TABLE Role (
    description                  VARCHAR(50) NOT NULL,
    companyName                  VARCHAR(200),
    operations                   BLOB,
    PRIMARY KEY (description)
);

CREATE TABLE SyncSetting (
    ERPENDPOINT                  VARCHAR(500),
    endPoint                     VARCHAR(500),
    syncInterval                 INTEGER,
    custDateLastSync             TIMESTAMP,
    custDateLastRead             TIMESTAMP,
    saleDateLastSync             TIMESTAMP,
    prodDateLastRead             TIMESTAMP,
    transferLastDateRead         TIMESTAMP
);

CREATE TABLE Store (
    code                         VARCHAR(50) NOT NULL,
    name                         VARCHAR(200),
    email                        VARCHAR(100),
    phoneNumber                  VARCHAR(50),
    address                      VARCHAR(500),
    PRIMARY KEY (code)
);

CREATE TABLE Log (
    msg                          VARCHAR(4000),
    dateLog                      TIMESTAMP,
    status                       VARCHAR(50),
    payload                      VARCHAR(8000)
);

CREATE TABLE Customer (
    code                         VARCHAR(50),
    d365Code                     VARCHAR(50),
    phoneNumber                  VARCHAR(50),
    name                         VARCHAR(200),
    email                        VARCHAR(100),
    address                      VARCHAR(500),
    companyName                  VARCHAR(200),
    dateCreated                  DATE,
    lastSyncDate                 TIMESTAMP
);

CREATE TABLE Sale (
    invoiceNumber                INTEGER NOT NULL,
    salesRep                     VARCHAR(100),
    transactionDate              TIMESTAMP,
    "date"                       TIMESTAMP,
    totalAmount                  DOUBLE,
    amountPaid                   DOUBLE,
    discount                     DOUBLE,
    balance                      DOUBLE,
    priceFix                     DOUBLE,
    modeType                     VARCHAR(50),
    companyName                  VARCHAR(200),
    customerName                 VARCHAR(200),
    sellingStaff                 VARCHAR(100),
    returnAll                    CHAR(1) DEFAULT '0',
    accountDetailNo              VARCHAR(50),
    saleId                       VARCHAR(50),
    isB2B                        CHAR(1) DEFAULT '0',
    syncFlag                     CHAR(1) DEFAULT '0',
    lastSyncDate                 TIMESTAMP,
    shippingFee                  DOUBLE,
    storeCode                    VARCHAR(50),
    syncError                    VARCHAR(2000),
    isManual                     CHAR(1) DEFAULT '0',
    saleComment                  VARCHAR(2000),
    salesChannel                 VARCHAR(100),
    costCenter                   VARCHAR(50),
    locationCode                 VARCHAR(50),
    hdInvoiceNo                  VARCHAR(50),
    creditDescription            VARCHAR(200),
    creditToken                  VARCHAR(200),
    promoVoucher                 VARCHAR(100),
    promoVoucherAmt              DOUBLE,
    manualSaleStatus             VARCHAR(50),
    customerPhoneNumber          VARCHAR(50),
    customerEmail                VARCHAR(100),
    approvals                    VARCHAR(2000),
    salesRejectedBy              VARCHAR(100),
    returnApprovals              VARCHAR(2000),
    returnedBy                   VARCHAR(100),
    actionComment                VARCHAR(2000),
    d365CustomerNo               VARCHAR(50),
    saleStatus                   VARCHAR(50),
    paymentTerm                  VARCHAR(50),
    imageUrl                     VARCHAR(2000),
    returnRejectedBy             VARCHAR(100),
    returnComment                VARCHAR(2000),
    paymentTermDescription       VARCHAR(200),
    PRIMARY KEY (invoiceNumber)
);

CREATE TABLE SaleItem (
    saleInvoiceNumber            INTEGER NOT NULL,
    ItemCode                     VARCHAR(50) NOT NULL,
    code                         VARCHAR(50),
    saleUnit                     VARCHAR(50),
    sellingPrice                 DOUBLE,
    Prorate                      CHAR(1) DEFAULT '0',
    returnQty                    FLOAT,
    quantity                     FLOAT,
    cnsQty                       FLOAT,
    dspQty                       FLOAT,
    priceB2B                     DOUBLE,
    storeCode                    VARCHAR(50),
    itemName                     VARCHAR(200),
    costPrice                    DOUBLE,
    variablePrice                DOUBLE,
    lineStatus                   VARCHAR(50)
);

CREATE TABLE SaleAccountDetailResolver (
    invoiceNumber                INTEGER NOT NULL,
    accNumber                    VARCHAR(50) NOT NULL,
    accType                      VARCHAR(50),
    transactionDate              TIMESTAMP,
    amountPaid                   DOUBLE,
    paymentCode                  VARCHAR(100),
    accountName                  VARCHAR(300)
);

CREATE TABLE SALEITEMSERIAL (
    ITEMCODE                     VARCHAR(50) NOT NULL,
    SERIAL                       VARCHAR(50) NOT NULL,
    QUANTITY                     INTEGER,
    SYSSERIAL                    INTEGER,
    STATUS                       VARCHAR(50),
    WHSCODE                      VARCHAR(50),
    SALEITEMCODE                 VARCHAR(50) NOT NULL,
    PRIMARY KEY (ITEMCODE, SERIAL, SALEITEMCODE)
);

CREATE TABLE PRODUCTSERIAL (
    ITEMCODE                     VARCHAR(50) NOT NULL,
    SERIAL                       VARCHAR(50) NOT NULL,
    QUANTITY                     INTEGER,
    SYSSERIAL                    INTEGER,
    STATUS                       VARCHAR(50),
    WHSCODE                      VARCHAR(50),
    PRIMARY KEY (ITEMCODE, SERIAL)
);

CREATE TABLE StockItem (
    itemCode                     VARCHAR(50) NOT NULL,
    barCode                      VARCHAR(50),
    companyName                  VARCHAR(200),
    costPrice                    DOUBLE,
    image                        BLOB,
    maker                        VARCHAR(200),
    name                         VARCHAR(500),
    preload                      CHAR(1) DEFAULT '0',
    quantity                     FLOAT,
    cnsQty                       FLOAT,
    dspQty                       FLOAT,
    sellingPrice                 DOUBLE,
    size                         VARCHAR(200),
    stockUnit                    VARCHAR(50),
    type                         VARCHAR(200),
    directPurchaseQty            DOUBLE,
    dateLastSold                 DATE,
    priceB2B                     DOUBLE,
    isActive                     CHAR(1) DEFAULT '0',
    syncFlag                     CHAR(1) DEFAULT '0',
    manufacture                  VARCHAR(200),
    itemUnit                     VARCHAR(50),
    netWeight                    FLOAT,
    PRIMARY KEY (itemCode)
);

CREATE TABLE STOCKITEMB2B (
    ITEMCODE                     VARCHAR(50) NOT NULL,
    NAME                         VARCHAR(500) NOT NULL,
    SIZE                         VARCHAR(500) DEFAULT '',
    MAKE                         VARCHAR(500) DEFAULT '',
    COMPANYNAME                  VARCHAR(100) DEFAULT '',
    STORENAME                    VARCHAR(500) DEFAULT '',
    LASTSYNCDATE                 TIMESTAMP,
    QUANTITY                     FLOAT,
    NETWEIGHT                    FLOAT,
    PRICE                        DOUBLE,
    COSTPRICE                    DOUBLE,
    SYNCFLAG                     CHAR(1) DEFAULT '0',
    ISACTIVE                     CHAR(1) DEFAULT '0',
    PRIMARY KEY (ITEMCODE)
);

CREATE TABLE Request (
    code                         VARCHAR(50) NOT NULL,
    transferId                   VARCHAR(50),
    docEntry                     INTEGER,
    reason                       VARCHAR(2000),
    status                       VARCHAR(50),
    syncFlag                     CHAR(1) DEFAULT '0',
    fromStoreCode                VARCHAR(50),
    toStoreCode                  VARCHAR(50),
    fromStoreName                VARCHAR(200),
    toStoreName                  VARCHAR(200),
    requestType                  VARCHAR(50),
    requestDate                  TIMESTAMP,
    originatedUser               VARCHAR(100),
    isNew                        CHAR(1) DEFAULT '0',
    dateAccept                   TIMESTAMP,
    approvingUser                VARCHAR(50),
    releasingUser                VARCHAR(50),
    acceptingUser                VARCHAR(50),
    approvalComment              VARCHAR(5000),
    releaseComment               VARCHAR(5000),
    acceptedComment              VARCHAR(2000),
    lastUpdatedDate              TIMESTAMP,
    approvalDate                 TIMESTAMP,
    releaseDate                  TIMESTAMP,
    returnDate                   TIMESTAMP,
    returningUser                VARCHAR(50),
    returningComment             VARCHAR(50),
    isPrinted                    CHAR(1) DEFAULT '0',
    autoRelease                  CHAR(1) DEFAULT '0',
    declineBy                    VARCHAR(100),
    isRecall                     CHAR(1) DEFAULT '0',
    isB2B                        CHAR(1) DEFAULT '0',
    destinationStore             VARCHAR(10),
    PRIMARY KEY (code)
);

CREATE TABLE RequestItem (
    requestCode                  VARCHAR(50) NOT NULL,
    itemCode                     VARCHAR(50) NOT NULL,
    code                         VARCHAR(50),
    quantity                     INTEGER,
    releasedQuantity             INTEGER,
    reason                       VARCHAR(2000),
    itemName                     VARCHAR(200),
    toStoreInitQty               INTEGER,
    acceptedQty                  INTEGER DEFAULT 0,
    approvedQty                  INTEGER DEFAULT 0,
    returnedQty                  INTEGER DEFAULT 0,
    lineNumber                   VARCHAR(20),
    netWeight                    FLOAT,
    originatedStore              VARCHAR(10),
    destinationStoreQty          INTEGER DEFAULT 0,
    PRIMARY KEY (requestCode, itemCode)
);

CREATE TABLE REQUESTITEMSERIAL (
    REQUESTITEMCODE              VARCHAR(50) NOT NULL,
    SERIAL                       VARCHAR(50) NOT NULL,
    ITEMCODE                     VARCHAR(50) NOT NULL,
    SYSSERIAL                    INTEGER,
    ISACCEPTED                   CHAR(1) DEFAULT '0',
    REQUESTCODE                  VARCHAR(50),
    PRIMARY KEY (REQUESTITEMCODE, SERIAL)
);

CREATE TABLE REQUESTITEMBIN (
    CODE                         VARCHAR(50) NOT NULL,
    ITEMCODE                     VARCHAR(50) NOT NULL,
    REQUESTCODE                  VARCHAR(50) NOT NULL,
    QUANTITY                     INTEGER,
    AVAILABLEQTY                 INTEGER,
    PRIMARY KEY (CODE, ITEMCODE, REQUESTCODE)
);

CREATE TABLE REQUESTAPPROVALUSER (
    accNumber                    VARCHAR(100) NOT NULL,
    email                        VARCHAR(100),
    name                         VARCHAR(200),
    isEnable                     CHAR(1) DEFAULT '0',
    operationType                VARCHAR(100),
    PRIMARY KEY (accNumber)
);

CREATE TABLE Approval (
    description                  VARCHAR(200) NOT NULL,
    dateCreated                  TIMESTAMP,
    isDisable                    CHAR(1) DEFAULT '0',
    status                       VARCHAR(50),
    syncFlag                     CHAR(1) DEFAULT '0',
    "TYPE"                       VARCHAR(50),
    PRIMARY KEY (description)
);

CREATE TABLE ApprovalStage (
    code                         VARCHAR(50) NOT NULL,
    approvalDescription          VARCHAR(200) NOT NULL,
    description                  VARCHAR(200),
    isDisable                    CHAR(1) DEFAULT '0',
    canEdit                      CHAR(1) DEFAULT '0',
    "ORDER"                      INTEGER,
    name                         VARCHAR(200) NOT NULL,
    minimumApprove               INTEGER,
    minimumReject                INTEGER,
    PRIMARY KEY (code)
);

CREATE TABLE StageUser (
    stageCode                    VARCHAR(50) NOT NULL,
    email                        VARCHAR(100) NOT NULL,
    approvalDescription          VARCHAR(200) NOT NULL,
    stageName                    VARCHAR(200) NOT NULL,
    isDisable                    CHAR(1) DEFAULT '0',
    name                         VARCHAR(200),
    PRIMARY KEY (stageCode, email)
);

CREATE TABLE CrossDock (
    code                         VARCHAR(50) NOT NULL,
    description                  VARCHAR(200),
    dateCreated                  TIMESTAMP,
    syncFlag                     CHAR(1) DEFAULT '0',
    userEmail                    VARCHAR(100) NOT NULL,
    status                       VARCHAR(50),
    PRIMARY KEY (code)
);

CREATE TABLE CrossDockItem (
    parentCode                   VARCHAR(50) NOT NULL,
    itemCode                     VARCHAR(50) NOT NULL,
    itemName                     VARCHAR(200) NOT NULL,
    quantity                     INTEGER,
    sellingPrice                 DOUBLE,
    syncError                    VARCHAR(1000),
    PRIMARY KEY (parentCode, itemCode)
);

CREATE TABLE PurchaseOrder (
    code                         VARCHAR(50) NOT NULL,
    sapCode                      VARCHAR(50),
    supplierCode                 VARCHAR(50),
    supplierName                 VARCHAR(200),
    dateCreated                  TIMESTAMP,
    dueDate                      TIMESTAMP,
    syncFlag                     CHAR(1) DEFAULT '0',
    status                       VARCHAR(50),
    currentStage                 VARCHAR(50),
    currency                     VARCHAR(50),
    purchaseType                 VARCHAR(50),
    paymentTerm                  VARCHAR(50),
    parentTemplateDescription    VARCHAR(200),
    storeCode                    VARCHAR(50),
    createComment                VARCHAR(1000),
    isSaveForPDN                 CHAR(1) DEFAULT '0',
    costCenter                   VARCHAR(100),
    PRIMARY KEY (code)
);

CREATE TABLE PurchaseDeliveryNote (
    code                         VARCHAR(50) NOT NULL,
    sapCode                      VARCHAR(50),
    supplierCode                 VARCHAR(50),
    supplierName                 VARCHAR(200),
    dateCreated                  TIMESTAMP,
    dueDate                      TIMESTAMP,
    syncFlag                     CHAR(1) DEFAULT '0',
    status                       VARCHAR(50),
    baseEntry                    INTEGER,
    poCode                       VARCHAR(50),
    parentCode                   VARCHAR(50),
    PRIMARY KEY (code)
);

CREATE TABLE PurchaseInvoice (
    code                         VARCHAR(50) NOT NULL,
    sapCode                      VARCHAR(50),
    supplierCode                 VARCHAR(50),
    supplierName                 VARCHAR(200),
    dateCreated                  TIMESTAMP,
    dueDate                      TIMESTAMP,
    syncFlag                     CHAR(1) DEFAULT '0',
    status                       VARCHAR(50),
    baseEntry                    INTEGER,
    poCode                       VARCHAR(50),
    parentCode                   VARCHAR(50),
    PRIMARY KEY (code)
);

CREATE TABLE PurchaseReturn (
    code                         VARCHAR(50) NOT NULL,
    sapCode                      VARCHAR(50),
    supplierCode                 VARCHAR(50),
    supplierName                 VARCHAR(200),
    dateCreated                  TIMESTAMP,
    dueDate                      TIMESTAMP,
    syncFlag                     CHAR(1) DEFAULT '0',
    status                       VARCHAR(50),
    baseEntry                    INTEGER,
    poCode                       VARCHAR(50),
    parentCode                   VARCHAR(50),
    PRIMARY KEY (code)
);

CREATE TABLE PurchaseLineItem (
    code                         VARCHAR(50) NOT NULL,
    parentCode                   VARCHAR(50),
    itemCode                     VARCHAR(50),
    itemName                     VARCHAR(200) NOT NULL,
    quantity                     INTEGER,
    price                        DOUBLE,
    openQty                      INTEGER,
    taxCode                      VARCHAR(50),
    lineNumber                   INTEGER,
    baseLineNumber               INTEGER,
    costCenter                   VARCHAR(50),
    storeCode                    VARCHAR(50),
    currency                     VARCHAR(50),
    lineTotal                    DOUBLE,
    returnedQty                  INTEGER,
    qtySaved                     INTEGER,
    isDeleted                    CHAR(1) DEFAULT '0',
    PRIMARY KEY (code)
);

CREATE TABLE PurchaseItemSerial (
    parentCode                   VARCHAR(50) NOT NULL,
    serial                       VARCHAR(50) NOT NULL,
    itemCode                     VARCHAR(50) NOT NULL,
    sysSerial                    INTEGER,
    isAccepted                   CHAR(1) DEFAULT '0',
    PRIMARY KEY (parentCode, serial)
);

CREATE TABLE POApprovalHistory (
    code                         VARCHAR(50) NOT NULL,
    stage                        VARCHAR(50),
    approvingUser                VARCHAR(50),
    approvalDate                 TIMESTAMP,
    dateCreated                  TIMESTAMP,
    remark                       VARCHAR(2000),
    parentCode                   VARCHAR(50),
    PRIMARY KEY (code)
);

CREATE TABLE POActionMap (
    requestAction                VARCHAR(50) NOT NULL,
    templateDescription          VARCHAR(200) NOT NULL,
    PRIMARY KEY (requestAction)
);

CREATE TABLE NameValueObject (
    "KEY"                        VARCHAR(50) NOT NULL,
    "DATA"                       VARCHAR(200),
    "TYPE"                       VARCHAR(50) NOT NULL,
    PRIMARY KEY ("KEY", "TYPE")
);

CREATE TABLE PaymentBatch (
    batchCode                    VARCHAR(50) NOT NULL,
    dateCreated                  TIMESTAMP,
    batchUser                    VARCHAR(50) NOT NULL,
    status                       VARCHAR(30) NOT NULL,
    syncFlag                     CHAR(1) DEFAULT '0',
    store                        VARCHAR(50) NOT NULL,
    amount                       DOUBLE,
    amountNotCash                DOUBLE,
    amountDeposited              DOUBLE,
    tellerNo                     VARCHAR(100) NOT NULL,
    syncError                    VARCHAR(2000) NOT NULL,
    remark                       VARCHAR(2000) NOT NULL,
    accountNo                    VARCHAR(50) NOT NULL,
    bankName                     VARCHAR(100) NOT NULL,
    PRIMARY KEY (batchCode)
);

CREATE TABLE BatchSale (
    invoiceNumber                INTEGER NOT NULL,
    batchCode                    VARCHAR(50) NOT NULL,
    salesChannel                 VARCHAR(30) NOT NULL,
    amount                       DOUBLE,
    amountNotCash                DOUBLE,
    PRIMARY KEY (invoiceNumber, batchCode)
);

CREATE TABLE SaleChannel (
    Code                         VARCHAR(50) NOT NULL,
    Description                  VARCHAR(100) NOT NULL,
    PRIMARY KEY (Code)
);

INSERT INTO SaleChannel(Code, Description) VALUES ('Retail', 'Retail'), ('B2B', 'B2B');

CREATE TABLE YUPRODUCT (
    itemCode                     VARCHAR(50) NOT NULL,
    itemName                     VARCHAR(1000) NOT NULL,
    PRIMARY KEY (itemCode)
);

CREATE TABLE Supplier (
    email                        VARCHAR(50) NOT NULL,
    name                         VARCHAR(100) NOT NULL,
    address                      VARCHAR(200),
    phoneNumber                  VARCHAR(50),
    paymentTerm                  VARCHAR(50),
    bankName                     VARCHAR(50),
    accountNumber                VARCHAR(50),
    accountName                  VARCHAR(50),
    currency                     VARCHAR(50),
    sortCode                     VARCHAR(50),
    vendorId                     VARCHAR(50),
    creditLimit                  DOUBLE,
    syncFlag                     CHAR(1) DEFAULT '0',
    vendorGroup                  VARCHAR(200),
    PRIMARY KEY (email)
);

CREATE TABLE Unit (
    name                         VARCHAR(50) NOT NULL,
    quantity                     FLOAT,
    PRIMARY KEY (name)
);

INSERT INTO Unit(name, quantity) VALUES ('Pieces', 1);

CREATE TABLE Employee (
    empId                        VARCHAR(50) NOT NULL,
    empName                      VARCHAR(200),
    PRIMARY KEY (empId)
);

CREATE TABLE Expenses (
    code                         VARCHAR(50) NOT NULL,
    "date"                       DATE,
    amount                       DOUBLE,
    description                  VARCHAR(500),
    userName                     VARCHAR(50),
    companyName                  VARCHAR(200),
    balanceBf                    DOUBLE,
    PRIMARY KEY (code)
);

CREATE TABLE Income (
    code                         VARCHAR(50) NOT NULL,
    "date"                       DATE,
    amount                       DOUBLE,
    description                  VARCHAR(500),
    userName                     VARCHAR(50),
    companyName                  VARCHAR(200),
    balanceBf                    DOUBLE,
    PRIMARY KEY (code)
);

CREATE TABLE Issue (
    transactionCount             INTEGER NOT NULL,
    balance                      FLOAT,
    quantity                     FLOAT,
    comment                      VARCHAR(500),
    stockItemBarcode             VARCHAR(50),
    saleInvoiceNumber            INTEGER,
    PRIMARY KEY (transactionCount)
);

CREATE TABLE Replenishment (
    transactionCount             INTEGER NOT NULL,
    balanceBf                    FLOAT,
    comment                      VARCHAR(500),
    purchaseCode                 VARCHAR(50),
    quantity                     FLOAT,
    stockItemBarcode             VARCHAR(50),
    "Date"                       DATE,
    PRIMARY KEY (transactionCount)
);

CREATE TABLE Purchase (
    purchaseCode                 VARCHAR(50) NOT NULL,
    balance                      DOUBLE,
    companyName                  VARCHAR(200),
    totalAmount                  DOUBLE,
    supplierName                 VARCHAR(200),
    purchasingOfficer            VARCHAR(100),
    "date"                       DATE,
    mainPurchase                 VARCHAR(50),
    comment                      VARCHAR(500),
    modified                     CHAR(1) DEFAULT '0',
    PRIMARY KEY (purchaseCode)
);

CREATE TABLE PurchaseItem (
    purchaseCode                 VARCHAR(50) NOT NULL,
    stockItemBarcode             VARCHAR(50) NOT NULL,
    quantity                     FLOAT,
    costPrice                    DOUBLE,
    sellingPrice                 DOUBLE,
    purchaseUnit                 VARCHAR(50),
    outStandingQty               FLOAT,
    PRIMARY KEY (purchaseCode, stockItemBarcode)
);

CREATE TABLE SupplierPayment (
    code                         VARCHAR(50) NOT NULL,
    purchaseCode                 VARCHAR(50),
    amountPaid                   DOUBLE,
    "date"                       DATE,
    recievingStaff               VARCHAR(100),
    supplierName                 VARCHAR(200),
    totalAmount                  DOUBLE,
    comment                      VARCHAR(500),
    PRIMARY KEY (code)
);

CREATE TABLE CustomerPayment (
    code                         VARCHAR(50) NOT NULL,
    customerName                 VARCHAR(200),
    "date"                       DATE,
    amountPaid                   DOUBLE,
    receivingStaff               VARCHAR(100),
    saleInvoiceNumber            INTEGER,
    comment                      VARCHAR(500),
    PRIMARY KEY (code)
);

CREATE TABLE ReportSync (
    currentDay                   DATE NOT NULL,
    isSent                       CHAR(1) DEFAULT '0',
    PRIMARY KEY (currentDay)
);

CREATE TABLE ReportUser (
    email                        VARCHAR(100) NOT NULL,
    name                         VARCHAR(200),
    PRIMARY KEY (email)
);

CREATE TABLE Account (
    accNumber                    VARCHAR(50) NOT NULL,
    name                         VARCHAR(200),
    PRIMARY KEY (accNumber)
);

CREATE TABLE AccountDetail (
    accNumber                    VARCHAR(50) NOT NULL,
    accType                      VARCHAR(50) NOT NULL,
    accName                      VARCHAR(200),
    isDefault                    CHAR(1) DEFAULT '0',
    isDisable                    CHAR(1) DEFAULT '0',
    isDeleted                    CHAR(1) DEFAULT '0',
    PRIMARY KEY (accNumber, accType)
);

CREATE TABLE ITEMS (
    Name                         VARCHAR(500),
    Maker                        VARCHAR(200),
    Type                         VARCHAR(200),
    Size                         VARCHAR(200)
);

INSERT INTO ITEMS(Name, Maker, Type, Size) VALUES
    ('Galaxy A15', 'Samsung', 'Phone', '128GB'),
    ('Galaxy A25', 'Samsung', 'Phone', '128GB'),
    ('Galaxy A15', 'Samsung', 'Phone', '256GB'),
    ('Crystal UHD TV', 'Samsung', 'Television', '55 inch'),
    ('Redmi Note 13', 'Xiaomi', 'Phone', '256GB'),
    ('Smart TV A Pro', 'Xiaomi', 'Television', '43 inch'),
    ('Double Door Fridge', 'Haier Thermocool', 'Fridge', '250L'),
    ('Chest Freezer', 'Haier Thermocool', 'Freezer', '200L');

CREATE TABLE PaymentTerm (
    PaymentTerm                  VARCHAR(50),
    Description                  VARCHAR(200)
);

CREATE TABLE PaymentMode (
    PaymentMode                  VARCHAR(50),
    Description                  VARCHAR(200)
);

CREATE TABLE BusinessStream (
    BusinessStream               VARCHAR(50),
    Name                         VARCHAR(200)
);

CREATE TABLE BusinessUnit (
    BusinessUnit                 VARCHAR(50),
    Name                         VARCHAR(200)
);

CREATE TABLE CostCenter (
    CostCenter                   VARCHAR(50),
    Name                         VARCHAR(200)
);

CREATE TABLE SalesDimension (
    Code                         VARCHAR(50),
    Stream                       VARCHAR(200),
    Name                         VARCHAR(200)
);

