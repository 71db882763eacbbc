/*
 * Turns an item code and quantity into one editable row per unit, then prints those rows as item
 * labels or Code 128 barcode labels through JasperReports. The product list shared on
 * santa.Products is taken from the local database when empty, and a background Service can replace
 * it with items fetched over HTTP, storing them locally first. Load Detail must run before either
 * print button, because both read their data only from the SerialRepeatingItem rows in vbox. Each
 * print call refills stockItemDataPrints from those rows, fills a compiled report and sends it to
 * the default printer. After a successful export the rows are cleared.
 */
package com.sylator.santa.ui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.ObjectDb;
import com.sylator.santa.StockItemData;
import com.sylator.santa.StockItemDataPrint;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.report.JRStockItemBarCodeDataSource;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.print.Printer;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class SerialGeneratorPane extends IPurchasePane {

    @FXML
    private StackPane stackPane;

    @FXML
    private TextField txItemCode;

    @FXML
    private TextField txQty;

    @FXML
    private JFXButton btnLoadDetail;
    @FXML
    private JFXButton btnPrintSerial;
    @FXML
    private JFXButton btnPrintItem;
    @FXML
    private JFXButton btnReloadYuProduct;

    @FXML
    private Label lblItemName;
    @FXML
    public VBox vbox;

    public SerialGeneratorPane(Santa app) {
        super("SerialGeneratorPane.fxml", app);
        title = "Serial Generator";
        // Uses the stored ObjectDb when loadLocalDb returns one, calling loadLocalDb a second time
        // to obtain it; otherwise it starts with a new empty ObjectDb.
        objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();
        stockItemDataPrints = FXCollections.observableArrayList();
        
        // Each edit's inserted text is upper-cased before it is applied, so typed or pasted codes
        // show in capitals; the lookup in Load Detail also ignores case.
        txItemCode.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            change.setText(change.getText().toUpperCase());
            return change;
        }));

        
        btnLoadDetail.setGraphic(fontAwesome.create(FontAwesome.Glyph.BINOCULARS).color(javafx.scene.paint.Color.WHITE).size(15));
        btnReloadYuProduct.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(javafx.scene.paint.Color.WHITE).size(15));
        btnPrintItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT).color(javafx.scene.paint.Color.WHITE).size(15));
        btnPrintSerial.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT).color(javafx.scene.paint.Color.WHITE).size(15));
        // The local load runs only while the shared list is empty, so later panes reuse what is
        // already there; on SQLException the list stays empty and every lookup reports the code as
        // not found.
        if (santa.Products.isEmpty()) {
            try {
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
            } catch (SQLException ex) {
                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        btnLoadDetail.setOnAction((x) -> {
            // Old rows and the item name are cleared before validation, so a rejected request
            // leaves an empty view rather than stale rows.
            vbox.getChildren().clear();
            lblItemName.setText("");
            if (txItemCode.getText().isEmpty() || txQty.getText().isEmpty()) {
                mainPage.showNotification(NotificationType.Error, "Please supply Item Code and Quantity", this);
                return;
            }
            // Matches ignoring case; if several products share a code, findAny may return any of
            // them, and null means no match.
            StockItemData stk = santa.Products.stream().filter((c) -> (c.getItemCode().compareToIgnoreCase(txItemCode.getText()) == 0)).findAny().orElse(null);
            if (stk != null) {
                try {
                    lblItemName.setText(stk.getDescription());
                    String str = "";
                    // The quantity is parsed on every pass; zero or a negative number adds no
                    // rows, and non-numeric text throws into the empty catch after the item name
                    // has already been shown. For a quantity of 3 the rows get Sn 1, 2 and 3.
                    for (int i = 0; i < Integer.valueOf(txQty.getText()); i++) {
                        StockItemDataPrint stockItemDataPrint = new StockItemDataPrint();
                        stockItemDataPrint.setSn(i + 1);
                        stockItemDataPrint.setItemCode(stk.getItemCode());
                        stockItemDataPrint.setItemName(stk.getDescription());
                        // Rows must be added one at a time in order, because each new row picks
                        // its background stripe from the current vbox child count.
                        vbox.getChildren().add(new SerialRepeatingItem(stockItemDataPrint, this));
                    }
                } catch (Exception ex) {

                }
            } else {
                mainPage.showNotification(NotificationType.Information, "Item Code not Found", this);
            }

        });
        // reloads the product list from the back end in the background
        btnReloadYuProduct.setOnAction((x) -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            // A progress of -1 shows an indeterminate bar; the overlay box is removed on the FX
            // thread in each outcome branch of the task below.
            progressIndicator.setProgress(-1F);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            VBox progressContainer = box;
            stackPane.getChildren().add(box);
            Service<Void> service = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            try {
                                // The back-end base URL is joined directly to the path, so the
                                // setting must already end with the separator.
                                HttpGet httpGet = new HttpGet(santa.syncSetting.getBEURL() + "rProduct/GetSAPItems");
                                // Connect and socket timeouts come from Santa; the wait for a
                                // pooled connection reuses the socket timeout.
                                RequestConfig defaultRequestConfig = RequestConfig.custom()
                                        .setConnectTimeout(Santa.connectionTimeOut)
                                        .setSocketTimeout(Santa.socketTimeOut)
                                        .setConnectionRequestTimeout(Santa.socketTimeOut)
                                        .build();
                                httpGet.setHeader("Content-type", "application/json");
                                CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                                // Try-with-resources closes both the client and the response,
                                // whichever branch runs.
                                try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {

                                // Any status other than 200 or 204 counts as an error; the
                                // response body is read line by line and shown as the notification
                                // text.
                                if (!(response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204)) {
                                    BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                    StringBuilder stringBuilder = new StringBuilder();
                                    String output;
                                    while ((output = br.readLine()) != null) {
                                        System.out.println(output);
                                        stringBuilder.append(output + "\n");
                                    }
                                    br.close();
                                    String fullError = stringBuilder.toString();
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, fullError, SerialGeneratorPane.this);
                                    });
                                } else {
                                    // A 204 or any reply without an entity is read as the text
                                    // "[]", which parses to an empty array and ends in the "Unable
                                    // to load products" branch.
                                    BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                    StringBuilder stringBuilder = new StringBuilder();
                                    System.out.println("Output from Server .... \n");
                                    String output;
                                    while ((output = br.readLine()) != null) {
                                        System.out.println(output);
                                        stringBuilder.append(output + "\n");
                                    }
                                    br.close();
                                    httpClient.getConnectionManager().shutdown();
                                    String result = stringBuilder.toString();
                                    // A body that is not a JSON array throws here, and the outer
                                    // catch shows the exception message.
                                    JSONArray jar = new JSONArray(result);
                                    if (jar.length() > 0) {
                                        List<StockItemData> list = new ArrayList<>();
                                        for (int i = 0; i < jar.length(); i++) {
                                            JSONObject jo = jar.getJSONObject(i);
                                            StockItemData stkData = new StockItemData();
                                            // isNull is also true for a missing key, so absent or
                                            // null names and codes become empty strings.
                                            stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                                            stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                            list.add(stkData);
                                        }
                                        // Rows are written to the local database on the worker
                                        // thread before the shared list changes, so a failed
                                        // insert leaves santa.Products untouched and falls into
                                        // the outer catch.
                                        StockItemList.insertAllYudalaProduct(list, da);
                                        if (list.size() > 0) {
                                            // The shared observable list is replaced on the FX
                                            // thread because UI controls may be observing it.
                                            Platform.runLater(() -> {
                                                santa.Products.clear();
                                                santa.Products.addAll(list);
                                            });
                                        }
                                        // Records when products were last refreshed; this runs
                                        // only when at least one item came back.
                                        objectDb.setLastUpdateYuProduct(new Date());
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Operation successful", SerialGeneratorPane.this);
                                        });
                                    } else {

                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Information, "Unable to load products", SerialGeneratorPane.this);
                                        });
                                    }
                                }

                                }
                            } catch (Exception ex) {

                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), SerialGeneratorPane.this);
                                });

                            }
                            return null;
                        }
                    };
                }
            };
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();

        });
        btnPrintItem.setOnAction((x) -> {
            // Rebuilds the print buffer from the current rows; the cast requires vbox to hold only
            // SerialRepeatingItem nodes, which Load Detail keeps true.
            try {
                stockItemDataPrints.clear();
                vbox.getChildren().forEach((xx) -> {
                    stockItemDataPrints.add(((SerialRepeatingItem) xx).item);
                });
                // false selects the item-label report, and no barcode images are generated for
                // this path.
                print(false);
            } catch (Exception ex) {
                Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);

            }
        });
        btnPrintSerial.setOnAction((x) -> {
            stockItemDataPrints.clear();
            vbox.getChildren().forEach((xx) -> {
                stockItemDataPrints.add(((SerialRepeatingItem) xx).item);
            });
            
            // The barcode encodes the IMEI, or the internal number when the IMEI is empty, as a
            // 350 by 100 pixel image with 12-point text. A row that fails to encode is logged and
            // keeps whatever barcode it already had, and printing continues.
            stockItemDataPrints.forEach((c) -> {
                 try {
                    c.setBarCode(generateBarCode(c.getImei().isEmpty() ? c.getInternalNo() : c.getImei(), 350, 100, 12));
                } catch (Exception ex) {
                    Logger.getLogger(SerialGeneratorPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            });

            try {
                print(true);
            } catch (Exception ex) {
                Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);

            }
        });
    }

    int i =0;
    
    ObjectDb objectDb;
    /**
     * Shared buffer between the print buttons and print(); each button clears and refills it
     * before calling print.
     */
    ObservableList<StockItemDataPrint> stockItemDataPrints;
    /**
     * isBarCode picks the compiled barcode report or the item report; the report is filled with no
     * parameters and the rows from createStockBarCodePrint. A4 media and the JavaFX default
     * printer's name are preset, the print dialog is shown and the page dialog is not. vbox is
     * cleared only when exportReport returns without JRException, so a failed export keeps the
     * rows for another try.
     */
    public void print(boolean isBarCode) {
        try {
            JasperPrint rpt = null;
            HashMap<String, Object> params = new HashMap<String, Object>();
            rpt = JasperFillManager.fillReport((isBarCode) ? santa.getCompiledJasperReportStockItemBarCode() : santa.getCompiledJasperReportStockItemBarCodeItem(), params, createStockBarCodePrint(stockItemDataPrints));
            try {
                long start = System.currentTimeMillis();
                PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
                printRequestAttributeSet.add(MediaSizeName.ISO_A4);
                PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
                // The lookup only lists the available printers on the console; the printer is
                // chosen by the PrinterName attribute below.
                PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
                System.out.println("Number of print services: " + printServices.length);
                for (PrintService printer : printServices) {
                    System.out.println("Printer: " + printer.getName());
                }
                printServiceAttributeSet.add(new PrinterName(Printer.getDefaultPrinter().getName(), null));
                JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                exporter.setExporterInput(new SimpleExporterInput(rpt));
                SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
                configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
                configuration.setPrintServiceAttributeSet(printServiceAttributeSet);
                configuration.setDisplayPageDialog(false);
                configuration.setDisplayPrintDialog(true);
                exporter.setConfiguration(configuration);
                exporter.exportReport();
                System.err.println("Printing time : " + (System.currentTimeMillis() - start));
                vbox.getChildren().clear();
            } catch (JRException e) {
                e.printStackTrace();
            }
        } catch (JRException ex) {
            Logger.getLogger(SerialGeneratorPane.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    /**
     * Builds one report row per item from item code, barcode image, name and the serial text,
     * using the same IMEI-or-internal-number rule as the barcode, so the printed text matches the
     * encoded value.
     */
    private JRDataSource createStockBarCodePrint(ObservableList<StockItemDataPrint> stockItemDataPrints) {
        JRStockItemBarCodeDataSource dataSource = new JRStockItemBarCodeDataSource();
        stockItemDataPrints.forEach((v) -> {
            dataSource.add(v.getItemCode(), v.getBarCode(), v.getItemName(),
                    v.getImei().isEmpty() ? v.getInternalNo() : v.getImei());
        });
        return dataSource;
    }
    /**
     * Encodes codeS as Code 128 into a BitMatrix of the requested size and copies it pixel by
     * pixel into an RGB image. It then blanks a white box at the bottom centre, sized to the text
     * plus 10 pixels across and 6 pixels down, and draws the text with its baseline 6 pixels above
     * the bottom. Any failure is rethrown with a fixed message, so callers see only that message.
     */
    public BufferedImage generateBarCode(String codeS, int width, int height, int fontSize) throws Exception {
        try {
            Writer writer = new Code128Writer();
            BitMatrix matrix;
            try {
                matrix = writer.encode(codeS, BarcodeFormat.CODE_128, width, height);
            } catch (WriterException e) {
                throw new Exception("Error generando el QR");
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // A set module gives 0 and is painted black (0); an unset one gives 1 and is
                    // painted white (0xFFFFFF).
                    int grayValue = (matrix.get(x, y) ? 0 : 1) & 0xff;
                    image.setRGB(x, y, (grayValue == 0 ? 0 : 0xFFFFFF));
                }
            }
            Graphics graphics = image.getGraphics();
            graphics.drawImage(image, 0, 0, null);
            Font f = new Font("Calibri", Font.PLAIN, fontSize);
            // A second Graphics from the same image supplies the font render context used only to
            // measure the text bounds.
            FontRenderContext frc = image.getGraphics().getFontMetrics().getFontRenderContext();
            Rectangle2D rect = f.getStringBounds(codeS, frc);
            graphics.setColor(java.awt.Color.WHITE);
            // Example: width 350 with text 80 by 14 pixels gives a box at x = 175 - 45 = 130, 90
            // wide, and y = 100 - 20 = 80, 20 high; image.getWidth() / 2 is integer division.
            graphics.fillRect((int) Math.ceil(image.getWidth() / 2 - (rect.getWidth() + 10) / 2),
                    (int) Math.ceil(image.getHeight() - (rect.getHeight() + 6)),
                    (int) Math.ceil(rect.getWidth() + 10), (int) Math.ceil(rect.getHeight() + 6));
            graphics.setFont(f);
            graphics.setColor(java.awt.Color.BLACK);
            graphics.drawString(codeS, (int) Math.ceil(image.getWidth() / 2 - rect.getWidth() / 2),
                    (int) Math.ceil(image.getHeight() - 6));
            graphics.dispose();
            return image;
        } catch (Exception ex) {
            throw new Exception("Error generando el QR");
        }
    }

}
