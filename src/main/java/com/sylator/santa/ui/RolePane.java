/*
 * Builds an accordion with one pane per user role, each filled with the users whose role
 * description matches the pane title, and saves the edited roles and users. Two modes share the
 * same loading path: with a configuration container (cpcp) it reuses that container's app, data
 * access and role list and hides search; without one, reloadData queries users by the viewer's
 * role and rebuilds the role list. done() saves roles and then users, validateControl demands an
 * active Administrator during setup, and notifications go to mainPage when present, otherwise to
 * cpcp.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Role;
import com.sylator.santa.UserType;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.RoleList;
import com.sylator.santa.list.UserDataList;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RolePane extends  UIParent{
//FIelds
     public RoleContainer sourceRole;
    public com.sylator.santa.User movedUser;
    @FXML
     public Accordion Accd;
    @FXML
    private Button searchButton;
    @FXML
    private TextField searchtxtf;
    @FXML
    private Button newuserrolebutton;
   public AnchorPane anchorPane ;
   public RoleList roleList;
   public UserDataList userList;
    @FXML
    public VBox vbRoleRepeatingCntrl;
   private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
    ConfigurationPageContainerPane parentContainerPane;
    @FXML
    private HBox hbSearch;
    ConfigurationPageContainerPane cpcp;
    
    public RoleContainer roleContainerSelected;
    
/**
 * Holds the users that fill the panes: reloadData selects them by the viewer's role, loadAllRoles
 * matches them to panes, and validateControl scans them for an active Administrator.
 */
public UserDataList Users=new UserDataList(da);
     Dialog dialog;

