package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReceiveCommandRxOldTest extends FakePanelTest {
    private final ReceiveCommandRxOld receive = ReceiveCommandRxOld.getInstance();

    @Test
    void repliesReachTheHandlerAndUnsuccessStopsReading() throws InterruptedException {
        panel.initialize(3);
        send("r");
        expectResponse(ReceiveEnumRxOld.READY);
        send("e");
        expectResponse(ReceiveEnumRxOld.EXPOSE);
        send("s");
        expectResponse(ReceiveEnumRxOld.EXPOSE_SUCCESS);
        send("u");
        expectResponse(ReceiveEnumRxOld.EXPOSE_UNSUCCESS);
        receive.readDataThread.join(1000);
        assertFalse(receive.readDataThread.isAlive());
    }

    @Test
    void releaseChecksTheInterlocksAgainAndReadingGoesOn() throws InterruptedException {
        panel.initialize(3);
        Thread firstReader = receive.readDataThread;
        frames.clear();
        send("x");
        expectResponse(ReceiveEnumRxOld.EXPOSE_RELEASE);
        for (int i = 0; i < 50 && receive.readDataThread == firstReader; i++) {
            Thread.sleep(100);
        }
        assertTrue(frames.contains("FAULT"));
        send("r");
        expectResponse(ReceiveEnumRxOld.READY);
    }

    @Test
    void aCodeTenSecondsAfterReadyGivesLongExposureAndXrayMode() throws InterruptedException {
        panel.initialize(3);
        send("r");
        expectResponse(ReceiveEnumRxOld.READY);
        Thread.sleep(100);
        receive.startTimeMillis -= 10000;
        frames.clear();
        send("?");
        expectResponse(ReceiveEnumRxOld.LONG_EXPOSURE);
        assertTrue(frames.contains("RGMEN"));
    }
}
