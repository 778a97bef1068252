/*
 * Implements an administration command that puts one or more messages of a named queue on hold
 * through the persistence layer, reporting the outcome as a CommandResult instead of throwing.
 * verifyParams requires a queue name plus at least one message identifier, all Strings. doExecute
 * resolves the queue once, then holds each identifier in list order. Both loops stop early when
 * the static abortLoops flag on DeleteTrackCommand is set.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.Queue;
import com.welsavel.rhapsody.queue.QueueManager;

import java.util.List;

/**
 * Command that puts messages of a queue on hold.
 * 
 * Params:
 * (String) Name of the Queue
 * (String)* Identifiers of the Messages
 */
public class HoldMessageCommand implements CommandType {
  /**
   * Execute
   */
    public CommandResult doExecute(List params, AdministrationSession session) {
      try {
        String queueName = (String) params.get(0);
        // The queue is resolved once and reused for every identifier.
        Queue queue = QueueManager.getInstance().getQueue(queueName);
        long messageID = 0;
        for(int i=1; i<params.size(); i++) {
            // Identifiers must be decimal longs. A value such as "x" makes parseLong throw, and
            // the catch below turns that into a FAIL result. With params ["Q", "12", "x"], message
            // 12 is held before the failure, and this method does not undo that hold.
            messageID = Long.parseLong((String) params.get(i));
            PersistenceManager.getInstance().holdMessage(messageID, queue);
            // The shared flag is read after each hold, so the message just processed is already
            // held when the loop stops.
            if (com.welsavel.rhapsody.admin.commands.DeleteTrackCommand.abortLoops) {
               break;
            }
        }
        return new CommandResult(CommandResult.SUCCESS, null);
      } catch (Exception e) {
        // Any exception is logged with its stack trace and reported as FAIL, with the exception
        // message placed between two decoded fragments.
        LogManager.getSystemLog().error(decodeString(""), e);
        return new CommandResult(CommandResult.FAIL, decodeString("") + e.getMessage() + decodeString(""));
      }
    }

  /**
   * Verify params
   */
    public void verifyParams(List params) throws InvalidCommandParamsException {
      // The list needs at least two entries: the queue name and one identifier.
      if(params.size() < 2)
        throw new InvalidCommandParamsException();

      try {
        for(int i=0; i<params.size(); i++) {
          // The cast checks that each parameter is a String
          String param = (String) params.get(i);
          // When the flag is set, the cast check ends early and the later parameters are not
          // examined.
          if (com.welsavel.rhapsody.admin.commands.DeleteTrackCommand.abortLoops) {
            break;
          }
        }
      } catch (ClassCastException cce) {
        throw new InvalidCommandParamsException();
      }
    }

  /**
   * Return literal command name
   */
    public String getLiteralCommandName() {
        return decodeString("");
    }

  /**
   * @return CmdName
   */
    public String getName() {
        return decodeString("");
    }

  /**
   * @return Help
   */
  public String getHelpString() {
      return getLiteralCommandName() + decodeString("");
  }

  //COMMENTS:  Define whether this command should be audited or not
  public boolean isAuditable() {
    // Returning false excludes this command from auditing.
    return false;
  }
  
  // Reverses the XOR masking of the string constants
  private static String decodeString(String encoded) {
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
              switch (i % 5) {
                      case 0:
                              chars[i] ^= 0x14;
                              break;
                      case 1:
                              chars[i] ^= 0xa;
                              break;
                      case 2:
                              chars[i] ^= 0x7e;
                              break;
                      case 3:
                              chars[i] ^= 0x22;
                              break;
                      default:
                              chars[i] ^= 0x27;
                              break;
              }
              i++;
      } while (i < chars.length);
      return new String(chars);
  }
}
