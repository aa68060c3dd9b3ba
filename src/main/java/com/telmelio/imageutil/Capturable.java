/*
 * Contract for selecting a range of list positions and returning their views for capture.
 */
package com.telmelio.imageutil;

import android.view.View;

import java.util.List;

public interface Capturable {
    public void prepare();

    public void cancel();

    public void from(int from);

    public void to(int to);

    public List<View> execute();

    public boolean isPrepare();
}
