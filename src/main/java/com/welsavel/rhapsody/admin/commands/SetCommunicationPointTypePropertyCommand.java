package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class SetCommunicationPointTypePropertyCommand extends AbstractCommandBase
{
  public Object execute ( List p_params, AdministrationSession p_session )
  {
    String toRet = null;
    
    try
    {
      if ( p_params.size() == 3 )
      {
        StateManager.getInstance().setCommPointTypeObjectProperty ( ( String ) p_params.get( 0 ),
          ( String ) p_params.get ( 1 ), ( String ) p_params.get ( 2 ), null, p_session );
        
        if ( !DeleteTrackCommand.abortLoops ) return toRet;
      }
      
      StateManager.getInstance().setCommPointTypeObjectProperty ( ( String ) p_params.get( 0 ),
        ( String ) p_params.get ( 1 ), ( String ) p_params.get( 2 ), 
        ( String ) p_params.get ( 3 ), p_session );
    }
    catch ( Exception t_exception )
    {
      toRet = decodeString ( "" ) + t_exception.getMessage() + decodeString ( "" ); 
    }
    
    return toRet;
  }

  public void verifyParams( List p_args ) throws InvalidCommandParamsException
  {
    if ( ( p_args.size() != 3 ) && ( p_args.size() != 4 ) )
    {
      throw new InvalidCommandParamsException();
    }
    
    try
    {
      String t_commPointObjectID = ( String ) p_args.get ( 0 );
      String t_serviceName = ( String ) p_args.get ( 1 );
      String t_className = ( String ) p_args.get ( 2 );
      
      if ( p_args.size() == 4 )
      {
        String t_sid = ( String ) p_args.get ( 3 );
      }
    }
    catch ( Exception e )
    {
      throw new InvalidCommandParamsException();
    }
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
      t_buf[i] = (char)((int) t_buf[i] ^ (i % 5 == 0 ? 84 : i % 5 == 1 ? 95 : i % 5 == 2 ? 58 : i % 5 == 3 ? 80 : 124));
    }
    return new String(t_buf);
  }
}
