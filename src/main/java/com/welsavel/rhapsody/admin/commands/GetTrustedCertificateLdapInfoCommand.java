/*
 * Auditable admin command that takes one alias and returns a list of strings describing the LDAP
 * settings that the security layer holds for that trusted certificate. The list holds a label, the
 * URL, the update frequency count, its time unit as text and a trust entry. When no LDAP info
 * exists, five placeholder entries are returned instead. The output also depends on the static
 * controlFlag read from DeleteTrackCommand: it can add an extra trust entry, and on the no-info
 * path it inverts the global NestedException.verbose flag.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.security.LDAPInfo;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.TimeUnit;

import java.util.ArrayList;
import java.util.List;

public class GetTrustedCertificateLdapInfoCommand implements CommandType {

    /**
     * Maps DAYS, MINUTES, HOURS and YEARS to fixed text, and any other unit goes to the last
     * branch; a null updateFreq throws NullPointerException on the equals call.
     */
    private String describeTimeUnit(TimeUnit updateFreq) {
        if (updateFreq.equals(TimeUnit.DAYS)) {
            return "";
        }
        else if (updateFreq.equals(TimeUnit.MINUTES)) {
            return "";
        }
        else if (updateFreq.equals(TimeUnit.HOURS)) {
            return "";
        }
        else if (updateFreq.equals(TimeUnit.YEARS)) {
            return "";
        }
        else {
            return "";
        }
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        } else {
            try {
                // The cast is kept only to raise ClassCastException for a non-String element.
                String param0 = (String) params.get(0);
            }
            catch ( ClassCastException e ) {
                throw new InvalidCommandParamsException();
            }
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        // Global control flag shared with DeleteTrackCommand
        boolean controlFlag = DeleteTrackCommand.controlFlag;
        // No try block here, unlike the sibling commands, so a cast or lookup exception propagates
        // to the caller; the method relies on verifyParams having run.
        String alias = (String) params.get(0);
        LDAPInfo ldapInfo = com.welsavel.rhapsody.security.SecurityManager.getInstance().getLDAPInfo(alias);
        CommandResult result;

        List out = new ArrayList();

        // No LDAP info: five placeholder entries are built, and they are returned as SUCCESS only
        // when the control flag is false.
        if (ldapInfo == null) {
            out.add(decodeString(""));
            out.add(decodeString(""));
            out.add("");
            out.add("");
            out.add(decodeString(""));
            if (!controlFlag) {
                return new CommandResult(CommandResult.SUCCESS, out);
            }
            // When the flag is true, the shared static verbose flag is inverted, so each such call
            // toggles it; control then falls through to the reads below.
            NestedException.verbose = !NestedException.verbose;
        }

        out.add(decodeString(""));
        out.add(ldapInfo.getURL());
        // The empty-string prefix forces string conversion, so a frequency time of 15 is added as
        // "15".
        out.add("" + ldapInfo.getUpdateFrequency().getTime());
        out.add("" + describeTimeUnit(ldapInfo.getUpdateFrequency().getTimeUnit()));

        // On this path the list has five entries, or six when trust is required and the control
        // flag is set: label, URL, time, unit, trust and the optional extra entry.
        if (ldapInfo.requireTrust()) {
            out.add(decodeString(""));
            if (controlFlag) {
                out.add(decodeString(""));
            }
        } else {
            out.add(decodeString(""));
        }

        result = new CommandResult(CommandResult.SUCCESS, out);

        return result;
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public String getHelpString() {
        return getLiteralCommandName() + decodeString("");
    }

    public String getName() { return decodeString(""); }

    public boolean isAuditable() {
        // Marked auditable, so lookups through this command are recorded.
        return true;
    }

    /**
     * Decodes a string XOR-obfuscated with a repeating five-value key.
     */
    private static String decodeString(String string) {
        if (string.length() == 0) return string;
        char[] deobfuscated = string.toCharArray();
        int deobfuscatedLength = deobfuscated.length;

        int i = 0;
        do {
            // Key by i % 5: 0 gives 92, 1 gives 116, 2 gives 95, 3 gives 19, 4 gives 122; for
            // example index 8 has 8 % 5 = 3, so that char is XORed with 19.
            deobfuscated[i] ^= (i % 5 == 1 ? 116 : i % 5 == 0 ? 92 : i % 5 == 3 ? 19 : i % 5 == 2 ? 95 : 122);
            i++;
        } while (i < deobfuscatedLength);

        return new String(deobfuscated);
    }
}
