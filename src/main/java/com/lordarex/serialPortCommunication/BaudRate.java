/*
 * Lists the supported serial line speeds with their numeric rate; only 9600 is defined.
 */
package com.lordarex.serialPortCommunication;

public enum BaudRate {
    B9600(9600);

    private final int val;

    BaudRate(int val) {
        this.val = val;
    }

    public int getValue() {
        return val;
    }
}
