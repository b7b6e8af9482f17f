/*
 * Reads and interprets the RX panel's replies on a jSerialComm port and drives the ready and
 * expose sequence through TriggerCommandRxOld. getInterlocks sends a request and polls the port
 * itself for six status bytes, returning true only when a reply was recognised and no interlock
 * reports a fault. readDataFromCom instead runs a background thread that decodes every byte into a
 * ReceiveEnumRxOld and passes it to commandExecuteAsync, which reports to responseHandler and may
 * re-check interlocks or restart the reader. The ready, release and interlock-info paths clear
 * isReading before calling getInterlocks, so both readers do not take bytes from the port at once.
 * The reader, the async tasks and the ready timer share isReading, cancelTheRead, startTimeMillis,
 * interlockFlag and the ready and expose flags, and responseHandler must be set before anything
 * reports.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveCommandRxOld {

    /**
     * Created on the first getInstance call; every caller then shares this instance and its state.
     */
    private static ReceiveCommandRxOld instance =null;

    public static ReceiveCommandRxOld getInstance() {
        if (instance == null) {
            instance = new ReceiveCommandRxOld();
        }
        return instance;
    }

    private final TriggerCommandRxOld triggerCommand = TriggerCommandRxOld.getInstance();
    private final Logger logger = LoggerFactory.getLogger(ReceiveCommandRxOld.class);

    /**
     * Set once the panel has announced an interlock reply, by 'r', a 'w' header or a seven-byte
     * chunk; getInterlocks stops retrying once it is true.
     */
    public boolean interlockFlag; // To track interlock command
    /**
     * Counts down from 6 as status bytes 0 or 1 arrive, and the value after decrementing selects
     * which interlock the byte belongs to.
     */
    private int interlockCount;   // Count remaining interlock bytes

    /**
     * Sends the interlock request up to 3 times and waits up to 2000 ms per attempt. Each local
     * ok flag starts true and stays true when its status byte is non-zero, except GOS, which is
     * ok when its byte is zero.
     */
    public boolean getInterlocks(SerialPort comPort){
        // healthy stays false unless the check below sets it, so a reply that is never recognised
        // returns false.
        boolean healthy = false, filamentOk=true, thermalOk=true, rotorOk=true, overvoltageOk=true, overcurrentOk=true, gosOk=true;

        int faultCheckCounter = 0;
        while (faultCheckCounter < 3) {
            faultCheckCounter++;
            triggerCommand.getInterlocks(comPort);
            logger.info("requested interlocks, attempt {}", faultCheckCounter);
            long startTime = System.currentTimeMillis();
            // Reset for each attempt, so a partial reply from an earlier attempt does not carry
            // over.
            interlockFlag = false;
            interlockCount = 6;

            // Polls without pausing until 2000 ms have passed since the request or a recognised
            // reply breaks out.
            while (System.currentTimeMillis() - startTime < 2000) {
                int bytesAvailable = comPort.bytesAvailable();
                if (bytesAvailable <= 0)
                    continue;

                byte[] buffer = new byte[bytesAvailable];
                int numRead = comPort.readBytes(buffer, buffer.length);

                // This completion check runs only after a further chunk has been read, and that
                // chunk is then not processed.
                if (interlockCount <= 0 && interlockFlag) {
                    logger.info("Interlock check complete.");
                    break;
                }

                if (numRead <= 0)
                    continue;

                logger.info("Read bytes: {}", Arrays.toString(buffer));

                // Scans byte by byte: 'r' arms the flag and restarts the countdown, and each byte
                // equal to 0 or 1 decrements it and is assigned by the new count. After 'r', the
                // bytes 1 1 1 1 1 0 give counts 5 down to 0 and land on overvoltage, filament,
                // thermal, rotor, overcurrent and GOS, all ok; a seventh status byte drives the
                // count to -1 and is only logged. Bytes 0 or 1 are counted even before any 'r'.
                for (int i = 0; i < numRead; i++) {
                    if (buffer[i] == ReceiveEnumRxOld.READY.getCode()) {
                        interlockFlag = true;
                        interlockCount = 6;
                        logger.info("Received 'r': reset interlock counter");
                    }

                    if (buffer[i] == 0 || buffer[i] == 1) {
                        interlockCount--;
                        switch (interlockCount) {
                            case 0 -> gosOk = (buffer[i]==0);
                            case 1 -> overcurrentOk = (buffer[i] !=0);
                            case 2 -> rotorOk = (buffer[i] !=0);
                            case 3 -> thermalOk = (buffer[i] !=0);
                            case 4 -> filamentOk = (buffer[i] !=0);
                            case 5 -> overvoltageOk = (buffer[i] !=0);
                            default -> logger.info("Unexpected interlock count: {}", interlockCount);
                        }
                        logger.info("Interlock count: {}", interlockCount);
                    }
                }

                // A chunk of exactly seven bytes is taken as a header followed by the six status
                // bytes in countdown order, whatever its first byte is. These assignments override
                // any made by the scan above, and the wait ends.
                if (buffer.length == 7) {
                    interlockFlag = true;
                    if (buffer[0] == ReceiveEnumRxOld.INTERLOCK.getCode()) {
                        logger.info("Interlock: ");
                        interlockFlag = true;
                    }
                    overvoltageOk = (buffer[1] !=0);
                    filamentOk = (buffer[2] !=0);
                    thermalOk = (buffer[3] !=0);
                    rotorOk = (buffer[4] !=0);
                    overcurrentOk = (buffer[5] !=0);
                    gosOk = (buffer[6]==0);
                    break;
                }

                // buffer[0] is in range because a chunk is only read when at least one byte is
                // available. A chunk starting with the INTERLOCK code arms the flag and restarts
                // the countdown; otherwise a chunk of exactly six bytes, once armed, is read as
                // the six status bytes.
                if (buffer[0] == ReceiveEnumRxOld.INTERLOCK.getCode()) {
                    logger.info("Interlock: ");
                    interlockFlag = true;
                    interlockCount = 6;
                } else if (buffer.length == 6 && interlockFlag) {
                    overvoltageOk = (buffer[0] !=0);
                    filamentOk = (buffer[1] !=0);
                    thermalOk = (buffer[2] !=0);
                    rotorOk = (buffer[3] !=0);
                    overcurrentOk = (buffer[4] !=0);
                    gosOk = (buffer[5]==0);
                    break;
                }
            }

            // Any arming ends the retries even if fewer than six status bytes arrived; the missing
            // ones keep their earlier values.
            if (interlockFlag) break;
            logger.info("Interlock attempt {} failed.", faultCheckCounter);
        }

        // After three unarmed attempts only INTERLOCK_FAILED is reported here and healthy stays
        // false.
        if (!interlockFlag) {
            logger.info("Failed to retrieve interlocks after 3 attempts. Exiting.");
            responseHandler.accept(ReceiveEnumRxOld.INTERLOCK_FAILED);
        } else {
            logger.info("all faults: {} {} {} {} {} {}", filamentOk, thermalOk, rotorOk, overvoltageOk, overcurrentOk, gosOk);
            // All five ok with a non-zero GOS byte reports GENERATOR_OFF; gosOk is then false, so
            // the fault step below also reports a GOS fault, disconnects and returns false.
            if (filamentOk && thermalOk && rotorOk && overvoltageOk && overcurrentOk && !gosOk) {
                logger.info("Generator is not ON.");
                responseHandler.accept(ReceiveEnumRxOld.GENERATOR_OFF);
            }
            // The return value is true when any local flag is set and no fault is reported below.
            // initialize, setReadyState and setExposeState proceed on true.
            if (filamentOk || thermalOk || rotorOk || overvoltageOk || overcurrentOk || gosOk) {
                logger.info("Detected Faults:");
                logger.info("Overvoltage: {}", !overvoltageOk);
                logger.info("Filament: {}", !filamentOk);
                logger.info("Thermal: {}", !thermalOk);
                logger.info("Rotor: {}", !rotorOk);
                logger.info("Overcurrent: {}", !overcurrentOk);
                logger.info("GOS: {}", !gosOk);
                healthy = true;
            }
            // healthy is still false only when every local flag is false; the port is then closed
            // and INTERLOCK_FAILED reported, and the fault step below reports all six faults as
            // well.
            if (!healthy) {
                RxPanelInitializationOld.getInstance().disconnect();
                responseHandler.accept(ReceiveEnumRxOld.INTERLOCK_FAILED);
            }
        }
        // The reported faults are the inverse of the local flags, so a field is true when its byte
        // was zero, or non-zero for GOS. Any reported fault is passed to the handler, the port is
        // closed and false is returned.
        InterlockFaults faultInfo = new InterlockFaults();
        faultInfo.overvoltage = !overvoltageOk;
        faultInfo.filament = !filamentOk;
        faultInfo.thermal = !thermalOk;
        faultInfo.rotor = !rotorOk;
        faultInfo.overcurrent = !overcurrentOk;
        faultInfo.gos = !gosOk;
        // This step also runs after an unrecognised reply, when the flags hold their defaults or
        // values from bytes counted without arming.
        if (faultInfo.hasAnyFault()) {
            logger.info("Detected Faults: {}", faultInfo);
            responseHandler.accept(faultInfo);
            RxPanelInitializationOld.getInstance().disconnect();
            healthy = false;
        }

        return healthy;
    }

    /**
     * Stop flag shared by every reader thread and several async paths; clearing it makes all
     * running readers exit at their next check.
     */
    public volatile boolean isReading = false;
    /**
     * Last decoded byte, written on the reader thread and set back to null after each chunk.
     */
    private ReceiveEnumRxOld command;
    /**
     * Set by cancelling commands and cleared by READY; while true, the long-exposure timing in
     * commandExecuteAsync is skipped.
     */
    private boolean cancelTheRead = false;
    /**
     * Time of the last READY or EXPOSE byte; zero means no clock has started.
     */
    long startTimeMillis = 0;
    /**
     * Each reader compares itself to this field, which is how assigning a new thread retires the
     * older ones.
     */
    volatile Thread readDataThread;

    /**
     * Each call starts a new thread. All such threads stop on the shared isReading flag or when
     * the port is closed, and each stops once a later call has started its own.
     */
    public void readDataFromCom(SerialPort comPort) {
        // Set before the thread starts so its first loop check passes; this also re-enables
        // reading after a caller cleared the flag.
        isReading = true;

        readDataThread = new Thread(() -> {
            while (isReading && readDataThread == Thread.currentThread()) {
                if (!isReading) {
                    logger.info("Read thread is stopping.");
                    return;
                }
                // A closed port, such as after disconnect, ends this reader and clears isReading
                // for every other reader too.
                if (comPort.isOpen()) {
                    try {
                        int bytesAvailable = comPort.bytesAvailable();
                        if (bytesAvailable > 0) {
                            byte[] buffer = new byte[bytesAvailable];
                            int numRead = comPort.readBytes(buffer, buffer.length);
                            if (numRead > 0) {
                                logger.info("Read bytes: {}", Arrays.toString(buffer));
                                for (int i = 0; i < numRead; i++) {
                                    // Every byte is decoded, may change state and is dispatched
                                    // after the switch. Bytes without a code decode to UNKNOWN.
                                    command = ReceiveEnumRxOld.fromByte(buffer[i]);
                                    // State changes run here on the reader thread before dispatch:
                                    // cancelling commands set cancelTheRead, READY restarts the
                                    // clock and clears it, EXPOSE restarts the clock only,
                                    // EXPOSE_UNSUCCESS also stops reading, and INTERLOCK arms
                                    // interlockFlag. For example, 'r' then 'e' leaves the clock at
                                    // the time of 'e' with cancelling off.
                                    switch (command) {
                                        case DO_NOTHING -> {
                                            logger.info("Received DO_NOTHING command.");
                                            cancelTheRead = true;
                                        }
                                        case INTERLOCK_INFO -> {
                                            cancelTheRead = true;
                                            logger.info("Received INTERLOCK_INFO command.");
                                        }
                                        case EXPOSE_SUCCESS -> {
                                            cancelTheRead = true;
                                            logger.info("Received Expose Success command.");
                                        }
                                        case EXPOSE_UNSUCCESS -> {
                                            cancelTheRead = true;
                                            isReading = false;
                                            logger.info("Received EXPOSE_FAIL command.");
                                        }
                                        case READY -> {
                                            startTimeMillis = System.currentTimeMillis();
                                            cancelTheRead = false;
                                            logger.info("Received READY command.");
                                        }
                                        case EXPOSE -> {
                                            startTimeMillis = System.currentTimeMillis();
                                            logger.info("Received EXPOSE command.");
                                        }
                                        case EXPOSE_RELEASE -> {
                                            cancelTheRead = true;
                                            logger.info("Received Exposure Done and Releasing.");
                                        }
                                        case INTERLOCK -> {
                                            interlockFlag = true;
                                            logger.info("Received INTERLOCK command.");
                                        }
                                        default -> {
                                            logger.info("Unknown command received: {}", command);
                                        }
                                    }
                                    // Dispatch runs asynchronously so polling continues.
                                    commandExecuteAsync(comPort, command);
                                }
                            }
                        }
                        command = null; // Reset command after processing
                    } catch (Exception e) {
                        // Any exception while reading closes the port through disconnect, which
                        // clears isReading so the check below ends this thread.
                        logger.info("Error reading from serial port: {}", e.getMessage());
                        RxPanelInitializationOld.getInstance().disconnect();
                    }
                    // Checked after each pass so a stop set by a dispatched command or another
                    // caller takes effect before the pause.
                    if (!isReading) {
                        logger.info("Read thread is stopping.");
                        return;
                    }
                    // Sleep for a short time to avoid busy-waiting
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause ends this thread with a RuntimeException.
                        throw new RuntimeException(e);
                    }
                } else {
                    logger.info("Serial port is not open. Exiting read thread.");
                    RxPanelInitializationOld.getInstance().disconnect();
                    isReading = false; // Stop the read thread if the port is closed
                    break; // Exit the loop if the port is closed
                }
            }
        });
        readDataThread.start();
    }

    public Consumer<Object> responseHandler;

    public void setResponseHandler(Consumer<Object> handler) {
        this.responseHandler = handler;
    }

    /**
     * Runs on the common ForkJoinPool, so tasks for consecutive bytes may run concurrently and in
     * any order, each reading the shared flags as they are when it runs.
     */
    public void commandExecuteAsync(SerialPort comPort, ReceiveEnumRxOld command) {
        CompletableFuture.runAsync(() -> {
            switch (command) {
                case DO_NOTHING -> {
                    logger.info("Received DO_NOTHING command commandExecuteAsync.");
                    responseHandler.accept(ReceiveEnumRxOld.DO_NOTHING);
                }
                // Stops the readers, checks interlocks and reports DO_NOTHING; no new reader is
                // started on this path.
                case INTERLOCK_INFO -> {
                    isReading = false;
                    getInterlocks(comPort);
                    responseHandler.accept(ReceiveEnumRxOld.DO_NOTHING);
                }
                case EXPOSE_SUCCESS -> {
                    responseHandler.accept(ReceiveEnumRxOld.EXPOSE_SUCCESS);
                }
                // Stops every reader before reporting; readDataFromCom is not called here, so
                // reading stays off until a later call starts it.
                case EXPOSE_UNSUCCESS -> {
                    isReading = false;
                    responseHandler.accept(ReceiveEnumRxOld.EXPOSE_UNSUCCESS);
                }
                case READY -> {
                    responseHandler.accept(ReceiveEnumRxOld.READY);
                }
                case EXPOSE -> {
                    responseHandler.accept(ReceiveEnumRxOld.EXPOSE);
                }
                case EXPOSE_RELEASE -> {
                    // Order: notify release, check interlocks again with reading stopped, then
                    // start a fresh read thread.
                    isReading = false;
                    responseHandler.accept(ReceiveEnumRxOld.EXPOSE_RELEASE);
                    getInterlocks(comPort);
                    readDataFromCom(comPort);
                }
                default -> {
                    // Do nothing;
                }
            }

            // If no cancelling command has arrived since the last READY or EXPOSE, 10000 ms or
            // more trigger the long-exposure path; before the first of them no clock runs. For
            // example, READY at 0 and a command at 10500 gives 10500, which triggers it.
            if (!cancelTheRead && startTimeMillis != 0) {
                long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                if (elapsedTimeMillis >= 10000) {
                    logger.info("Crossing 10 seconds, stopping read thread.");
                    cancelTheRead = true; // Set flag to cancel the read
                    // Sends x-ray mode again, reports LONG_EXPOSURE and starts a fresh reader;
                    // cancelTheRead stays true, so later bytes do not repeat this until the next
                    // READY.
                    triggerCommand.inXray(comPort);
                    responseHandler.accept(ReceiveEnumRxOld.LONG_EXPOSURE);
                    isReading = false;
                    readDataFromCom(comPort);
                }
            }
        });
    }

    /**
     * readyState marks a completed ready step, isExposeEnable gates setExposeState and
     * runningReady keeps the ready timer going.
     */
    private boolean readyState = false;
    private boolean isExposeEnable = false;
    private boolean runningReady = false;

    /**
     * True only during the expose step, and read by the ready timer when it ends.
     */
    private static boolean exposeState = false;
    /**
     * Single thread, so ready timers run one after another rather than in parallel.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    public void setReadyState(SerialPort comPort) {
        logger.info("Setting Ready State.");
        // Clearing isReading lets running readers exit at their next check, leaving the interlock
        // reply to getInterlocks.
        isReading = false;
        interlockCount = 0;
        if (comPort.isOpen()){
            logger.info("readyState is true, checking interlocks.");
            if (getInterlocks(comPort)) {
                logger.info("In Ready State with no faults.");
                readyState = true;
                isExposeEnable = false;
                triggerCommand.setReady();

                try {
                    // Blocks the caller for 2000 ms after the ready command before expose is
                    // allowed.
                    Thread.sleep(2000);
                    isExposeEnable = true;
                    logger.info("Ready to expose");
                    runningReady = true;
                    // The timer counts 100 ms steps up to 10000 ms, that is 100 steps, unless
                    // setExposeState clears runningReady sooner.
                    executor.submit(() -> {
                        int i = 0;
                        while (runningReady) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt ends the task with an exception held by its Future,
                                // so defaultState is not sent.
                                throw new RuntimeException(e);
                            }
                            i+=100;
                            if (i >= 10000) {
                                runningReady = false;
                            }
                        }
                        // Returns to the default state only if the window ended while ready and
                        // not exposing.
                        if (readyState && !exposeState){
                            triggerCommand.defaultState(comPort);
                        }
                    });

                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }
        } else {
            logger.info("Serial port is not open. Cannot handle expose.");
        }
    }

    /**
     * Does nothing until setReadyState has enabled expose. It proceeds only when getInterlocks
     * returns true.
     */
    public void setExposeState(SerialPort comPort) {
        interlockCount = 0;
        if (isExposeEnable) {
            if (comPort.isOpen()) {
                logger.info("exposeState is true, checking interlocks.");
                if (getInterlocks(comPort)) {
                    logger.info("In Expose State with no faults.");
                    // Clearing runningReady ends the ready timer; it sleeps in 100 ms steps, so it
                    // normally finishes during the 200 ms pause while exposeState is still true
                    // and skips defaultState.
                    exposeState = true;
                    runningReady = false;
                    try {
                        Thread.sleep(200);
                        triggerCommand.setExpose();
                        exposeState = false;
                        readyState = false;
                        // The new reader started here replaces any older one, which exits on its
                        // identity check.
                        isReading = false;
                        readDataFromCom(comPort);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Cleared even when the interlock check failed; isExposeEnable stays true until a
                // later successful setReadyState.
                exposeState = false;
            } else {
                logger.info("Serial port is not open. Cannot handle expose.");
            }
        }
    }
}
