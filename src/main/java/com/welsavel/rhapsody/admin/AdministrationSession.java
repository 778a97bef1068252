/*
 * Holds the per-session state of one admin connection: where its commands come from, the logged-in
 * AdminUser, and the write locks it holds. Lock bookkeeping is two name sets (routes, comm points)
 * plus three boolean flags, changed through the add and remove methods. releaseAllLocks hands each
 * held lock back to the StateManager singleton. Privilege and login checks go to the current
 * AdminUser and return false while no user is set.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.core.StateManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tracks some built in information about an administrative interface session.
 */
public final class AdministrationSession {
    /**
     * Set once by the constructor; no method here changes it.
     */
    protected CommandSource source;
    /**
     * Stays null until setUser is called; every user-based check treats null as "not logged in".
     */
    protected AdminUser user = null;
    protected String id;
    /**
     * The names of the routes this session has write-locked; each name is held once because this
     * is a set.
     */
    protected Set routeLocks = Collections.synchronizedSet(new HashSet());
    protected Set commPointLocks = Collections.synchronizedSet(new HashSet());
    /**
     * The three boolean locks are cleared by their remove methods, or by releaseAllLocks when the
     * StateManager release returns null.
     */
    protected boolean hasTotalLock = false;
    protected boolean hasFilterTypesLock = false;
    protected boolean hasCommPointTypesLock = false;



    public AdministrationSession(CommandSource source, String sessionID){
	this.source = source;
	this.id = sessionID;
    }

    public String getID() {
	return id;
    }

    public synchronized String getUserName() {
	if (this.user == null)
	    return null;
	else
	    return this.user.toString();
    }

    public synchronized CommandSource getSource() {
	return source;
    }


    /**
     * @return true if a user is current logged in, and has the privileges to
     * run the indicated command, false otherwise
     */
    public synchronized boolean hasPrivilegesFor(Command command) {
	// Short-circuit order matters: the null check must come first so that no method is called on
	// an absent user.
	return (this.user != null 
		&& this.user.authenticated() 
		&& this.user.hasPrivilegesFor(command));
    }

    public synchronized void setUser(String userName) {
	// Replaces any earlier AdminUser object, so the login state of the previous user no longer
	// applies to this session.
	this.user = new AdminUser(userName);
    }

    public synchronized void addRouteLock(String name) {
	routeLocks.add(name);
    }

    public synchronized void addCommPointLock(String name) {
	commPointLocks.add(name);
    }

    public synchronized void addTotalLock() {
	hasTotalLock = true;
    }

    public synchronized void addFilterTypesLock() {
	hasFilterTypesLock = true;
    }
    
    public synchronized void addCommPointTypesLock() {
	hasCommPointTypesLock = true;
    }

    public synchronized void removeRouteLock(String name) {
	routeLocks.remove(name);
    }

    public synchronized void removeCommPointLock(String name) {
	commPointLocks.remove(name);
    }

    public synchronized void removeTotalLock() {
	hasTotalLock = false;
    }

    public synchronized void removeFilterTypesLock() {
	hasFilterTypesLock = false;
    }

    public synchronized void removeCommPointTypesLock() {
	hasCommPointTypesLock = false;
    }

    public synchronized void releaseAllLocks() {
	if (hasTotalLock) {
	    // The flag is cleared only when the release call returns null; any other return leaves the
	    // flag set.
	    if (StateManager.getInstance().releaseTotalPermission(this)==null) {
		hasTotalLock = false;
	    }
	}

	if (hasFilterTypesLock) {
	    if (StateManager.getInstance().releaseFilterTypesPermission(this)==null) {
		hasFilterTypesLock = false;
	    }
	}

	if (hasCommPointTypesLock) {
	    if (StateManager.getInstance().releaseCommPointTypesPermission(this)==null) {
		hasCommPointTypesLock = false;
	    }
	}

	// Iterating over a copy means the loop cannot fail with ConcurrentModificationException if the
	// set is changed during a release call, for example through removeRouteLock. This method does
	// not remove any names from the sets itself.
	Set routeCopy = new HashSet();
	routeCopy.addAll(routeLocks);
	Iterator it = routeCopy.iterator();
	while(it.hasNext()) {
	    StateManager.getInstance().releaseWritePermissionForRoute(
                    (String)it.next(),
                    this
                    );
	}

	Set commPointCopy = new HashSet();
	commPointCopy.addAll(commPointLocks);
	it = commPointCopy.iterator();
	while(it.hasNext()) {
	    StateManager.getInstance().releaseWritePermissionForCommunicationPoint((String)it.next(),
						       this);
	}
    }



    //The following calls simply wrap AdminUser operations
    /**
     * @return true if the provided userName and password match, false otherwise
     */
    public boolean authenticate(String userName, String password) {
	// Returns false without checking the name or password while no user has been set.
	return (this.user != null && this.user.authenticate(userName, password));
    }

    public boolean authenticated() {
	return (this.user != null && this.user.authenticated());
    }

    public void invalidate() {
	if (this.user != null)
	    this.user.invalidate();
    }

}
