/*
 * Carries the result of an interlock check as six public flags, each true when that interlock
 * reports a fault. hasAnyFault is true if at least one is set, and toString lists all six for
 * logging.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

public class InterlockFaults {
    public boolean overvoltage;
    public boolean filament;
    public boolean thermal;
    public boolean rotor;
    public boolean overcurrent;
    public boolean gos;

    public boolean hasAnyFault() {
        return overvoltage || filament || thermal || rotor || overcurrent || gos;
    }

    @Override
    public String toString() {
        return "InterlockFaults{" +
                "overvoltage=" + overvoltage +
                ", filament=" + filament +
                ", thermal=" + thermal +
                ", rotor=" + rotor +
                ", overcurrent=" + overcurrent +
                ", gos=" + gos +
                '}';
    }
}
