package com.sylator.santa.ui;

import com.sylator.santa.Account;
import com.sylator.santa.SaleAccountDetailResolver;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Account name cell for sale payments. The editor suggests accounts whose name or number contains
 * the typed text. Choosing one, or typing a name exactly and pressing Enter, sets the payment's
 * account name and number.
 */
public class CustomEditableTableColumnsAutocomplete<T extends SaleAccountDetailResolver> extends TableCell<T, String> {

    private final List<Account> accounts;
    private TextField txtBox;

    public CustomEditableTableColumnsAutocomplete(List<Account> accounts) {
        this.accounts = accounts;
    }

    @Override
    public void startEdit() {
        // Empty rows never enter edit mode. A new text box is built for every edit.
        if (!isEmpty()) {
            super.startEdit();
            createTextField();
            setText(null);
            setGraphic(txtBox);
            txtBox.selectAll();
            txtBox.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (txtBox != null) {
                txtBox.setText(item);
            }
            setText(null);
            setGraphic(txtBox);
        } else {
            setText(item);
            setGraphic(null);
        }
    }

    private void createTextField() {
        txtBox = new TextField(getItem());
        txtBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        // At most 25 suggestions, each shown as "name - number".
        AutoCompletionBinding<Account> binding = TextFields.bindAutoCompletion(txtBox,
                request -> accounts.stream().filter(v -> matches(v, request.getUserText())).limit(25).collect(Collectors.toList()),
                new StringConverter<Account>() {
            @Override
            public String toString(Account v) {
                return v.getName() + " - " + v.getAccNumber();
            }

            @Override
            public Account fromString(String string) {
                return find(string);
            }
        });
        binding.setOnAutoCompleted(event -> choose(event.getCompletion()));
        // Enter takes only text that is exactly a account name; anything else leaves the cell unchanged.
        txtBox.setOnAction(event -> {
            Account v = find(txtBox.getText());
            if (v != null) {
                choose(v);
            } else {
                cancelEdit();
            }
        });
        txtBox.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
    }

    /**
     * Case-insensitive "contains" on the account name and number.
     */
    private static boolean matches(Account v, String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        return (v.getName() != null && v.getName().toLowerCase().contains(t))
                || (v.getAccNumber() != null && v.getAccNumber().toLowerCase().contains(t));
    }

    private Account find(String text) {
        String t = text == null ? "" : text.trim();
        return accounts.stream().filter(v -> t.equalsIgnoreCase(v.getName())).findFirst().orElse(null);
    }

    /**
     * The number is set through the row, since the column only carries the name.
     */
    private void choose(Account v) {
        T row = getTableRow().getItem();
        if (row != null) {
            row.setAccNumber(v.getAccNumber());
            row.setAccountName(v.getName());
        }
        commitEdit(v.getName());
    }
}
