/*
 * Runs a step-by-step setup wizard: it loads its own FXML layout, reads the stored company and
 * roles, and swaps one page at a time into vbCenter. NextBtnActn and PreviousButton share
 * currentIndex to pick the page, and cp, rp and finishConfig keep each page so that going back
 * reuses it. The constructor calls NextBtnActn once, so the company page is already showing before
 * either button is wired. Errors and messages appear as a NotificationPane in the top slot of
 * pnlPositioning.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Company;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.RoleList;
import com.sylator.santa.list.StockItemList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class ConfigurationPageContainerPane extends UIParent{
 
    public DataAccess da;
    @FXML
    public VBox vbCenter;
    @FXML
    private VBox vbLeft;
    @FXML
    public Button btnNext;
    @FXML
    public BorderPane pnlPositioning;
    @FXML
    public Button btnPrev;
    @FXML
    private VBox vbRight;

    CompanyPane cp;
    RoleContainer role;
    RolePane rp;
    /**
     * Step counter read by both button handlers. After the constructor it is 1 with the company
     * page shown. NextBtnActn branches on 0, 1, 2 and 5, and PreviousButton on 2 to 5.
     */
    int currentIndex=0;
    Company company=null;
    Preload preload;
    StockItemPriceCostSettingPane stockItemPriceCostSettingPane;
    FinishConfig finishConfig;
    /**
     * Pages in the order they were created. NextBtnActn checks this list to create the finish page
     * only once.
     */
    ArrayList<UIParent> pages=new ArrayList<>();
    
    RoleList roleList= null;
    public StockItemList keepItemList=null;
 

    public ConfigurationPageContainerPane(Santa santa) throws Exception{
      
        // Root and controller are both this object, so the @FXML fields are filled by load(); the
        // buttons are wired below and must come after it.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ConfigurationPageContainerPane.fxml"));
        // load FXML, setting root to this custom control and controller to this object
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
            this.santa= santa;

        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        
        da = santa.da;
        
        keepItemList=new StockItemList(da);
        
        // A stored company is used only when exactly one Company row exists. Zero or several rows,
        // or no DataAccess, fall through to a new Company.
        if(da != null){
            CompanyDataList companyDataList=new CompanyDataList(da);
            companyDataList.selectAll("Select * From Company", da.getEmptyParameterValues());
            company=(companyDataList.getOriginalList().size() == 1 ? companyDataList.getOriginalList().get(0) : null);
        }
        if(company == null){
            company=new Company(da);
        }
        
        roleList=new RoleList(da);

        // Moves currentIndex from 0 to 1 and shows the company page.
        NextBtnActn();
        btnNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    NextBtnActn();
                } catch (IOException ex) {
                    Logger.getLogger(ConfigurationPageContainerPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        btnPrev.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    PreviousButton();
                } catch (IOException ex) {
                    Logger.getLogger(ConfigurationPageContainerPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        // Hidden on the first page; the step to the role page makes it visible.
        btnPrev.setVisible(false);

    }
    UIParent currentContent=null;
    
    
    public String  notificationString;
    
    /**
     * Builds a new NotificationPane on each call and puts it in the top slot, replacing any
     * earlier one. Only warnings also keep their text in notificationString. A failure to build
     * the pane is logged.
     */
    public void Notification(NotificationType notificationType, String errorString,UIParent content) {
        currentContent=content;
        NotificationPane notificationPane=null;
        try {
             notificationPane = new NotificationPane(this,null);
        } catch (Exception ex) {
            Logger.getLogger(MainPage.class.getName()).log(Level.SEVERE, null, ex);
        }
        if(notificationType == NotificationType.Error){
            notificationPane.displayError(errorString);
        }else if(notificationType == NotificationType.Success){
            notificationPane.displayInformation(errorString);
        }else{
            notificationString=errorString;
            notificationPane.displayWarning(errorString);
        }        
        
        pnlPositioning.setTop(notificationPane);
    }
    
    @Override
    public void closeNotification() {
        pnlPositioning.setTop(null);
    }

    /**
     * Each step from index 1 on advances only after the shown page passes validateControl and
     * completeControl. Otherwise currentIndex is left as it was, so the same page stays in view.
     */
    private void NextBtnActn() throws IOException {
        if(currentIndex == 0){
            cp = new CompanyPane(this, company,null);
            
            vbCenter.getChildren().clear();
            vbCenter.getChildren().add(cp);
            
            pages.add(cp);
            
            currentIndex++;
        }else if(currentIndex == 1){
            if(cp.validateControl()){
                try {
                    cp.completeControl();
                } catch (Exception ex) {
                    Logger.getLogger(ConfigurationPageContainerPane.class.getName()).log(Level.SEVERE, null, ex);
                    Notification(NotificationType.Error, ex.getMessage(), cp);
                    return;
                }

                // A role page is created only when no roles are stored.
                if(roleList.getOriginalList().size() ==  0){
                    rp=new RolePane(this,null,null);
                    pages.add(rp);
                }
                
                vbCenter.getChildren().clear();
                vbCenter.getChildren().add(rp);

                btnPrev.setVisible(true);
                
                currentIndex++;
            }else{
                Notification(NotificationType.Error, cp.errorMessage,cp);
            }
            
        }else if(currentIndex == 2){
            if(rp.validateControl()){
                rp.completeControl();

                // On the first pass finishConfig is null, which the list does not contain, so one
                // FinishConfig is created. Later passes reuse it.
                if(!pages.contains(finishConfig)){
                    finishConfig=new FinishConfig();
                    pages.add(finishConfig);
                }

                vbCenter.getChildren().clear();
                vbCenter.getChildren().add(finishConfig);

                currentIndex++;
                
                // Both buttons are hidden on the finish page, so navigation ends here.
                btnNext.setVisible(false);
                btnPrev.setVisible(false);
            }
        }
        
        else if(currentIndex == 5){
           Platform.exit();
        }
    
    }
    
    /**
     * Index 2 has two cases. If the shown page has a mainParent, it is validated and saved, then
     * the index goes to 3 and the method calls itself. That call shows rp and drops back to 2, so
     * the net index is 2. Otherwise the company page returns and the index becomes 1.
     */
    private void PreviousButton() throws IOException {
        if(currentIndex == 2){
            UIParent d = (UIParent) vbCenter.getChildren().get(0);
            if(d.mainParent != null){
                if(d.validateControl()){
                    d.completeControl();
                    currentIndex++;
                    PreviousButton();
                }
            }else{
                vbCenter.getChildren().clear();
                vbCenter.getChildren().add(cp);

                btnPrev.setVisible(false);
                
                currentIndex--;
            }
            
        }else if(currentIndex == 3){
            vbCenter.getChildren().clear();
            vbCenter.getChildren().add(rp);

            currentIndex--;
            btnNext.setVisible(true);
        }else if(currentIndex == 4){
            vbCenter.getChildren().clear();
            vbCenter.getChildren().add(preload);

            currentIndex--;
            btnNext.setVisible(true);
        }
        else if(currentIndex == 5){
            // Leaving step 5 also sets the Next label back to "Next".
            vbCenter.getChildren().clear();
            vbCenter.getChildren().add(stockItemPriceCostSettingPane);

            currentIndex--;
                
                btnNext.setText("Next");
                btnNext.setVisible(true);
        }
    }
    

}
