package com.sylator.santa.ui;

import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field for whole numbers, the integer counterpart of DecimalNumberTextBox. Typing past the
 * maximum puts the maximum in the box, and losing focus or pressing Enter brings the value back
 * into [min, max], so the text always parses as an int afterwards.
 */
public class IntegerNumberTextBox extends TextField {

    private static final Pattern NUMBER = Pattern.compile("-?[0-9,]*");

    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;

    public IntegerNumberTextBox() {
        setTextFormatter(new TextFormatter<String>(this::filter));
        focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                clamp();
            }
        });
        addEventHandler(ActionEvent.ACTION, event -> clamp());
    }

    public IntegerNumberTextBox(Integer initial) {
        this();
        setText(String.valueOf(initial == null ? 0 : initial));
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    private TextFormatter.Change filter(TextFormatter.Change change) {
        String text = change.getControlNewText();
        // Past 18 digits the text could not be read back as a long.
        if (!NUMBER.matcher(text).matches() || text.replace(",", "").replace("-", "").length() > 18) {
            return null;
        }
        // Caret and selection moves come through here too and are left alone.
        if (isFocused() && change.isContentChange()) {
            if (text.startsWith("-") && min >= 0) {
                return null;
            }
            Long value = parse(text);
            if (value != null && value > max) {
                String limit = Integer.toString(max);
                change.setRange(0, change.getControlText().length());
                change.setText(limit);
                change.selectRange(limit.length(), limit.length());
            }
        }
        return change;
    }

    /**
     * Text that does not parse (empty or "-") counts as 0.
     */
    private void clamp() {
        Long value = parse(getText());
        long clamped = Math.min(max, Math.max(min, value == null ? 0L : value));
        if (value == null || clamped != value) {
            setText(Long.toString(clamped));
        }
    }

    private static Long parse(String text) {
        try {
            return Long.valueOf(text.replace(",", ""));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
