/*
 * Posts a runnable to the handler only on the first singleInvoke since construction or the last
 * off(). Later calls only raise the counter, which stops at 11, and isInvoked reports whether any
 * call happened.
 */
package com.telmelio.util;

import android.os.Handler;

public class SingleInvoker{
    private Handler handler;
    private int counter = 0;

    public SingleInvoker(Handler handler){
        this.handler = handler;
    }
    public boolean isInvoked(){
        return counter >= 1;
    }
    public void singleInvoke(Runnable r){
        if(counter < 1){
            handler.post(r);
        }
        //Limit the count, prepare the overflow.
        if(counter <= 10){
            counter++;
        }
    }
    public void off(){
        counter = 0;
    }
}
