/*
 * Lets a user change their password. Moving the mouse out of the old-password field shows opL when
 * the entry does not match the stored password. Moving it out of the confirm field shows cpL when
 * the two new entries differ. Done calls validatePassword(), which changes the password on the
 * in-memory user object only when the old password matches and both new entries are equal.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;

import java.sql.Connection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import org.dbunit.database.DatabaseConnection;

public class ChangePasswordPane extends UIParent
{
	private static Connection con;
	private static DatabaseConnection dc;
	private static DataAccess da;
	@FXML
	private Label opL;
	@FXML
	private Label npL;
	@FXML
	private Label cpL;
	@FXML
	private TextField confirmpasswdtxt;
	@FXML
	private Button donebut;
	@FXML
	private TextField newpasswdtxt;
	@FXML
	private TextField oldpasswdtxt;
	private UserContainer u;

	public ChangePasswordPane(final Santa app, final UserContainer u)
	{
		super("ChangePasswordPane.fxml", app);
		this.u = u;
		oldpasswdtxt.setOnMouseExited(new EventHandler<MouseEvent>()
		{

			@Override
			public void handle(MouseEvent event)
			{
				if (!oldpasswdtxt.getText().equals(u.user.getPassword()))
				{
					opL.setVisible(true);
				}
				else
				{
					opL.setVisible(false);
				}
			}
		});
		confirmpasswdtxt.setOnMouseExited(new EventHandler<MouseEvent>()
		{

			@Override
			public void handle(MouseEvent event)
			{
				// The confirm check is skipped while the old-password warning is shown, so cpL
				// keeps its last state.
				if (!opL.isVisible())
				{
					if (!newpasswdtxt.getText().equals(confirmpasswdtxt.getText()))
					{
						cpL.setVisible(true);
					}
					else
					{
						cpL.setVisible(false);
					}
				}
			}
		});

		donebut.setOnAction(new EventHandler<ActionEvent>()
		{

			@Override
			public void handle(ActionEvent event)
			{
				done();
			}
		});
	}

	private void done()
	{
		validatePassword();
		if (!cpL.isVisible() && !npL.isVisible() && !opL.isVisible())
		{
		}
	}

	private void validatePassword()
	{
		String op = oldpasswdtxt.getText();
		String np = newpasswdtxt.getText();
		String cp = confirmpasswdtxt.getText();
		// A mismatch on either check leaves the password unchanged and shows no message.
		if (op.equals(u.user.getPassword()) && np.equals(cp))
		{
			u.user.setPassword(cp);
		}
	}
}
