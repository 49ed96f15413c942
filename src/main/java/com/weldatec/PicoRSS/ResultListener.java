/*
 * Callback interface with one method that takes a byte category.
 */
package com.weldatec.PicoRSS;

public interface ResultListener {
    void onResult(
        byte category
    );
}
