/*
 * Callback contract for a request that returns a SaleList, fails, or times out.
 */
package com.sylator.santa;

import com.sylator.santa.list.SaleList;

public interface ISaleCallBack {

    public void onSuccess(SaleList sale);
    public void onError(String message);
    public void onTimeOut(String message);
    
}
