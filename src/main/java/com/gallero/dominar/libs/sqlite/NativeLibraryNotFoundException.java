/*
 * Checked exception carrying only a message, passed unchanged to Exception.
 */
package com.gallero.dominar.libs.sqlite;

public class NativeLibraryNotFoundException extends Exception {
    public NativeLibraryNotFoundException(String msg) {
        super(msg);
    }
}
