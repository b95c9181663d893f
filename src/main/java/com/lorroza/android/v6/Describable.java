/*
 * Declares a single method that returns an adjective string for the implementing object.
 */
package com.lorroza.android.v6;

public interface Describable {

    public String getAdjective();

}
