/*
 * Lists the email of each user on the parent's current approval stage, each row with an Edit
 * button. It opens ApprovalStageAuthorizerDialog to add or edit a user. New and Edit first record
 * the chosen user in currStageUser, null for a new one, and showDialog() then builds that dialog
 * from this object. Both buttons close the parent's dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.sylator.santa.ApprovalStage;
import com.sylator.santa.StageUser;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.controlsfx.glyphfont.FontAwesome;

public class ApprovalStageAuthorizerListDialog extends UIParent
{
	@FXML
	private JFXListView<StageUser> list;
	@FXML
	private JFXButton btnNew;
	@FXML
	private JFXButton btnCancel;
	
	ApprovalStage approvalStage;
	ApprovalPane parent;
	JFXDialog dialog;
	/**
	 * The user being edited, or null when adding; it must be set before showDialog() runs.
	 */
	StageUser currStageUser;
	
	public ApprovalStageAuthorizerListDialog(ApprovalPane parent)
	{
		super("ApprovalStageAuthorizerListDialog.fxml", parent.santa);
		this.santa = parent.santa;
		this.title = parent.approval + " Approval Stage";
		this.parent = parent;
		approvalStage = parent.currentApprovalStage;
		
		btnNew.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				currStageUser = null;
				showDialog();
				parent.dialog.close();
			}
		});
		
		btnCancel.setOnAction(event -> parent.dialog.close());
		
		// The list shows the stage's own observable collection, so users added to it appear
		// without resetting the items.
		list.setItems(parent.currentApprovalStage.getStageUsers());
		
		list.setCellFactory(new Callback<ListView<StageUser>, ListCell<StageUser>>()
		{
			@Override
			public ListCell<StageUser> call(ListView<StageUser> param)
			{
				final Tooltip tooltip = new Tooltip();
				ListCell<StageUser> cell = new ListCell<StageUser>()
				{
					@Override
					public void updateItem(final StageUser stageUser, boolean empty)
					{
						super.updateItem(stageUser, empty);
						// Cells are reused, so an empty cell must drop both its text and graphic
						// or it would keep a previous user's row.
						if(empty)
						{
							setText(null);
							setGraphic(null);
						}
						else
						{
							setText(null);
							final Label email = new Label();
							email.setText(stageUser.getEmail());
							final JFXButton edit = new JFXButton("Edit");
							edit.setButtonType(JFXButton.ButtonType.RAISED);
							edit.setStyle("-fx-background-color: #4FC4F6;");
							edit.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
							edit.setOnAction(event -> {
								parent.dialog.close();
								currStageUser = stageUser;
								showDialog();
							});
	
							HBox root = new HBox();
							root.setPadding(new Insets(5, 5, 5, 5));
							// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the label and
							// button keep their preferred size while the growing spacer pushes the
							// button to the right edge.
							email.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
							Pane spacer = new Pane();
							HBox.setHgrow(spacer, Priority.ALWAYS);
							spacer.setMinSize(10, 1);
							edit.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
							root.getChildren().addAll(email, spacer, edit);
	
							setTooltip(tooltip);
							setGraphic(root);
						}
						
					}
				};
				return cell;
			}
		});
	}
	
	public void showDialog()
	{
		// The new dialog sits on the parent's stack pane and is held in this object's own dialog
		// field, not in parent.dialog; clicking outside it does not close it.
		dialog = new JFXDialog(parent.stackPane, new ApprovalStageAuthorizerDialog(this), JFXDialog.DialogTransition.CENTER);
		dialog.setOverlayClose(false);
		dialog.show();
	}
}
