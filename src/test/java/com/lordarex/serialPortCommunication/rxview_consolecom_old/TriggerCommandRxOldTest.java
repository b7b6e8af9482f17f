package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggerCommandRxOldTest extends FakePanelTest {
    private final TriggerCommandRxOld trigger = TriggerCommandRxOld.getInstance();

    @Test
    void exposureSettingsBuckyAndDefaultStateReachThePort() {
        panel.initialize(3);
        frames.clear();
        trigger.setKv((byte) 80);
        trigger.setMa((byte) 1, (byte) -1);
        trigger.setExpTime((byte) 2, (byte) 3, 'S');
        trigger.toggleBucky();
        trigger.defaultState(port);
        assertEquals(List.of("VSRK\u0050", "FIL\u0001\u00ff", "TR\u0002\u0003S", "RASB", "DFALT"), frames);
    }

    @Test
    void aClosedPortIsSentNothing() {
        panel.initialize(3);
        panel.disconnect();
        frames.clear();
        trigger.setKv((byte) 80);
        trigger.toggleBucky();
        trigger.defaultState(port);
        assertTrue(frames.isEmpty());
    }
}