//Constructors
    public RolePane(ConfigurationPageContainerPane cpcp,ObservableList<Role> listRole,Santa app) {
        // The constructor touches hbSearch and both buttons right after this call, so the FXML
        // fields must already be injected by the time super returns.
        super("RolePane.fxml",app);  
        // Configuration mode: app, data access and role list are taken from the container before
        // any pane is built, and search stays hidden.
        if (cpcp != null) {
            
            this.cpcp = cpcp;
            this.santa=cpcp.santa;
            this.parentContainerPane=cpcp;
            this.da=cpcp.santa.da;
            hbSearch.setVisible(false);
            roleList=cpcp.roleList;
             
            try {
                loadAllRoles();
            } catch (Exception ex) {
                Logger.getLogger(RolePane.class.getName()).log(Level.SEVERE, null, ex);
            }
                 
        } else {
            // With cpcp still null, reloadData takes the database path and queries users for the
            // current viewer.
            reloadData();
        }   
    
        
         newuserrolebutton.setOnAction(new EventHandler<ActionEvent>() {
         @Override
         public void handle(ActionEvent event) {       
             }
        });
         
         searchButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
          
      }
       });
        
}

  /**
   * Rebuilds the panes; only the non-configuration path reloads users and the role list first.
   */
  public void reloadData() {
      if (cpcp != null) {
          // Configuration mode keeps its role list and user data; only the view is rebuilt.
          movedUser=null;
          try {
              loadAllRoles();
          } catch (Exception ex) {
              Logger.getLogger(RolePane.class.getName()).log(Level.SEVERE, null, ex);
          }
          return;
      }
       
      // Users are scoped by the viewer's role: a SalesPerson gets only their own row by username,
      // a SalesManager gets SalesManager and SalesPerson rows, and any other role gets every user.
      if(currentUser.getRoleDescription().equals(UserType.SalesPerson.name())) 
      {
          Users.selectAll("Select * From \"User\" where username=?",new ParameterValue[]{new ParameterValue("username",JDBCType.VARCHAR, currentUser.getUserName())});
      }else if(currentUser.getRoleDescription().equals(UserType.SalesManager.name())){
            Users.selectAll("Select * From \"User\" where roleDescription=? or roleDescription=? ",new ParameterValue[]{new ParameterValue("roleDescription", JDBCType.VARCHAR, UserType.SalesManager.name())
            ,new ParameterValue("roleDescription", JDBCType.VARCHAR, UserType.SalesPerson.name())});
      }
         else
       Users.selectAll("Select * From \"User\"",da);
       // Search is shown only outside configuration mode.
       hbSearch.setVisible(true);

       roleList=new RoleList(da);
       mainPage.lbllTittle.setText("Role Page");
       movedUser=null;
            try {
                loadAllRoles();
            } catch (Exception ex) {
                Logger.getLogger(RolePane.class.getName()).log(Level.SEVERE, null, ex);
            }
              

    }

    /**
     * Panes are rebuilt from scratch on every call; the clear keeps repeated reloads from stacking
     * duplicate panes.
     */
    private void loadAllRoles() throws Exception {

      Accd.getPanes().clear();
    if(cpcp==null) {    
        
         // Sales viewers get a fixed set: a SalesManager sees a SalesManager pane followed by a
         // SalesPerson pane, and a SalesPerson sees only the SalesPerson pane.
         if (currentUser.getRoleDescription().equals(UserType.SalesPerson.name())||currentUser.getRoleDescription().equals(UserType.SalesManager.name()))
           {
              if (currentUser.getRoleDescription().equals(UserType.SalesManager.name())) {
                   RoleContainer  Role=new RoleContainer(this,UserType.SalesManager.name());
                  // A user lands in a pane only when its role description equals the pane title
                  // exactly, so a user with an unknown role appears in no pane.
                  for(com.sylator.santa.User u:Users.getOriginalList())
                  {
                      if(u.getRoleDescription().equals(Role.titledPane.getText()))
                        Role.show(u);
                  }
                 Accd.getPanes().add(Role);
               }
             
             RoleContainer Role=new RoleContainer(this,UserType.SalesPerson.name());
             for(com.sylator.santa.User u:Users.getOriginalList())
             {
                      if(u.getRoleDescription().equals(Role.titledPane.getText()))
                        Role.show(u);
             }
            Accd.getPanes().add(Role);
           } 
         else {
                 // Every other viewer gets one candidate pane per UserType in enum order, kept by
                 // the same visibility test as below; for example, an Administrator sees all panes
                 // and a StockManager sees only the StockManager pane.
                 for(int i=0;i<UserType.values().length;i++) {
                    RoleContainer  Role=new RoleContainer(this,UserType.values()[i].name());
                   for(com.sylator.santa.User u:Users.getOriginalList())
                   {
                    if(u.getRoleDescription().equals(Role.titledPane.getText()))
                        Role.show(u);
                   }
           if( currentUser == null || currentUser.getRoleDescription().equals(UserType.Administrator.name())||Role.getText().equals(currentUser.getRoleDescription())||(currentUser.getRoleDescription().equals(UserType.SalesManager.name())&&(Role.getText().equals(UserType.SalesPerson.name())||(Role.getText().equals(UserType.StockManager.name())))) )      
                   Accd.getPanes().add(Role);
                  }
           }
    }else
       for(int i=0;i<UserType.values().length;i++) {
           RoleContainer  Role=new RoleContainer(this,UserType.values()[i].name());
           for(com.sylator.santa.User u:Users.getOriginalList())
           {
                   if(u.getRoleDescription().equals(Role.titledPane.getText()))
                        Role.show(u);
            }
           // During setup and for Administrators every role shows; others see their own. A SalesManager also sees
           // SalesPerson and StockManager. Panes are filled even when not shown.
           if( currentUser == null || currentUser.getRoleDescription().equals(UserType.Administrator.name())||Role.getText().equals(currentUser.getRoleDescription())||(currentUser.getRoleDescription().equals(UserType.SalesManager.name())&&(Role.getText().equals(UserType.SalesPerson.name())||(Role.getText().equals(UserType.StockManager.name())))) )      
               Accd.getPanes().add(Role);
           }
        
       
        
        
        
    }

    /**
     * Saves roles first, then builds a fresh user list from every role's user list and saves that,
     * so an exception in roleList.update() skips the user save entirely.
     */
    public void done() throws Exception {

     try{
               userList = new UserDataList(da);
               roleList.update();
                 
               for(Role role:roleList.getOriginalList())
               {
                   userList.getOriginalList().addAll(role.getUserList()); 
               }
               userList.update();
               // Success is reported only with a main page; in configuration mode nothing is shown
               // on success.
               if(mainPage!=null)
                mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
      }catch(Exception e){
                // Errors go to the configuration container when there is no main page.
                if(mainPage==null)
                    cpcp.Notification(NotificationType.Error,e.getMessage(), this);
                   else
                    mainPage.showNotification(NotificationType.Error,e.getMessage(), this);
              }   
    }
    @Override
    boolean validateControl() {
           errorMessage="";
     if (mainPage != null)
      return true;
     if(Users.getOriginalList().size()>0 )
         for(com.sylator.santa.User u:Users.getOriginalList())
             if(u.getStatus().equals("Active")&&u.getRoleDescription().equals(UserType.Administrator.name()))
                return true;
      

    // The message is set before notifying so callers can read errorMessage after a false result.
    errorMessage="No Active user created\nYou must create at least one active Administrator user ";
    if(mainPage==null)
    cpcp.Notification(NotificationType.Error, errorMessage, this);
    else
     mainPage.showNotification(NotificationType.Error, errorMessage, this);
    return false;                 
    
    }
    @Override
    void closeNotification() {
      if(mainPage!=null)
         mainPage.closeNotification();   
         else
       cpcp.closeNotification(); 
    }

    @Override
    void completeControl() {
        try {
            closeNotification();
        } catch (Exception ex) {
             if(mainPage!=null)
                 mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
                 else
                 cpcp.Notification(NotificationType.Error, ex.getMessage(), this);
         }
   
    }
     
   

    
       
}
