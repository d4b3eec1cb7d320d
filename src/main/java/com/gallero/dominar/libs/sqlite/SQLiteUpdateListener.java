/*
 * Callback for row changes, giving change kind, database, table and row id.
 */
package com.gallero.dominar.libs.sqlite;

public interface SQLiteUpdateListener {
    public enum Type {
        INSERT, DELETE, UPDATE
    }

    public void onUpdate(Type type, String database, String table, long rowId);
}
