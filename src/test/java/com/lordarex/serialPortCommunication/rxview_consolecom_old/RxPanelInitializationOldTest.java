package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RxPanelInitializationOldTest extends FakePanelTest {

    @Test
    void onlyComPortsAreListedAsNumbers() {
        assertEquals(List.of(3), panel.getAvailablePorts());
    }
}
