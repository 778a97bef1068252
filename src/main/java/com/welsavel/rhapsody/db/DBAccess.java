package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Base class for database accesses. Subclasses implement execute and may
 * register commit, rollback and finally tasks.
 */
public abstract class DBAccess {
    /** Flow flag read by the database classes. */
    public static int stateCounter;

    /**
     * Executes a series of SQL statements using the supplied connection
     * 
     * @param conn database connection
     */
    public abstract Object execute(DBConnection conn) throws SQLException,
            IOException, DBExecutionException, InterruptedException,
            DBClosedException;

    /**
     * Removes all currently registered commit, rollback and finally tasks.
     */
    public void clearTasks() {
        commitTasks = null;
        rollbackTasks = null;
        finallyTasks = null;
    }

    /**
     * Adds a commit task.
     * 
     * @param commitTask commit task
     */
    public void addCommitTask(Runnable commitTask) {
        if (commitTasks == null) {
            commitTasks = new LinkedList();
        }
        commitTasks.add(commitTask);
    }

    /**
     * Adds a rollback task.
     * 
     * @param rollbackTask rollback task
     */
    public void addRollbackTask(Runnable rollbackTask) {
        if (rollbackTasks == null) {
            rollbackTasks = new LinkedList();
        }
        rollbackTasks.add(rollbackTask);
    }

    /**
     * Adds a finally task.
     * @param finallyTask the finally task
     */
    public void addFinallyTask(Runnable finallyTask) {
        if (finallyTasks == null) {
            finallyTasks = new LinkedList();
        }
        finallyTasks.add(finallyTask);
    }

    /**
     * Returns the list of commitTask runnables
     * @return the commit task runnables
     */
    public LinkedList getCommitTasks() {
        return commitTasks;
    }
        
    /**
     * Returns the list of rollbackTask runnables
     * @return the rollback task runnables
     */
    public LinkedList getRollbackTasks() {
        return rollbackTasks;
    }

    /**
     * Returns the list of finally task runnables
     * @return the finally task runnables
     */
    public LinkedList getFinallyTasks() {
        return finallyTasks;
    }

    private LinkedList commitTasks = null;
    private LinkedList rollbackTasks = null;
    private LinkedList finallyTasks = null;
    public static int retryLimit;
}
