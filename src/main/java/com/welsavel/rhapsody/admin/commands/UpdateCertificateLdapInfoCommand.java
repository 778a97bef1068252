/*
 * Admin command that adds or removes an LDAP entry held by the security SecurityManager.
 * verifyParams requires exactly five String parameters: host, bind DN, period, secure marker and
 * add marker. doExecute reads the add marker at index 4. For an add, it builds an LDAPInfo whose
 * lockout TimePeriod is parsed from the period string and whose lockout date lies that many
 * milliseconds after now, then hands it to addLDAPInfo. A GeneralSecurityException from that call
 * maps to HTTP 400. Otherwise it removes the entry for the host. Both paths otherwise answer HTTP
 * 200 with no body.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.security.LDAPInfo;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.TimePeriod;
import com.welsavel.rhapsody.util.TimeUnit;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

public class UpdateCertificateLdapInfoCommand implements CommandType {

    /**
     * Parameter positions checked by verifyParams. doExecute reads the same positions by literal
     * index, so the two must change together.
     */
    private static final int IDX_HOST = 0;
    private static final int IDX_BIND_DN = 1;
    private static final int IDX_PERIOD = 2;
    private static final int IDX_SECURE = 3;
    private static final int IDX_ADD_FLAG = 4;

    public void verifyParams(List params)
    throws InvalidCommandParamsException {
        boolean abortFlag = DeleteTrackCommand.abortLoops;

        // The count is checked first so the index reads below cannot go out of range.
        if (params.size() != 5) {
            throw new InvalidCommandParamsException();
        }//end if

        // Each element is cast only to confirm it is a String, and a ClassCastException becomes
        // InvalidCommandParamsException. A null element passes the cast.
        try {
            String host = (String)params.get(IDX_HOST);
            String bindDN = (String)params.get(IDX_BIND_DN);
            String period = (String)params.get(IDX_PERIOD);
            String secure = (String)params.get(IDX_SECURE);
            String add = (String)params.get(IDX_ADD_FLAG);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }//end try/catch

        if (NestedException.verbose) {
            DeleteTrackCommand.abortLoops = !abortFlag;
        }
    }

    /**
     * True only when the first character is '1': "1" or "10" gives true, while "0" or "true" gives
     * false. It needs a non-empty string, since charAt(0) throws on a zero-length one.
     */
    private boolean hasMarker(String s) {
        return s.charAt(0) == '1';
    }

    public CommandResult doExecute(List params, AdministrationSession admin) {
        String host = (String)params.get(0);
        if (isAddRequest(params)) {
            String bindDN = (String)params.get(1);
            // The same period string is split twice, once for the number and once for the unit
            // letter.
            long timeval = parsePeriodValue((String)params.get(2));
            TimeUnit timeUnit = parsePeriodUnit((String)params.get(2));
            boolean secure = hasMarker((String)params.get(3));
            TimePeriod lockout = new TimePeriod(timeval, timeUnit);
            // Absolute end of the lockout. A period worth 60000 ms puts the date one minute after
            // the current clock time.
            Date lockoutDate = new Date(System.currentTimeMillis() + lockout.getTimeMillis());
            LDAPInfo ldapInfo = new LDAPInfo(host, bindDN, lockout, lockoutDate, secure);
            try {
                com.welsavel.rhapsody.security.SecurityManager.getInstance().addLDAPInfo(ldapInfo);
            } catch (GeneralSecurityException e) {
                return new CommandResult(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
        } else {
            // Removal uses only the host; the other four parameters are verified but not read on
            // this path.
            com.welsavel.rhapsody.security.SecurityManager.getInstance().removeLDAPInfo(host);
        }
        return new CommandResult(HttpURLConnection.HTTP_OK, null);
    }

    /**
     * Splits on the decoded delimiter and parses the part before it as a long. A non-numeric first
     * part throws NumberFormatException.
     */
    private long parsePeriodValue(String period) {
        String[] periodAttribs = period.split(decodeString(""));
        return Long.parseLong(periodAttribs[0]);
    }

    /**
     * Only the first character of the second part picks the TimeUnit. A string with no delimiter
     * has no second part, and indexing it throws ArrayIndexOutOfBoundsException.
     */
    private TimeUnit parsePeriodUnit(String period) {
        String[] periodAttribs = period.split(decodeString(""));
        return TimeUnit.getTimeUnitRepresentedBy(periodAttribs[1].charAt(0));
    }

    private boolean isAddRequest(List params) {
        return hasMarker((String)params.get(4));
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public String getName() {
        return decodeString("");
    }

    public String getHelpString() {
        return getLiteralCommandName() + decodeString("");
    }

    public boolean isAuditable() {
        return true;
    }

    private static String decodeString(String dataString) {
        // Same per-index XOR scheme as the other commands here, but with this class's own five
        // keys cycled by index mod 5.
        if (dataString.length() == 0) return dataString;
        char[] dataArray = dataString.toCharArray();
        final int dataLen = dataArray.length;
        boolean skipMod = false;

        if (dataLen > 1) skipMod = true;

        int i = 0;
        while (true) {
            if (skipMod) {
                if (i >= dataLen) {
                    return new String(dataArray);
                }
                skipMod = false;
            } else {
                int modResult = i % 5;
                int localXor;

                if (modResult == 0) {
                    localXor = 122;
                } else if (modResult == 1) {
                    localXor = 84;
                } else if (modResult == 2) {
                    localXor = 101;
                } else if (modResult == 3) {
                    localXor = 21;
                } else {
                    localXor = 117;
                }

                int sourceChar = dataArray[i];
                sourceChar ^= localXor;
                dataArray[i++] = (char)sourceChar;
                if (dataLen != 0) skipMod = true;
            }
        }
    }

}//end UpdateCertificateLdapInfoCommand
