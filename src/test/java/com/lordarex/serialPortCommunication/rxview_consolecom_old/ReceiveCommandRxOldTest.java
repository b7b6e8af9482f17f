/*
 * Drives the ReceiveCommandRxOld reader through the fake panel. Each test opens COM3 with
 * panel.initialize(3), queues single reply characters with send and waits for the decoded enum on
 * responses. The tests cover reply letters mapping to enums, 'u' ending the reader, and 'x'
 * causing a new FAULT check while the first reader is stopped, with a later reader still decoding.
 * They also check that a code arriving 10 s after start yields LONG_EXPOSURE and RGMEN, and that
 * the old reader ends.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
        send("s\0"); // a code with a byte after it
        expectResponse(ReceiveEnumRxOld.EXPOSE_SUCCESS);
        send("u");
        expectResponse(ReceiveEnumRxOld.EXPOSE_UNSUCCESS);
        // The join waits at most 1 s before the reader must have ended.
        receive.readDataThread.join(1000);
        assertFalse(receive.readDataThread.isAlive());
    }

    @Test
    void releaseChecksTheInterlocksAgainWithReadingStoppedAndReadingGoesOn() throws InterruptedException {
        panel.initialize(3);
        Thread firstReader = receive.readDataThread;
        AtomicBoolean firstReaderStopped = new AtomicBoolean();
        // The reply is held until the first reader has ended, and the result is recorded, so the
        // test proves the check ran with reading stopped.
        status = () -> {
            try {
                firstReader.join(1000); // answered once the first reader has stopped
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            firstReaderStopped.set(!firstReader.isAlive());
            return HEALTHY;
        };
        frames.clear();
        send("x");
        expectResponse(ReceiveEnumRxOld.EXPOSE_RELEASE);
        // Polls up to 50 × 100 ms = 5 s for a new reader thread to replace the first.
        for (int i = 0; i < 50 && receive.readDataThread == firstReader; i++) {
            Thread.sleep(100);
        }
        assertTrue(frames.contains("FAULT"));
        assertTrue(firstReaderStopped.get());
        send("r");
        expectResponse(ReceiveEnumRxOld.READY);
    }

    @Test
    void aCodeTenSecondsAfterReadyGivesLongExposureAndXrayModeAndOneReaderGoesOn() throws InterruptedException {
        panel.initialize(3);
        send("r");
        expectResponse(ReceiveEnumRxOld.READY);
        // Gives the reader time to finish with READY before startTimeMillis is overwritten.
        Thread.sleep(100);
        receive.startTimeMillis = 0; // as at start, before any READY or EXPOSE
        frames.clear();
        send("w");
        // With the start time at 0, a 'w' yields no response within 500 ms and no RGMEN.
        assertNull(responses.poll(500, TimeUnit.MILLISECONDS));
        assertFalse(frames.contains("RGMEN"));

        // Places the start 10 s in the past, so the next code counts as arriving that long after
        // it.
        receive.startTimeMillis = System.currentTimeMillis() - 10000;
        Thread firstReader = receive.readDataThread;
        send("?");
        expectResponse(ReceiveEnumRxOld.LONG_EXPOSURE);
        assertTrue(frames.contains("RGMEN"));
        firstReader.join(1000);
        assertFalse(firstReader.isAlive());
    }
}
