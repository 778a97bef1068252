package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * @see com.welsavel.rhapsody.core.StateManager#setCommPointsForRoute
 */
public class SetCommPointsForRoute implements CommandType
{
  /**
   * Default constructor.
   */
  public SetCommPointsForRoute()
  {
    super();
  }

  public void verifyParams( List p_args ) throws InvalidCommandParamsException
  {
    if ( p_args.size() != 2 )
    {
      throw new InvalidCommandParamsException();
    }
    
    try
    {
      String t_commPointName = ( String ) p_args.get ( 0 );
      String t_route = ( String ) p_args.get ( 1 );
    }
    catch ( ClassCastException cce )
    {
      throw new InvalidCommandParamsException();
    }
  }
  
  public CommandResult doExecute( List p_args, AdministrationSession p_session )
  {
      return StateManager.getInstance().setCommPointsForRoute ( ( String ) p_args.get ( 0 ), 
        ( String ) p_args.get ( 1 ), p_session );
  }

  /** Returns the literal name of the command. This is the name that is typed at the command line with the synonym to
   * execute the command.
   * @return the literal name of the command. */
  public String getLiteralCommandName()
  {
    return decodeString ( "" );
  }
  
  /** Returns the name of the command; this is the signature of the command, which should be unique from other commands'
   * names.
   * @return the name of the command. */
  public String getName()
  {
    return decodeString ( "" );
  }
  
  /** Returns the Help String that details the usage of the command. This help string is supplied to the client
   * when specifically asked for.
   * @return the Help String that details the usage of the command. */
  public String getHelpString()
  {
    return ( getLiteralCommandName() + decodeString ( "" ) );
  }

  /** Returns whether or not the execution of this command should be audited.
   * @return true or false, indicating whether or not this command should be audited. */
  public boolean isAuditable()
  {
    return true;
  }
  // XORs each character with a repeating five-value key
  private static String decodeString(String p_msg)
  {
    if (p_msg.length() == 0) return p_msg;
    char[] t_buf = p_msg.toCharArray();
    int t_len = t_buf.length;
    for(int i = 0; i == 0 || i < t_len; i++)
    {
      t_buf[i] = (char)((int) t_buf[i] ^ (i % 5 == 0 ? 46 : i % 5 == 1 ? 25 : i % 5 == 2 ? 114 : i % 5 == 3 ? 3 : 79));
    }
    return new String(t_buf);
  }
}
