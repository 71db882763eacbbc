/*
 * Shows one line of a B2B request cart: the item's name, code, serial text, quantity and available
 * quantity, bound to a RequestItem. The row looks at the request type of the owning
 * NewRequestPaneB2B and uses vbRepeatingRequested for inbound requests or vbRepeatingRequested1
 * otherwise, both for striping and for removal. The increase and reduce icons change the row
 * product's quantity and copy it to the request item with the same item code. Reducing from 1
 * removes the row, and remove() deletes every row and request item with that item code. The
 * available-quantity label turns red when the quantity is above the available amount and green
 * otherwise.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.RequestType;

import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.glyphfont.FontAwesome;

public class RequestItemRepeatingCartB2B extends UIControlBase {
	@FXML
	ImageView imgReduce;

	@FXML
	ImageView btnIncrease;
	@FXML
	ImageView imgRemove;
	@FXML
	JFXButton imgSerial;
	@FXML
	DecimalNumberTextBox QtyTF;

	@FXML
	private Label lblName;
	@FXML
	private Label lblItemCode;
	@FXML
	private Label sn;
	
	@FXML
	private Label lblAvaiQty;

	@FXML
	HBox hbQty;
	@FXML
	HBox hbRemove;

	NewRequestPaneB2B np;
	com.sylator.santa.RequestItem product;

	/**
	 * Shows floats rounded to whole numbers and parses after removing commas; for example, 2.6
	 * shows as "3" and "1,250" parses as 1250.0.
	 */
	StringConverter<? extends Number> fConverter = new FloatStringConverter() {

		@Override
		public String toString(Float object) {
			if (object != null)
				return Integer.toString(Math.round(object));
			return null;
		}

		@Override
		public Float fromString(String string) {
			string = string.replace(",", "");
			return Float.parseFloat(string);
		}

	};

	/**
	 * Removes commas before parsing and turns empty text into 0 rather than null; for example,
	 * "1,000" gives 1000 and "" gives 0.
	 */
	StringConverter IntConverter = new IntegerStringConverter() {

		@Override
		public String toString(Integer object) {
			if (object != null)
				return Integer.toString(object);
			return null;
		}

		@Override
		public Integer fromString(String string) {
			string = string.replace(",", "");
			Integer d = 0;
			if (!string.isEmpty())
				d = Integer.parseInt(string);
			return d;
		}

	};

	/**
	 * Shows doubles in money format through General and parses after removing commas.
	 */
	StringConverter<? extends Number> dConverter = new DoubleStringConverter() {

		@Override
		public String toString(Double object) {
			if (object != null)
				return General.formatDecimalToMoneyString(object);
			return null;
		}

		@Override
		public Double fromString(String string) {
			string = string.replace(",", "");
			return Double.parseDouble(string);
		}

	};
 
	public RequestItemRepeatingCartB2B(com.sylator.santa.RequestItem product, NewRequestPaneB2B np) {
		this.product = product;
		this.np = np;
		// Stripes by the child count before this row is added: with 0 or 2 rows already present
		// the new row is grey, so the first, third and later odd rows are grey.
		if (np.request.getRequestType().equals(RequestType.Inbound.name())) {
			if (np.vbRepeatingRequested.getChildren().size() % 2 == 0)
				this.setStyle("-fx-background-color:#F3F3F3");
		} else {
			if (np.vbRepeatingRequested1.getChildren().size() % 2 == 0)
				this.setStyle("-fx-background-color:#F3F3F3");
		}

		// A zero quantity starts at 1, matching the reduce rule that removes the row at 1.
		if (product.getQuantity() == 0)
			product.setQuantity(1);
		sn.textProperty().bind(product.snProperty());
		btnIncrease.setImage(new Image("/com/sylator/santa/ui/Images/increase.png"));
		imgReduce.setImage(new Image("/com/sylator/santa/ui/Images/decrease.png"));
		imgRemove.setImage(new Image("/com/sylator/santa/ui/Images/cart-remove.png"));
		imgSerial.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
		QtyTF.textProperty().bindBidirectional(product.quantityProperty(), IntConverter);
		// The available quantity uses the same integer converter, so "1,200" in the label becomes
		// 1200.
		lblAvaiQty.textProperty().bindBidirectional(product.availableQtyProperty(), IntConverter);
		
		// Compares the new available quantity with the current quantity; for example, available 3
		// and quantity 5 turn the label red.
		lblAvaiQty.textProperty().addListener(new ChangeListener<String>(){
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
							int newv=0;
				          newv=Integer.valueOf(newValue);
				          if(newv<product.getQuantity())
				        	  lblAvaiQty.setTextFill(Color.web("#FF0000"));
				          else
				        		  lblAvaiQty.setTextFill(Color.web("#00A86B"));
			}
		});
		
		// Runs the same check from the quantity side; empty text counts as 0 through IntConverter
		// and so shows green.
		QtyTF.textProperty().addListener(new ChangeListener< String>(){
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
							int newv=0;
				          newv=(Integer) IntConverter.fromString(newValue);
				          if(newv>product.availableQtyProperty().get())
				        	  lblAvaiQty.setTextFill(Color.web("#FF0000"));
				          else
				        		  lblAvaiQty.setTextFill(Color.web("#00A86B"));
			}
		});



		QtyTF.setMax(1000000);

		// The click is consumed before the owner's dialog opens for this product.
		imgSerial.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				event.consume();
				np.showDialog(product);
			}
		});
		lblItemCode.textProperty().bind(product.itemCodeProperty());
		imgRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				event.consume();
				remove();
			}

		});
		btnIncrease.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				event.consume();
				// The row product is updated first and its quantity is then copied to the matching
				// request item; only the first match found by item code is changed.
				product.quantityProperty().set(product.getQuantity() + 1);

				com.sylator.santa.RequestItem req = np.request.getItems().stream()
						.filter(p -> p.getItemCode().equals(product.getItemCode())).findAny().orElse(null);
				if (req != null) {
					req.setQuantity(Math.round(product.getQuantity()));

				}

			}
		});
		imgReduce.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				event.consume();

				// At quantity 1 a reduce removes the item instead of setting it to 0.
				if (product.quantityProperty().get() == 1) {
					remove();
				} else {
					product.quantityProperty().set(product.getQuantity() - 1);
					com.sylator.santa.RequestItem req = np.request.getItems().stream()
							.filter(p -> p.getItemCode().equals(product.getItemCode())).findAny().orElse(null);
					if (req != null)
						req.setQuantity(Math.round(product.getQuantity()));

				}
			}
		});

		lblName.textProperty().bind(product.itemNameProperty());
		
	}

	/**
	 * Every child of the chosen list must be a RequestItemRepeatingCartB2B, because each one is
	 * cast; duplicates with the same item code are all removed, from the rows and from the request
	 * items.
	 */
	public void remove() {
		if (np.request.getRequestType().equals(RequestType.Inbound.name())) {
			np.vbRepeatingRequested.getChildren().removeIf(new Predicate<Node>() {

				@Override
				public boolean test(Node t) {

					return ((RequestItemRepeatingCartB2B) t).product.getItemCode()
							.equals(product.getItemCode());
				}

			});
		} else {
			np.vbRepeatingRequested1.getChildren().removeIf(new Predicate<Node>() {

				@Override
				public boolean test(Node t) {

					return ((RequestItemRepeatingCartB2B) t).product.getItemCode()
							.equals(product.getItemCode());
				}

			});
		}
		np.request.getItems().removeIf(new Predicate<com.sylator.santa.RequestItem>() {

			@Override
			public boolean test(com.sylator.santa.RequestItem t) {

				return t.getItemCode().equals(product.getItemCode());
			}

		});
	}

}
