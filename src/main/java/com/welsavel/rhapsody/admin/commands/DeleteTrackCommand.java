/*
 * Deletes message-tracking records selected by the parameters. doExecute runs a RealIdLookup
 * through DBManager, groups the resulting track ids by real id, and handles each group through the
 * TrackingEnvironment registered for that id. If none is registered, it deletes the group's tracks
 * directly in the database. The class also owns the static abortLoops flag that the other delete
 * commands in this package read to stop their loops after one element.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.messagetracking.TrackingEnvironment;
import com.welsavel.rhapsody.messagetracking.TrackingEnvironmentManager;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.persistence.database.DeleteMessageTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeleteTrackCommand implements CommandType {
    /**
     * Public and mutable, with false as the default, so every loop normally runs to completion.
     * groupByEnvironment and the sibling commands read it directly; doExecute takes a copy.
     */
    public static boolean abortLoops = false;
    public static boolean controlFlag = false;

    public void verifyParams(List paramList)
            throws InvalidCommandParamsException {
        // Only emptiness is checked here. The element types are not checked.
        if (paramList.size() == 0) throw new InvalidCommandParamsException();
    }

    public CommandResult doExecute(List paramList,
                                   AdministrationSession session) {
        // The copy decides how the group loop below ends, so a later change to the field does not
        // alter it mid-run.
        boolean abort = abortLoops;
        List entries;
        try {
            // RealIdLookup receives this command and the raw parameters. groupByEnvironment casts
            // each element of its result to LookupEntry.
            entries = (List) DBManager.getInstance().executeDBAccess(new RealIdLookup(this,
                                                                                     paramList));
        } catch (DBClosedException e) {
            // Each of the three database failures ends the command as FAIL before any tracking
            // state is touched, with the exception message appended.
            return new CommandResult(CommandResult.FAIL, new StringBuffer().append(unscramble("")).append(e.getMessage()).toString());
        } catch (DBExecutionException e) {
            return new CommandResult(CommandResult.FAIL, new StringBuffer().append(unscramble("")).append(e.getMessage()).toString());
        } catch (InterruptedException e) {
            return new CommandResult(CommandResult.FAIL, new StringBuffer().append(unscramble("")).append(e.getMessage()).toString());
        }
        TrackingEnvironmentManager tem =
                TrackingEnvironmentManager.getInstance();
        Iterator i = groupByEnvironment(entries).entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String realId = (String) e.getKey();
            List trackIds = (List) e.getValue();
            // A null result means no environment is registered for this real id.
            TrackingEnvironment te = tem.getTrackingEnvironment(realId);
            if (te == null) {
                deleteTracks(trackIds);
                // Without abort, a group that has no environment is handled only by deleting its
                // tracks from the database.
                if (!abort) continue;
            }
            deregisterTracking(te, trackIds);
            // With abort set, the loop stops after one group. Which group comes first depends on
            // HashMap iteration order, which is not fixed.
            if (abort) break;
        }
        // SUCCESS is returned even if deleteTracks or deregisterTracking logged an error, because
        // both catch their own exceptions.
        return new CommandResult(CommandResult.SUCCESS);
    }

    public String getLiteralCommandName() {
        return unscramble("");
    }

    public String getName() {
        return unscramble("");
    }

    public String getHelpString() {
        return new StringBuffer().append(getLiteralCommandName()).append(unscramble("")).toString();
    }

    public boolean isAuditable() {
        return true;
    }

    /**
     * Entries (A,1), (B,2), (A,3) become {A:[1,3], B:[2]}, with track ids kept in lookup order
     * within each real id.
     */
    private Map groupByEnvironment(List entries) {
        Map map = new HashMap();
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            LookupEntry e = (LookupEntry) i.next();
            List l = (List) map.get(e.getRealId());
            if (l == null) {
                l = new ArrayList();
                map.put(e.getRealId(), l);
            }
            l.add(e.getTrackId());
            // This reads the static field directly, not doExecute's copy, so setting it stops the
            // grouping after the first entry.
            if (abortLoops) break;
        }
        return map;
    }

    private void deleteTracks(List trackIds) {
        try {
            // The whole group's ids are removed in a single DeleteMessageTrack database access.
            // Failures are only logged.
            DBManager.getInstance().executeDBAccess(new DeleteMessageTrack(trackIds));
        } catch (DBClosedException e) {
            logError(unscramble(""),
                     e);
        } catch (DBExecutionException e) {
            logError(unscramble(""),
                     e);
        } catch (InterruptedException e) {
            logError(unscramble(""),
                     e);
        }
    }

    private void deregisterTracking(TrackingEnvironment te, List trackIds) {
        try {
            // Both listener sets are deregistered before the persisted state is removed. An
            // exception in an earlier step skips the later ones, and it is logged rather than
            // returned.
            te.deregisterTrackingResponseTimeoutListeners(trackIds);
            te.deregisterTrackingResendDelayTimeoutListeners(trackIds);
            te.getTrackingPersistence().removeState(trackIds);
        } catch (TrackingPersistenceException e) {
            logError(unscramble(""),
                     e);
        } catch (InterruptedException e) {
            logError(unscramble(""),
                     e);
        }
    }

    private void logError(String msg) {
        LogManager.getSystemLog().error(msg);
    }

    private void logError(String msg, Throwable t) {
        LogManager.getSystemLog().error(msg, t);
    }

    // XORs each character with a five-value repeating key
    private static String unscramble(String unscramble) {
        // An empty input is returned as it is, since the do-while would otherwise read chars[0].
        if (unscramble.length() == 0) return unscramble;
        char chars[] = unscramble.toCharArray();
        int seed = chars.length;
        int n = 0;
        do {
            int cc = ((int) (chars[n]));
            int seed2 = (n % 5);
            // For example, position 2 is XORed with 52, and position 5 goes back to entry 0, which
            // is 16.
            cc ^= (seed2 == 0) ? 16 :
                   ((seed2 == 1) ? 77 :
                    ((seed2 == 2) ? 52 : ((seed2 == 3) ? 39 : 37)));
            chars[n] = (char) cc;
            ++n;
        } while (n < seed);

        return new String(chars);
    }

    /**
     * Static, package-level access to the private single-argument logError of a given instance.
     * Other classes in this package that hold a command object can log through it.
     */
    static void reportError(DeleteTrackCommand paramDeleteTrackCommand,
                            String paramString) {
        paramDeleteTrackCommand.logError(paramString);
    }
}
