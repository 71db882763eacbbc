/*
 * Counts progress down from full to empty so a bound indicator can fade.
 */
package com.sylator.santa.report;

import javafx.concurrent.Task;

public class WarningToast extends Task<Void>
{
    public WarningToast()
    {
       updateProgress(1, 1); 
    }
    

    @Override
    protected Void call() throws Exception 
    {
        updateProgress(1, 1);
        Thread.sleep(500);
        double counter = 1.0;
        // Waits half a second, then lowers progress by 0.01 every 20 ms, about 100 steps, until
        // the counter drops below zero.
        while(counter >= -0.0000000)
        {
           updateProgress(counter, 1);
           Thread.sleep(20);
           counter = counter - 0.01;
        }
        return null;
    }
    
}
