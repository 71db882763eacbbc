/*
 * Callback contract for a request that returns a list of T, fails, or times out.
 */
package com.sylator.santa;

import javafx.collections.ObservableList;

public interface IDBEntity<T> {
    public void onSuccess(ObservableList<T> result);
    public void onError(String message);
    public void onTimeOut(String message);
}
