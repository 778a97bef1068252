package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/** Command to save the filter manager configuration.
 */
 
public class SaveFilterManagerConfigCommand extends AbstractCommandBase 
{
  
  public SaveFilterManagerConfigCommand()
  {

  }
  
  /** Verifies that the parameters for the command have been set up correctly. If a parameter is 
    * incorrect or missing, then InvalidCommandParamsException is thrown.
    * @param p_params the parameters; either none or a single String.
    * @throws InvalidCommandParamsException if a parameter is incorrect or missing. 
   */
   
  public void verifyParams( List p_params ) throws InvalidCommandParamsException
  {
    if ( ( p_params.size() != 1 ) && ( p_params.size() != 0 ) )
    {
      throw new InvalidCommandParamsException();
    }
    
    try
    {    
      if ( p_params.size() == 1 )
      {
        String t_outputFilename = ( String ) p_params.get( 0 );
      }
    }
    catch ( ClassCastException cce )
    {
      throw new InvalidCommandParamsException();
    }
  }
  
  /** Returns the name of the command; this is the signature of the command, which should be unique from other commands'
    * names.
    * @return the name of the command. 
   */
   
  public String getName()
  {
    return decodeString ( "" );
  }
  
  /** Returns the literal name of the command. This is the name that is typed at the command line with the synonym to
    * execute the command.
    * @return the literal name of the command. 
   */
   
  public String getLiteralCommandName()
  {
    return decodeString ( "" );
  }
  
  /** Executes the command; any command results / errors that are to be returned by the command will be
    * returned using the returned object.
    * @param p_params the parameters that have been supplied for execution.
    * @param p_sess the AdministrationSession object for this command.
    * @return the result of saving the filter manager configuration. 
   */
   
  public Object execute( List p_params, AdministrationSession p_sess  )
  {
    if ( p_params.size() == 1 )
    { 
      return StateManager.getInstance().saveFilterManagerConfiguration( ( String ) p_params.get ( 0 ) );
    }
    else
    {
      // no file name supplied
      return StateManager.getInstance().saveFilterManagerConfiguration ( null );
    }
  }

  /** Returns the Help String that details the usage of the command. This help string is supplied 
    * to the client when specifically asked for.
    * @return the Help String that details the usage of the command. 
   */
   
  public String getHelpString()
  {
    return ( getLiteralCommandName() + decodeString ( "" ) );
  }

  /** Returns whether or not the execution of this command should be audited.
    * @return true or false, indicating whether or not this command should be audited. 
   */
   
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
      t_buf[i] = (char)((int) t_buf[i] ^ (i % 5 == 0 ? 37 : i % 5 == 1 ? 3 : i % 5 == 2 ? 60 : i % 5 == 3 ? 54 : 119));
    }
    return new String(t_buf);
  }
}
