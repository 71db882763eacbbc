/*
 * A transfer header with code, name, user, comment and activity strings, all starting empty, plus
 * an observable list of lines.
 */
package com.sylator.santa;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TransferPartial {
  String code="";
  String name="";
  String user="";
  String comment="";
  String activity="";

  ObservableList<TransferPartialLine> lines=FXCollections.observableArrayList();

}
