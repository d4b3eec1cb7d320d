/*
 * Checked exception whose message is the given file string, passed unchanged to Exception.
 */
package com.gallero.dominar.libs.sqlite;

public class FileException extends Exception {

    public FileException(String file) {
        super (file);
    }
}
