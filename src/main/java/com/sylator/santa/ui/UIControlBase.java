/*
 * Base VBox for custom controls, with three text converters that print numbers through General's
 * money formatting and parse text after stripping commas, turning empty text into zero. The
 * no-argument constructor loads an FXML file named after the concrete subclass and makes the
 * control both its root and its controller. The DbEntity constructor only stores the entity and
 * loads no FXML.
 */
package com.sylator.santa.ui;

import com.sylator.santa.DbEntity;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class UIControlBase extends VBox  {

    /**
     * FontAwesome glyph font from the ControlsFX registry, for subclasses to build icons.
     */
    GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
    /**
     * Integer converter: shows the value as money text via a double, and parses "1,250" as 1250,
     * or empty text as 0.
     */
    protected StringConverter intConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return General.formatDecimalToMoneyString(object.doubleValue());
            }
            return null;
        }

        @Override
        public Integer fromString(String string) {
            Integer d = 0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Integer.parseInt(string);
            }
            return d;
        }
    };
    /**
     * Float version of the same rules: "1,250.5" parses to 1250.5f and empty text to 0f.
     */
    protected StringConverter fConverter = new FloatStringConverter() {
        @Override
        public String toString(Float object) {
            if (object != null) {
                return General.formatDecimalToMoneyString(object.doubleValue());
            }
            return null;
        }

        @Override
        public Float fromString(String string) {
            Float d = 0f;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Float.parseFloat(string);
            }
            return d;
        }
    };
    /**
     * Double version: "2,000.75" parses to 2000.75 and empty text to 0.0.
     */
    protected StringConverter dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {
            if (object != null) {
                return General.formatDecimalToMoneyString(object);
            }
            return null;
        }

        @Override
        public Double fromString(String string) {
            Double d = 0.0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };
    private DbEntity dbEntity;
    public UIControlBase() {
        // The FXML is found next to the subclass by its simple name, so a control class Foo loads
        // Foo.fxml from Foo's package; an IOException is rethrown unchecked.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(this.getClass().getSimpleName() + ".fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Returns null for controls built with the no-argument constructor, since only the other
     * constructor sets the entity.
     */
    public DbEntity getBoundObject() {
        return dbEntity;
    }


    public UIControlBase( DbEntity dbEntity) {

        this.dbEntity = dbEntity;



    }

    
}
