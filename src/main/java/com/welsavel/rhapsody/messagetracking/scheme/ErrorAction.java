/*
 * Immutable pairing of an error type with the action to take for it and, only for a reroute
 * action, the destination to reroute to. The constructors check this pairing before any field is
 * assigned, so every instance that exists satisfies it. equals and hashCode compare all three
 * values, which lets instances be compared across configurations or used as map keys.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

public class ErrorAction {

    private final ErrorType errorType;
    private final ActionType actionType;
    private final String rerouteDestination;

    public ErrorAction(ErrorType errorType, ActionType actionType) {
        this(errorType, actionType, null);
    }

    /**
     * Both types must be non-null. REROUTE_TO_COMM_POINT requires a non-null destination, and
     * every other action requires a null one, so calling the two-argument constructor with a
     * reroute action throws IllegalArgumentException.
     */
    public ErrorAction(ErrorType errorType, ActionType actionType, String rerouteDestination) {
        if (errorType == null) {
            throw new NullPointerException(ENC(""));
        }
        if (actionType == null) {
            throw new NullPointerException(ENC(""));
        }
        if ((actionType == ActionType.REROUTE_TO_COMM_POINT) && (rerouteDestination == null)) {
            throw new IllegalArgumentException(
                    ENC("") +
                    actionType + "");
        }
        else if ((actionType != ActionType.REROUTE_TO_COMM_POINT) && (rerouteDestination != null)) {
            throw new IllegalArgumentException(
                    ENC("") +
                    actionType + "");
        }
        this.errorType = errorType;
        this.actionType = actionType;
        this.rerouteDestination = rerouteDestination;
    }

    public ErrorType getErrorType() {
        return this.errorType;
    }

    public ActionType getActionType() {
        return this.actionType;
    }

    public String getRerouteDestination() {
        return this.rerouteDestination;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(ENC("")).append(getErrorType());
        buffer.append(ENC("")).append(getActionType());
        buffer.append(ENC("")).append(getRerouteDestination());
        buffer.append("");

        return buffer.toString();
    }

    public boolean equals(Object object) {
        if (!(object instanceof ErrorAction)) {
            return false;
        }

        ErrorAction other = (ErrorAction)object;

        // Error and action types are compared with ==, so equality relies on each type value being
        // a single shared instance.
        return (((getErrorType() == other.getErrorType()) && (getActionType() == other.getActionType())) && valuesEqual(getRerouteDestination(), other.getRerouteDestination()));
    }

    /**
     * Null-safe comparison: two null destinations count as equal.
     */
    private boolean valuesEqual(String value1, String value2) {
        return (value1 == null) ? (value2 == null) : value1.equals(value2);
    }

    public int hashCode() {
        int seed = 17;
        // The destination is mixed in only when present, which keeps the hash consistent with
        // equals for null destinations; with no destination the result is 23273 + 37 *
        // errorTypeHash + actionTypeHash.
        seed = (37 * seed) + getErrorType().hashCode();
        seed = (37 * seed) + getActionType().hashCode();
        if (getRerouteDestination() != null) {
            seed = (37 * seed) + getRerouteDestination().hashCode();
        }
        return seed;
    }

    /**
     * XORs each character with one of five fixed characters, chosen by position modulo 5; empty
     * input is returned unchanged.
     */
    private static final String ENC(String str) {
        if (str.length() == 0) return str;
        int n = 0;

        char[] plainArray = str.toCharArray();
        for (boolean flag = false; !flag || n < plainArray.length; n++) {
            int c = switch (n % 5) {
                case 0 -> '\u0011';
                case 1 -> 'u';
                case 2 -> 'T';
                case 3 -> ',';
                default -> 'O';
            };
            plainArray[n] = (char)(plainArray[n] ^ c);
            flag = true;
        }

        return new String(plainArray);
    }
}
