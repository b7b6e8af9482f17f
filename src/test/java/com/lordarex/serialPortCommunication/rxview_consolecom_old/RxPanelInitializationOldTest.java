/*
 * Exercises RxPanelInitializationOld against the fake panel: the port listing, startup through
 * Main, and the FAULT interlock check during initialize for healthy, faulted, generator-off and
 * silent panels. It also covers the expose sequence, LBD switching with its 60 s timer, and
 * disconnect. Each case shapes the panel's answers by swapping the status supplier.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import com.lordarex.Main;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RxPanelInitializationOldTest extends FakePanelTest {

    @Test
    void onlyComPortsAreListedAsNumbers() {
        // Of ttyS0, COM3 and COMX, only COM3 yields a port number.
        assertEquals(List.of(3), panel.getAvailablePorts());
    }

    @Test
    void startSetsXrayModeOnAHealthyPanelAndShowsEveryResponse() throws InterruptedException {
        PrintStream console = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Standard output is captured so that printed responses can be checked, and it is restored
        // in finally even if an assertion fails.
        System.setOut(new PrintStream(shown, true));
        try {
            Main.main(new String[0]);
            // A healthy panel at startup gets one FAULT check followed by RGMEN.
            assertEquals(List.of("FAULT", "RGMEN"), frames);
            send("r");
            for (int i = 0; i < 50 && !shown.toString().contains("READY"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
        }
        assertTrue(shown.toString().contains("READY"));
    }

    @Test
    void aFaultOrGeneratorOffIsReportedAndThePortClosed() throws InterruptedException {
        // A 0 first byte is reported as overvoltage alone.
        status = () -> new byte[]{0, 1, 1, 1, 1, 0};
        panel.initialize(3);
        InterlockFaults faults = (InterlockFaults) nextResponse();
        assertTrue(faults.overvoltage);
        assertFalse(faults.filament || faults.thermal || faults.rotor || faults.overcurrent || faults.gos);
        assertFalse(open);
        assertFalse(ReceiveCommandRxOld.getInstance().isReading);
        // After a fault, nothing follows the FAULT check.
        assertEquals(List.of("FAULT"), frames);

        // All six bytes set give GENERATOR_OFF and then an InterlockFaults with gos set.
        status = () -> new byte[]{1, 1, 1, 1, 1, 1};
        panel.initialize(3);
        expectResponse(ReceiveEnumRxOld.GENERATOR_OFF);
        assertTrue(((InterlockFaults) nextResponse()).gos);
        assertFalse(open);
    }

    @Test
    void aPortThatIsNotListedIsNotOpened() {
        panel.initialize(5);
        assertFalse(open);
        assertTrue(frames.isEmpty());
    }

    @Test
    void aPanelThatNeverAnswersFailsAfterThreeAttemptsAndAnAnswerToTheThirdPasses() throws InterruptedException {
        // With no reply, three FAULT attempts are made, INTERLOCK_FAILED is reported and the port
        // is closed.
        status = () -> null;
        panel.initialize(3);
        assertEquals(List.of("FAULT", "FAULT", "FAULT"), frames);
        expectResponse(ReceiveEnumRxOld.INTERLOCK_FAILED);
        assertFalse(open);

        frames.clear();
        // The size is checked after the frame is added, so the first two FAULTs (sizes 1 and 2) go
        // unanswered and the third (size 3) gets HEALTHY.
        status = () -> frames.size() < 3 ? null : HEALTHY;
        panel.initialize(3);
        assertEquals(List.of("FAULT", "FAULT", "FAULT", "RGMEN"), frames);
        assertTrue(open);
    }

    @Test
    void exposeSendsXposeAfterTwoHealthyChecks() throws InterruptedException {
        panel.initialize(3);
        frames.clear();
        panel.handleExpose();
        // LBD is switched off first, and XPOSE follows only after a FAULT check before READY and
        // another after it.
        assertEquals(List.of("LBDV\0", "FAULT", "READY", "FAULT", "XPOSE"), frames);
        expectResponse(ReceiveEnumRxOld.LBD_OFF);
    }

    @Test
    void noAnswerOrAFaultAtTheSecondCheckSendsNoXpose() throws InterruptedException {
        panel.initialize(3);
        // The second FAULT, sent after READY, goes unanswered; up to 5 s of polling then waits for
        // DFALT.
        status = () -> frames.contains("READY") ? null : HEALTHY;
        panel.handleExpose();
        assertFalse(frames.contains("XPOSE"));
        for (int i = 0; i < 50 && !frames.contains("DFALT"); i++) {
            Thread.sleep(100); // the ready window ends 12 s after READY
        }
        assertTrue(frames.contains("DFALT"));

        frames.clear();
        // A fault at the second check still lets READY through but blocks XPOSE.
        status = () -> frames.contains("READY") ? new byte[]{0, 1, 1, 1, 1, 0} : HEALTHY;
        panel.handleExpose();
        assertTrue(frames.contains("READY"));
        assertFalse(frames.contains("XPOSE"));
    }

    @Test
    void lbdIsSwitchedOnAndOffAndOffIsReportedWithThePortClosed() throws InterruptedException {
        panel.initialize(3);
        frames.clear();
        panel.handleLbd(true);
        assertEquals(List.of("LBDV\1"), frames);
        panel.handleLbd(false);
        assertEquals(List.of("LBDV\1", "LBDV\0"), frames);
        expectResponse(ReceiveEnumRxOld.LBD_OFF);
        // Re-enabled at 2.5 s, nothing may arrive for the next 58.5 s, so a leftover timer from
        // the first switch-on, due at 60 s, would break this test.
        Thread.sleep(2500);
        panel.handleLbd(true); // a new 60 s, not the rest of the first
        assertNull(responses.poll(58500, TimeUnit.MILLISECONDS));
        expectResponse(ReceiveEnumRxOld.LBD_OFF);
        assertEquals(List.of("LBDV\1", "LBDV\0", "LBDV\1", "LBDV\0"), frames);

        // Once disconnected, switching LBD on writes nothing but still reports LBD_OFF.
        panel.disconnect();
        frames.clear();
        panel.handleLbd(true);
        assertTrue(frames.isEmpty());
        expectResponse(ReceiveEnumRxOld.LBD_OFF);
    }

    @Test
    void disconnectClosesThePortAndStopsReadingAndMayBeRepeated() throws InterruptedException {
        panel.initialize(3);
        panel.disconnect();
        assertFalse(open);
        // The reader must end within 1 s of disconnect, and a second disconnect leaves the port
        // closed without error.
        ReceiveCommandRxOld.getInstance().readDataThread.join(1000);
        assertFalse(ReceiveCommandRxOld.getInstance().readDataThread.isAlive());
        panel.disconnect();
        assertFalse(open);
    }
}
