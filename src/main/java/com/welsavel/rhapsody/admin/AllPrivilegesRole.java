package com.welsavel.rhapsody.admin;

/**
 * A role that always grants permission to all commands.
 */
final class AllPrivilegesRole 
    extends Role 
{
    private static String decryptString( String s ) {
        if (s.length() == 0) return s;
        char[] aCharArray = s.toCharArray();
        int nLength = aCharArray.length;
        int nIndex = 0;
        do {
            int nCharCode;
            switch( nIndex % 5 )
            {
                case 0:
                    nCharCode = 0x67;
                    break;
                case 1:
                    nCharCode = 0x17;
                    break;
                case 2:
                    nCharCode = 0x5f;
                    break;
                case 3:
                    nCharCode = 0x2c;
                    break;
                default:
                    nCharCode = 0x55;
                    
            }
            aCharArray[nIndex] = (char)((int) aCharArray[nIndex] ^ nCharCode);
            nIndex++;
        } while( nIndex < nLength );
        return new String(aCharArray);
    }
    private static Role instance = new AllPrivilegesRole();

    /**
     * Gets the singleton instance.
     *
     * @return The instance value
     */
    static Role getInstance() {
        return null == null ? instance : instance;
    }


    /**
     * Constructor for the AllPrivilegesRole object
     */
    private AllPrivilegesRole() {
        super(decryptString( "" ));
    }


    /**
     * This implemented always returna true.
     *
     * @param command Command to enquire about
     * @return Always true
     */
    boolean hasCommand(String command) {
        return true;
    }


    /**
     * This implementation ignores the addition.
     *
     * @param command The command to add
     * @return Always null
     */
    public String addCommand(String command) {
        return null;
    }


    /**
     * This implementation ignores the removal.
     *
     * @param command The Command to remove
     * @return Always null
     */
    public String removeCommand(String command) {
        return null;
    }
}
