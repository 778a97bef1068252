package com.welsavel.rhapsody.admin;

import java.util.List;

public abstract class AbstractCommandBase  implements CommandType
{
    /**
     * @see com.welsavel.rhapsody.admin.CommandType#isAuditable()
     */
    public boolean isAuditable() {
        return false;
    }

    /**
     * Make the core execute method overridable and known
     */
    public abstract Object execute(List params, AdministrationSession session);


    /**
     * @see CommandType#doExecute(List, AdministrationSession)
     * This function allows the command to return normal values without
     * having to worry about the possible error code return value.  These get
     * intercepted and passed on
     */
    public CommandResult doExecute(List commandParams, AdministrationSession session) {
        Object obj = execute(commandParams, session);
        if (obj == null) {
            return new CommandResult(CommandResult.SUCCESS);
        } else {
            return new CommandResult(CommandResult.FAIL, obj);
        }
    }
}
