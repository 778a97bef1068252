package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.admin.AdministrationSession;

import java.util.EventObject;

public class SchemeConfigurationEvent extends EventObject {

    private final String schemeConfigurationId;
    private final AdministrationSession administrationSession;

    public SchemeConfigurationEvent(Object source, String schemeConfigurationId) {
        this(source, schemeConfigurationId, null);
    }

    public SchemeConfigurationEvent(Object source, String schemeConfigurationId,AdministrationSession adminSession) {
        super(source);

        if (schemeConfigurationId == null) {
            throw new NullPointerException(DEC(""));
        }

        this.schemeConfigurationId = schemeConfigurationId;
        this.administrationSession = adminSession;
    }

    public String getSchemeConfigurationId() {
        return this.schemeConfigurationId;
    }

    public AdministrationSession getAdministrationSession() {
        return this.administrationSession;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(DEC(""));
        buffer.append(getSource());
        buffer.append(DEC(""));
        buffer.append(getSchemeConfigurationId());
        buffer.append(DEC(""));
        buffer.append(getAdministrationSession());
        buffer.append("");

        return buffer.toString();
    }

    private static final String DEC(String str) {
        if (str.length() == 0) return str;
        int n = 0;

        char[] cipherArray = str.toCharArray();
        for (boolean flag = false; !flag || n < cipherArray.length; n++) {
            int c = switch (n % 5) {
                case 0 -> '?';
                case 1 -> 'E';
                case 2 -> '\u0007';
                case 3 -> '=';
                default -> 't';
            };
            cipherArray[n] = (char)(cipherArray[n] ^ c);
            flag = true;
        }

        return new String(cipherArray);
    }
}
