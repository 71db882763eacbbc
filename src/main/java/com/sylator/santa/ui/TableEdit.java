package com.sylator.santa.ui;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

/**
 * Editable text cell: a double click opens a text field, Enter commits the text and Escape
 * cancels.
 */
public class TableEdit<S> extends TextFieldTableCell<S, String> {

    public TableEdit() {
        super(new DefaultStringConverter());
    }
}
