/*
 * Callback interface with one hook for commits and one for rollbacks.
 */
package com.gallero.dominar.libs.sqlite;

public interface SQLiteCommitListener {
    public void onCommit();

    public void onRollback();
}
