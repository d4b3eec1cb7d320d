/*
 * Abstract PooledConnection base that implements both statement-event listener methods as no-ops,
 * so subclasses supply the rest of the interface.
 */
package com.gallero.dominar.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection
{
    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
    }
}
