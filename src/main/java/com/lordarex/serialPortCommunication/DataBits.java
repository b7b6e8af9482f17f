/*
 * Enumerates the serial data-bit counts 5 to 8. getValue gives the count, and fromValue finds the
 * constant by linear search, throwing IllegalArgumentException for any other count, such as 9.
 */
package com.lordarex.serialPortCommunication;

public enum DataBits {
    DATA_BITS5(5),
    DATA_BITS6(6),
    DATA_BITS7(7),
    DATA_BITS8(8);

    private final int val;

    DataBits(int val) {
        this.val = val;
    }

    public int getValue() {
        return val;
    }

    public static DataBits fromValue(int value) {
        for (DataBits dataBits : values()) {
            if (dataBits.getValue() == value) {
                return dataBits;
            }
        }
        throw new IllegalArgumentException("Invalid dataBits rate: " + value);
    }
}
