/*
 * Callback contract for a request that returns a text response, fails, or times out.
 */
package com.sylator.santa;

public interface IWebCallBack {
    public void onSuccess(String response);
    public void onError(String message);
    public void onTimeOut(String message);
}
