package com.welsavel.rhapsody.admin;

import java.util.HashSet;
import java.util.Set;

/**
 * This extends Role to get the list of allowed commands from the data source
 *
 */
final class StoredRole 
    extends Role 
{
    /**
     * List of all commands allowed by this role
     */
    Set commands = new HashSet();

    /**
     * Create a new StoredRole
     *
     * @param name The name of the role to create
     */
    StoredRole(String name) {
        super(name);

        AdministrationManager.getInstance().getSecureStore().loadCommandsForRole(this.name,
            commands);
    }


    /**
     * Does this role allow the named command?
     *
     * @param command The command to test
     * @return True if the command is allowed by this role
     */
    synchronized boolean hasCommand(String command) {
        return commands.contains(command);
    }


    /**
     * Add a commandName to this role
     *
     * @param commandName The commandName to add
     */
    public synchronized String addCommand(String commandName) {
        if (commands.add(commandName)) {
            return AdministrationManager.getInstance().getSecureStore().addCommandForRole(name,
                commandName);
        } else {
            return null;
        }
    }


    /**
     * Remove the command specified byte commandName
     *
     * @param commandName The name of the command to remove from the role
     * @return Any datebase error messages (if any)
     */
    public synchronized String removeCommand(String commandName) {
        if (commands.remove(commandName)) {
            return AdministrationManager.getInstance().getSecureStore().removeCommandForRole(name,
                commandName);
        } else {
            return null;
        }
    }
}
