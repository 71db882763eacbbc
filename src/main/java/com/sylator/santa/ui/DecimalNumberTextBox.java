package com.sylator.santa.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field for decimal numbers. Text that is not a number is refused, typing past the maximum
 * puts the maximum in the box, and losing focus or pressing Enter brings the value back into
 * [min, max]. Commas are allowed, since the money converters write them. Without limits any value
 * is accepted.
 */
public class DecimalNumberTextBox extends TextField {

    private static final Pattern NUMBER = Pattern.compile("-?[0-9,]*\\.?[0-9]*([eE]-?[0-9]*)?");

    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;

    public DecimalNumberTextBox() {
        setTextFormatter(new TextFormatter<String>(this::filter));
        // Registered here, so they run before the handlers a caller adds for committing.
        focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                clamp();
            }
        });
        addEventHandler(ActionEvent.ACTION, event -> clamp());
    }

    public DecimalNumberTextBox(Number initial) {
        this();
        setText(String.valueOf(initial == null ? 0d : initial.doubleValue()));
    }

    /**
     * Limits are kept as the box writes them (six decimals), so a float limit such as 3.3f is
     * 3.3 and the written limit is never above itself.
     */
    public void setMin(double min) {
        this.min = Double.parseDouble(format(min));
    }

    public void setMax(double max) {
        this.max = Double.parseDouble(format(max));
    }

    /**
     * Only typing is limited by the sign and the maximum; text set by code (bindings) only has to
     * be a number.
     */
    private TextFormatter.Change filter(TextFormatter.Change change) {
        String text = change.getControlNewText();
        if (!NUMBER.matcher(text).matches()) {
            return null;
        }
        // Caret and selection moves come through here too and are left alone.
        if (isFocused() && change.isContentChange()) {
            if (text.startsWith("-") && min >= 0) {
                return null;
            }
            Double value = parse(text);
            if (value != null && value > max) {
                String limit = format(max);
                change.setRange(0, change.getControlText().length());
                change.setText(limit);
                change.selectRange(limit.length(), limit.length());
            }
        }
        return change;
    }

    /**
     * Text that does not parse (empty, "-", ".") counts as 0.
     */
    private void clamp() {
        Double value = parse(getText());
        double clamped = Math.min(max, Math.max(min, value == null ? 0d : value));
        if (value == null || clamped != value) {
            setText(format(clamped));
        }
    }

    private static Double parse(String text) {
        try {
            return Double.valueOf(text.replace(",", ""));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Plain notation with at most six decimals, so a float limit such as 3.3f shows as 3.3 and a
     * whole number as 5.0.
     */
    private static String format(double value) {
        BigDecimal decimal = new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
        return decimal.scale() > 0 ? decimal.toPlainString() : decimal.setScale(1).toPlainString();
    }
}
