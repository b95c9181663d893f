/*
 * Declares a single method that returns an identification string for the implementing object.
 */
package com.lorroza.android.v6;

public interface Identifiable {
    
    public String getIdentification();

}
