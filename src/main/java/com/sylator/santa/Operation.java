package com.sylator.santa;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One operation a Role may be granted. Only the description is stored with the role; the
 * checked flag is the state of its check box on screen.
 */
public class Operation {

    private final StringProperty description = new SimpleStringProperty();
    private final BooleanProperty isChecked = new SimpleBooleanProperty();

    public Operation(String description) {
        this.description.set(description);
    }

    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public BooleanProperty isCheckedProperty() {
        return isChecked;
    }
}
