/*
 * Answers yes/no questions about what a given UserType may do or see, with one static predicate
 * per capability. Each predicate switches over the role and returns true only for the roles whose
 * case sets true. Every other role gets false, including any constant the switch does not name,
 * which falls to the default branch. The predicates share no state and need no call order, so a
 * caller can ask any of them at any time with just a role. Passing a null role makes each switch
 * throw a NullPointerException before any case is chosen.
 */
package com.sylator.santa.ui;

import com.sylator.santa.UserType;

/**
 * Holds only stateless static predicates, so callers use it without creating an instance. Fourteen
 * roles are named case by case in every method except canCreateProduct, which names thirteen. To
 * change one role's right, edit that role's case in the one method; the other methods are not
 * touched.
 */
public class TempRoleManagement {
	
	/**
	 * Returns true only for AccountUser; every other named role, Administrator included, gets
	 * false. For example, canMakeAdminSale(AccountUser) matches its case, sets true, breaks and
	 * returns true, while canMakeAdminSale(SalesPerson) returns false.
	 */
	public static boolean canMakeAdminSale(UserType s){ 
		// The starting false is always overwritten, because every path through the switch, the
		// default included, assigns result before the break.
		boolean result = false;
		switch(s){
		case Administrator : result = false; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		// Catches any UserType constant with no case of its own, so a new role added to the enum
		// is refused here until a case is written for it.
		default : result = false; break;  
		}
		// A single exit after the switch means each case only sets the value and breaks. A case
		// that dropped its break would fall through into the next case and take that case's value
		// instead.
		return result;
	} 
	
