package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.audit.AuditEventData;
import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.List;

/** This command resends a set of messages and records the old and new message IDs in the audit trail.
 * @see com.welsavel.rhapsody.persistence.PersistenceManager#resendMessage */
 
public class ResendChangedMessageCommand implements CommandType
{

  /** Verifies that the parameters for the command have been set up correctly. If a parameter is incorrect or missing,
   * then InvalidCommandParamsException is thrown.
   * @param p_params the parameters; each must be a Message.
   * @throws InvalidCommandParamsException if a parameter is incorrect or missing. */
  public void verifyParams( List p_params ) throws InvalidCommandParamsException
  {
    for ( int i = 0; i < p_params.size(); i++ )
    {
      if ( !( p_params.get ( i ) instanceof Message ) )
      {
        throw new InvalidCommandParamsException();
      }
      
      if ( DeleteTrackCommand.abortLoops )
      {
        break;
      }
    }
  }
  
  /** Executes the command; any command results / errors that are to be returned by the command will be returned using 
   * the returned object.
   * @param p_params the parameters that have been supplied for execution.
   * @param p_session the AdministrationSession object for this command.
   * @return a CommandResult object representing any error or return results from the command. */
  public CommandResult doExecute( List p_params, AdministrationSession p_session ) 
  {
    PersistenceManager t_persManager = PersistenceManager.getInstance();
    int t_numRecordsProcessed = 0;
    
    for ( int i = 0; i < p_params.size(); i++ )
    {
      try
      {
        Message t_msg = ( Message ) p_params.get ( i );     
        long t_origMessageID = t_msg.getMessageID();
        t_persManager.resendMessage ( t_msg );
        
        // Record old and new message IDs for audit purposes..
        
        recordResendAudit ( t_msg, t_origMessageID, t_msg.getMessageID(), p_session );
        t_numRecordsProcessed++;
      }
      catch ( Exception t_exception )
      {
        System.out.println ( decodeString ( "" ) );
        LogManager.getSystemLog().error ( decodeString ( "" ) + 
          t_numRecordsProcessed + decodeString ( "" ), t_exception );
        return new CommandResult ( 400, decodeString ( "" ) + t_exception.getMessage() + 
        decodeString ( "" ) + t_numRecordsProcessed + decodeString ( "" ) ); 
      }
      
      if ( DeleteTrackCommand.abortLoops )
      {
        break;
      }
    }
    
    return new CommandResult ( 200, null );
  }
  
  /** Records the audit trail event for this resend message operation.
   * @param p_msg the message that was resent.
   * @param p_oldMessageID the old message ID.
   * @param p_newMessageID the new message ID.
   * @param p_session the session object. */
   
  private void recordResendAudit ( Message p_msg, long p_oldMessageID, long p_newMessageID, AdministrationSession 
    p_session ) throws DBClosedException, InterruptedException
  {
    AuditEventData t_event = new AuditEventData();
    long t_time = System.currentTimeMillis();
    
    t_event.setEventType( decodeString ( "" ) );
    t_event.setEventSource ( p_session.getSource().getLocation() );
    t_event.setEventResult( decodeString ( "" ) );
    t_event.setMessage ( decodeString ( "" ) + p_oldMessageID + decodeString ( "" ) + p_newMessageID  );
    t_event.setSessionID ( p_session.getID() );
    t_event.setTerminalID ( p_session.getSource().getLocation() );
    t_event.setUserID ( p_session.getUserName() );
    t_event.setStartTime( t_time );
    t_event.setEndTime( t_time );
    
    AuditManager.getInstance().insertAuditEvent ( t_event );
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
      t_buf[i] = (char)((int) t_buf[i] ^ (i % 5 == 0 ? 84 : i % 5 == 1 ? 126 : i % 5 == 2 ? 37 : i % 5 == 3 ? 99 : 58));
    }
    return new String(t_buf);
  }
}
