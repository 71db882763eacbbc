/*
 * Declares two no-argument callbacks, ok and cancel, for dialogs.
 */
package com.sylator.santa.ui;

public interface DlgInterface {
   void ok();
   void cancel();
}
