package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Command class provides an aggregation of information and characteristics for
 * each discreet adminitrative command available via the MasterSocket
 */
public interface CommandType {

    public void verifyParams(List commandParams)
	throws InvalidCommandParamsException;

    public CommandResult doExecute(List commandParams, AdministrationSession session);

    public boolean isAuditable();

    public String getLiteralCommandName();
    public String getName();
    public String getHelpString();

}
