/*
 * Static helpers for the UI screens: fixed option lists, CSV export through a save dialog, money
 * formatting, a network reachability check, Jasper report compilation and logo loading, plus key
 * filters and number converters for text fields. Each key filter casts the event source to
 * TextField and consumes the event to drop the typed character, so it belongs on a TextField as a
 * KEY_TYPED filter. The converters strip commas when parsing, so they can read back the grouped
 * text that formatDecimalToMoneyString produces.
 */
package com.sylator.santa.ui;

import com.sylator.santa.ExcelReportObject;
import com.sylator.santa.report.CSVUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

public class General {

    /**
     * A new list is built on every call, so a caller can change its copy freely.
     */
    public static ObservableList<String> getCredits() {
        ObservableList<String> result = FXCollections.observableArrayList();
        result.add("No Credit");
        result.add("Baines Credit");
        result.add("Easy Buy");
        result.add("Ren Money");
        result.add("Access Bank DF.");
        result.add("Carbon");
        result.add("Others");

        return result;
    }

    /**
     * Writes one header line and then one line per value row through CSVUtils.writeLine. Returns
     * true only after all lines are written and the file is closed. Any exception, such as the
     * NullPointerException FileWriter throws when the dialog is cancelled and file is null, is
     * printed to stderr and gives false.
     */
    public static boolean writeToExcel(Stage parentStage, ExcelReportObject reportObject) {

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Save File");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV"))
        );
        File file = fileChooser.showSaveDialog(parentStage);

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            CSVUtils.writeLine(fileWriter, reportObject.getHeaders());
            int i = 0;
            for (List<String> rpt : reportObject.getValues()) {
                CSVUtils.writeLine(fileWriter, rpt);
            }
            fileWriter.flush();
            fileWriter.close();
            System.out.println("csv");
            return true;
        } catch (Exception ex) {
            // The close inside the try is skipped once an exception is thrown, so the writer is
            // closed here.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ex1) {
                    Logger.getLogger(General.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            System.err.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Commas group thousands, and at most two decimals are kept with trailing zeros dropped:
     * 1234567.891 gives "1,234,567.89", 1500.0 gives "1,500" and 2.5 gives "2.5".
     */
    public static String formatDecimalToMoneyString(Double value) {
        DecimalFormat df = new DecimalFormat("#,###.##");
        return df.format(value);
    }

    /**
     * The logo is read from the classpath image rptLogo.png and stored as a BufferedImage under
     * "logoPath". An IOException is logged and leaves null under that key.
     */
    public HashMap<String, Object> reportParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        String iamgePath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath().replace("Santa.jar", "yudala.png").substring(1);
        BufferedImage image = null;
        try {
            image = ImageIO.read(this.getClass().getResourceAsStream("/com/sylator/santa/ui/rptLogo.png"));
        } catch (IOException ex) {
            Logger.getLogger(General.class.getName()).log(Level.SEVERE, null, ex);
        }
        params.put("logoPath", image);
        return params;
    }

    /**
     * The template is compiled on every call. A relative name resolves against this class's
     * package, so "Sales" loads com/sylator/santa/ui/Sales.jrxml. A JRException is logged and null
     * is returned.
     */
    public JasperReport getJsrpt(String ReportName) {
        try {
            return JasperCompileManager.compileReport(this.getClass().getResourceAsStream(ReportName + ".jrxml"));

        } catch (JRException ex) {
            Logger.getLogger(General.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static boolean checkIntConnection() {
        boolean status = false;

        Socket sock = new Socket();
        InetSocketAddress address = new InetSocketAddress("www.google.com", 80);

        try {
            sock.connect(address, 3000);
            if (sock.isConnected()) {
                status = true;
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                sock.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        return status;
    }

    /**
     * Returns a one-character string for the char value 0x20a6.
     */
    public static String toNaira() {
        Character ch = 0x20a6;

        return ch.toString();

    }

    /**
     * Drops the key when the field already holds max_Lengh or more characters, or when the key is
     * not an ASCII letter. With max_Lengh 3, text "abc" rejects every key, while text "ab" takes
     * "c" but rejects "1".
     */
    public static EventHandler<KeyEvent> letter_Validation(final Integer max_Lengh) {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                TextField txt_TextField = (TextField) e.getSource();
                if (txt_TextField.getText().length() >= max_Lengh) {
                    e.consume();
                }
                if (e.getCharacter().matches("[A-Za-z]")) {
                } else {
                    e.consume();
                }
            }
        };
    }

    /**
     * When the field gains focus, its whole non-empty text is selected. The work is deferred with
     * Platform.runLater so it runs after the focus change is processed, and the isFocused check
     * makes losing focus a no-op.
     */
    public static void selectAll(TextField txf) {
        txf.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (txf.getText() != null && txf.isFocused() && !txf.getText().isEmpty()) {
                            txf.selectAll();
                        }
                    }
                });
            }
        });

    }
    /**
     * Displays a Float rounded to a whole number, so 2.5f shows "3" and 2.4f shows "2". Parsing
     * removes commas, so "1,250.75" reads as 1250.75, and empty text throws NumberFormatException.
     */
    StringConverter<? extends Number> fConverter = new FloatStringConverter() {

        @Override
        public String toString(Float object) {
            if (object != null) {
                return Integer.toString(Math.round(object));
            } else {
                return null;
            }
        }

        @Override
        public Float fromString(String string) {
            string = string.replace(",", "");
            return Float.parseFloat(string);
        }
    };

    /**
     * Displays in money format and parses with commas stripped, so "1,500" reads as 1500.0. Unlike
     * the IGenericInterface converter, empty text throws instead of giving zero.
     */
    StringConverter<? extends Number> dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {
            if (object != null) {
                return formatDecimalToMoneyString(object);
            } else {
                return null;
            }
        }

        @Override
        public Double fromString(String string) {
            string = string.replace(",", "");
            return Double.parseDouble(string);
        }
    };

    /**
     * Uses the same length rule as letter_Validation, but only digits and '.' pass. With max_Lengh
     * 10, a ten-character field rejects every further key.
     */
    public static EventHandler<KeyEvent> numeric_Validation(final Integer max_Lengh) {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                TextField txt_TextField = (TextField) e.getSource();
                if (txt_TextField.getText().length() >= max_Lengh) {
                    e.consume();
                }
                if (!e.getCharacter().matches("[0-9.]")) {
                    e.consume();
                }
            }
        };
    }

    public static EventHandler<KeyEvent> decimal_validation() {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                if (e.getCharacter().matches("[0-9.]")) {

                } else {
                    e.consume();
                }
            }
        };
    }

    /**
     * A key typed into an empty field sets the text to "0.0" and is dropped, so typing "5" there
     * leaves "0.0".
     */
    public static EventHandler<KeyEvent> vaalidateTextBoxInput(final double max) {
        return new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent e) {
                TextField txt_TextField = (TextField) e.getSource();
                if (txt_TextField.getText().equals("")) {
                    txt_TextField.setText("0.0");
                    e.consume();
                }

            }
        };
    }

    /**
     * Applies the same empty-field rule, with no argument; Income attaches this variant to its
     * amount field.
     */
    public static EventHandler<KeyEvent> vaalidateTextBoxInput() {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                TextField txt_TextField = (TextField) e.getSource();
                if (txt_TextField.getText().equals("")) {
                    txt_TextField.setText("0.0");
                    e.consume();
                }
            }
        };
    }

    public static ObservableList<String> TransferReasons() {
        ObservableList<String> results = FXCollections.observableArrayList();
        results.add("For Sale");
        results.add("For To Transfer");

        return results;
    }

}
