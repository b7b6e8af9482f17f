package com.lordarex.serialPortCommunication.rxview_consolecom_old;

/**
 * Single-character codes exchanged with the panel and passed to the response handler.
 */
public enum ReceiveEnumRxOld {
    DO_NOTHING('a'),             // Do nothing command
    READY('r'),              // Ready command
    EXPOSE('e'),            // Expose command
    EXPOSE_RELEASE('x'),
    INTERLOCK_INFO('i'),
    EXPOSE_SUCCESS('s'),    // Successful expose command
    EXPOSE_UNSUCCESS('u'),  // Unsuccessful expose command
    INTERLOCK('w'),
    LONG_EXPOSURE('l'),
    UNKNOWN('?'),         // Unknown command
    INTERLOCK_FAILED('f'), // Interlock failed command
    GENERATOR_OFF('g'),    // Generator off command
    LBD_ON('0'),
    LBD_OFF('1');           // on off lbd

    private final char code;

    ReceiveEnumRxOld(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    /**
     * Never returns null; any byte without a code gives UNKNOWN. Bytes 0 and 1 map to UNKNOWN too,
     * since LBD codes are the characters '0' and '1'.
     */
    public static ReceiveEnumRxOld fromByte(byte b) {
        for (ReceiveEnumRxOld rx : values()) {
            if (rx.code == (char) b) {
                return rx;
            }
        }
        return UNKNOWN; // Return UNKNOWN if no match is found
    }
}
