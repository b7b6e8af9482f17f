/*
 * Test base for the old RX panel classes. Before each test it stubs one mocked port and the static
 * port listing, and points the ReceiveCommandRxOld singleton's response handler at a blocking
 * queue. Subclasses then drive the RxPanelInitializationOld singleton against that port.
 * Everything the panel writes lands in frames. A FAULT reply travels through a delayed thread into
 * the input deque, which the panel's reader drains through readBytes. Both singletons outlive a
 * test, so unplug has to disconnect before the static mock is closed.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import com.fazecast.jSerialComm.SerialPort;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

/**
 * Stands a mocked jSerialComm port, listed as COM3 beside ttyS0 and COMX, at the serial line: it
 * keeps each frame written to it as text, answers FAULT 50 ms later with 'w' and the bytes that
 * status gives (nothing when it gives null), and hands the chunks queued with send to the reads
 * one at a time.
 */
abstract class FakePanelTest {
    /**
     * Six interlock bytes that the panel code treats as healthy; the tests show that a 0 first
     * byte is reported as overvoltage and a 1 sixth byte as generator off.
     */
    static final byte[] HEALTHY = {1, 1, 1, 1, 1, 0};

    final RxPanelInitializationOld panel = RxPanelInitializationOld.getInstance();
    final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * Filled by the receive handler on its read thread; a blocking queue lets the test thread wait
     * for each decoded reply.
     */
    final BlockingQueue<Object> responses = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread swaps it while panel threads call it; a supplier that
     * returns null leaves FAULT unanswered.
     */
    volatile Supplier<byte[]> status = () -> HEALTHY;
    /**
     * Flipped by the open and close stubs on panel threads and read by the tests.
     */
    volatile boolean open;
    SerialPort port;
    /**
     * ArrayDeque is not thread-safe, and delayed sends and the reader touch it at once, so every
     * access locks on it.
     */
    private final Deque<byte[]> input = new ArrayDeque<>();
    private MockedStatic<SerialPort> serialPorts;

    @BeforeEach
    void plugIn() {
        // A stub-only mock records no invocations, so reader loops that poll it do not pile up
        // call history.
        port = mock(SerialPort.class, withSettings().stubOnly());
        when(port.getSystemPortName()).thenReturn("COM3");
        when(port.openPort()).then(call -> open = true);
        // The assignment yields false, and negating it makes closePort report success while
        // marking the port closed.
        when(port.closePort()).then(call -> !(open = false));
        when(port.isOpen()).then(call -> open);
        // Only the head chunk's length is reported, so each read takes one chunk: with "r" and "e"
        // queued it reports 1, not 2.
        when(port.bytesAvailable()).then(call -> {
            synchronized (input) {
                return input.isEmpty() ? 0 : input.peek().length;
            }
        });
        when(port.readBytes(any(), anyInt())).then(call -> read(call.getArgument(0), call.getArgument(1)));
        when(port.getOutputStream()).thenReturn(new OutputStream() {
            @Override
            public void write(int b) {
                // Routing a single byte through the array write makes it a frame of its own.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                String frame = new String(b, off, len, StandardCharsets.ISO_8859_1);
                frames.add(frame);
                // Only an exact FAULT frame is answered, and status runs on the writing thread
                // before the delay, so a blocking supplier holds up that writer.
                byte[] reply = frame.equals("FAULT") ? status.get() : null;
                if (reply != null) { // 50 ms later, as a panel answers: reading has paused by then
                    CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS, task -> new Thread(task).start())
                            .execute(() -> send("w" + new String(reply, StandardCharsets.ISO_8859_1)));
                }
            }
        });
        // Two ports with other names surround COM3 so that listing and filtering by name are
        // exercised.
        SerialPort[] listed = {named("ttyS0"), port, named("COMX")};
        // Mockito static mocks apply only on the thread that created them.
        serialPorts = mockStatic(SerialPort.class);
        serialPorts.when(SerialPort::getCommPorts).thenReturn(listed);
        serialPorts.when(() -> SerialPort.getCommPort("COM3")).thenReturn(port);
        // The singleton keeps this handler until the next test replaces it.
        ReceiveCommandRxOld.getInstance().setResponseHandler(responses::add);
    }

    @AfterEach
    void unplug() throws InterruptedException {
        // The singleton panel must be closed before the static mock goes, or its threads would
        // carry into the next test.
        panel.disconnect();
        Thread.sleep(100); // lets this test's read threads see it
        serialPorts.close();
    }

    /**
     * Each call queues one chunk, and reads hand chunks out in order.
     */
    void send(String chunk) {
        synchronized (input) {
            input.add(chunk.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Returns null if nothing arrives within 5 s, which makes expectResponse fail.
     */
    Object nextResponse() throws InterruptedException {
        return responses.poll(5, TimeUnit.SECONDS);
    }

    void expectResponse(Object expected) throws InterruptedException {
        assertEquals(expected, nextResponse());
    }

    /**
     * Returns 0 when nothing is queued. A chunk longer than length is split and its rest goes back
     * to the front: for a 7-byte "w" status reply read with length 1, 'w' is returned and 6 bytes
     * stay at the head.
     */
    private int read(byte[] buffer, int length) {
        synchronized (input) {
            byte[] chunk = input.poll();
            if (chunk == null) {
                return 0;
            }
            int n = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, 0, n);
            if (n < chunk.length) {
                input.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            }
            return n;
        }
    }

    /**
     * Only the name is stubbed; these ports are never opened.
     */
    private static SerialPort named(String name) {
        SerialPort other = mock(SerialPort.class);
        when(other.getSystemPortName()).thenReturn(name);
        return other;
    }
}
