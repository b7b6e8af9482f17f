/*
 * Wraps jSerialComm stop-bit constants in an enum, passed through getValue; only one stop bit is
 * offered.
 */
package com.lordarex.serialPortCommunication;

import com.fazecast.jSerialComm.SerialPort;

public enum StopBits {
    STOP_BITS1(SerialPort.ONE_STOP_BIT);

    private final int val;

    StopBits(int val) {
        this.val = val;
    }

    public int getValue() {
        return val;
    }
}