	/**
	 * Returns true for eight roles: Administrator, CommercialUser, Auditor, Authorizer, SuperUser,
	 * RetailHead, AccountUser and PurchasingUser. StockManager, SalesManager, SalesPerson,
	 * WhareHouseUser, ProductionUser and SupportUser get false. None of these four roles can
	 * approve a transfer: SalesManager, SalesPerson, StockManager and SupportUser. Each of them
	 * can create one through canCreateTransfer.
	 */
	public static boolean canApproveTransfer(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for ten roles: CommercialUser, Auditor, Authorizer, SuperUser, RetailHead,
	 * WhareHouseUser, AccountUser, ProductionUser, SupportUser and PurchasingUser. Administrator,
	 * StockManager, SalesManager and SalesPerson get false, so Administrator is not granted
	 * everything in this class.
	 */
	public static boolean canRoleOverBusinessDay(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = false; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = true; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, StockManager, SalesManager and SalesPerson, and false for
	 * the other ten named roles. canSeeStockReport grants exactly this same set of four roles.
	 */
	public static boolean canRunBackgroundSync(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = true; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for seven roles: Administrator, CommercialUser, SalesManager, SalesPerson,
	 * RetailHead, WhareHouseUser and SupportUser. StockManager gets false here, although
	 * canCreateTransfer grants it true.
	 */
	public static boolean canGetTransferUpdate(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = true; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, StockManager, SalesManager, SalesPerson and SupportUser. For
	 * example, canCreateTransfer(RetailHead) takes its false case and returns false.
	 */
	public static boolean canCreateTransfer(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = true; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = true; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, Auditor, Authorizer, SuperUser, RetailHead and
	 * PurchasingUser. All sales, stock, warehouse, account, production and support roles get
	 * false.
	 */
	public static boolean canEditPO(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator. adminOnly and canSeeCompany give the same answer for
	 * every role.
	 */
	public static boolean canCreateApprovalTemplate(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for eight roles: Administrator, Auditor, Authorizer, SuperUser, RetailHead,
	 * WhareHouseUser, AccountUser and PurchasingUser. StockManager, CommercialUser, SalesManager,
	 * SalesPerson, ProductionUser and SupportUser get false.
	 */
	public static boolean canCreatePurchaseRequest(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator, RetailHead and PurchasingUser.
	 */
	public static boolean canCreateSupplier(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, CommercialUser, SalesManager and SalesPerson. The other ten
	 * named roles get false, including SuperUser and StockManager.
	 */
	public static boolean canSeSettings(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator and PurchasingUser.
	 */
	public static boolean canCreateCrossDock(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, SalesManager and SalesPerson; storeOnly grants exactly the
	 * same three roles. AccountUser gets false here but true in canMakeAdminSale, so the two sale
	 * checks never both pass for the same role.
	 */
	public static boolean canMakeSale(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for WhareHouseUser, the same answer wareHouseAlone gives. Administrator
	 * gets false, so a caller that grants this right by role alone never lets Administrator skip
	 * approval.
	 */
	public static boolean canReleaseWithoutApproval(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = false; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator, and false for every other role including SuperUser.
	 */
	public static boolean adminOnly(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, SalesManager and SalesPerson. Administrator is also true in
	 * headOfficeOnly, so the two checks are not exclusive. StockManager is false in both.
	 */
	public static boolean storeOnly(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, StockManager, SalesManager and SalesPerson. canSeeReport
	 * covers the same four roles plus AccountUser and PurchasingUser.
	 */
	public static boolean canSeeStockReport(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = true; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, SalesManager, SalesPerson, Auditor and AccountUser.
	 */
	public static boolean canSeeSalesModule(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = true;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for SalesPerson. Administrator and SalesManager get false, so this flag
	 * marks one role rather than widening anyone's access.
	 */
	public static boolean canPrintDailyReportOnly(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = false; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for six roles: Administrator, StockManager, SalesManager, SalesPerson,
	 * AccountUser and PurchasingUser. The other eight named roles get false.
	 */
	public static boolean canSeeReport(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = true; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = true; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for eleven roles, every named role except StockManager, SalesManager and
	 * SalesPerson. An unnamed constant still takes the default false, so a new role would not
	 * count as head office until a case is added for it.
	 */
	public static boolean headOfficeOnly(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = true; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, SuperUser, RetailHead, WhareHouseUser and PurchasingUser.
	 */
	public static boolean canInbound(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator and ProductionUser. StockManager has no case in this
	 * switch, so it reaches the default and gets false, the same as every other role not listed
	 * with true.
	 */
	public static boolean canCreateProduct(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for WhareHouseUser. Administrator gets false, so this test matches one
	 * role and not a level of access.
	 */
	public static boolean wareHouseAlone(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = false; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Auditor; every other role, Administrator included, gets false.
	 */
	public static boolean auditAlone(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = false; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, CommercialUser, Authorizer, SuperUser and RetailHead.
	 * Auditor gets false here, unlike most of the other viewing checks in this class.
	 */
	public static boolean canSeePromo(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, Auditor, AccountUser, ProductionUser and PurchasingUser.
	 * Administrator is the one role in that set that the name does not spell out.
	 */
	public static boolean auditAcctProductnPurchaseAlone(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for eight roles: Administrator, Auditor, Authorizer, SuperUser, RetailHead,
	 * AccountUser, ProductionUser and PurchasingUser. canSeeGlobalTransferView adds WhareHouseUser
	 * to this set, and canSeeCreditSales adds CommercialUser.
	 */
	public static boolean canSeeGlobalSales(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for nine roles, the canSeeGlobalSales set plus WhareHouseUser. StockManager,
	 * CommercialUser, SalesManager, SalesPerson and SupportUser get false.
	 */
	public static boolean canSeeGlobalTransferView(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = true; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for nine roles, the canSeeGlobalSales set plus CommercialUser.
	 * canSeeTransferReport gives the same answer for every role.
	 */
	public static boolean canSeeCreditSales(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for Administrator, CommercialUser, Auditor, Authorizer, SuperUser, RetailHead,
	 * AccountUser, ProductionUser and PurchasingUser. WhareHouseUser gets false here although
	 * canSeeGlobalTransferView grants it true.
	 */
	public static boolean canSeeTransferReport(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = true; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator.
	 */
	public static boolean canSeeCompany(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true only for Administrator and SalesManager. SalesPerson gets false here although
	 * it is true in most other store-side checks.
	 */
	public static boolean canSeeDataReload(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = true; break;
		case SalesPerson : result = false; break;
		case Auditor : result = false;break;
		case Authorizer : result = false;break;
		case SuperUser : result = false; break;
		case RetailHead : result = false; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for seven roles: Administrator, CommercialUser, Auditor, Authorizer, SuperUser,
	 * RetailHead and PurchasingUser. AccountUser and ProductionUser get false here although
	 * canSeeGlobalSales grants them true.
	 */
	public static boolean canGenerateSalesProductCategoryReport(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = true; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = false;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = true; break;
		default : result = false; break;  
		}
		return result;
	}
	
	/**
	 * Returns true for six roles: Administrator, Auditor, Authorizer, SuperUser, RetailHead and
	 * AccountUser. PurchasingUser gets false, and so do the sales, stock, warehouse, production,
	 * support and commercial roles.
	 */
	public static boolean canSeePaymentBatch(UserType s){ 
		boolean result = false;
		switch(s){
		case Administrator : result = true; break;
		case StockManager : result = false; break;
		case CommercialUser : result = false; break;
		case SalesManager : result = false; break;
		case SalesPerson : result = false; break;
		case Auditor : result = true;break;
		case Authorizer : result = true;break;
		case SuperUser : result = true; break;
		case RetailHead : result = true; break;
		case WhareHouseUser : result = false; break;
		case AccountUser : result = true;break;
		case ProductionUser : result = false; break;
		case SupportUser : result = false; break;
		case PurchasingUser : result = false; break;
		default : result = false; break;  
		}
		return result;
	}
}
