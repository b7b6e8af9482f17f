/*
 * Owns the RX panel's serial port and runs the connection lifecycle on an eagerly created
 * singleton. initialize connects to a COM port by number with fixed baud, data-bit and stop-bit
 * settings and no parity, and hands the port to TriggerCommandRxOld. It then requires a passing
 * interlock check before sending x-ray mode and starting the background reader in
 * ReceiveCommandRxOld. disconnect stops every reader through the shared isReading flag and closes
 * the port. handleExpose chains LBD off, the ready step and the expose step, and handleLbd
 * switches the LBD with a 60-second automatic off on its own single-thread executor.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import com.fazecast.jSerialComm.SerialPort;
import com.lordarex.serialPortCommunication.BaudRate;
import com.lordarex.serialPortCommunication.DataBits;
import com.lordarex.serialPortCommunication.StopBits;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RxPanelInitializationOld {

    private static final RxPanelInitializationOld instance = new RxPanelInitializationOld();

    public static RxPanelInitializationOld getInstance() {
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(RxPanelInitializationOld.class);
    private final BaudRate baudRate = BaudRate.B9600;      // Default Baud Rate
    private final DataBits dataBits = DataBits.DATA_BITS8;    // Default Data Bits
    private final StopBits stopBits = StopBits.STOP_BITS1;    // Default Stop Bits

    /**
     * Null until connect picks a listed port, and null again after disconnect.
     */
    public SerialPort comPort = null; // Serial port instance for the RX panel
    private final List<Integer> availablePorts = new ArrayList<>(); // List to hold available COM ports

    /**
     * Re-enumerates ports on every call and refills the same list, so a list returned earlier
     * changes too. Only names beginning with COM are kept, as the number after it: COM3 gives 3, a
     * name like ttyUSB0 is skipped, and COMx only logs an error.
     */
    public List<Integer> getAvailablePorts() {
        availablePorts.clear(); // Clear the list before adding new ports
        logger.info("Available COM ports:");
        for (SerialPort port : SerialPort.getCommPorts()) {
            logger.info("- {}: {}", port.getSystemPortName(), port.getDescriptivePortName());
            if (port.getSystemPortName().startsWith("COM")) { // Ensure it's a valid COM port
                try {
                    availablePorts.add(Integer.parseInt(port.getSystemPortName().substring(3)));
                } catch (NumberFormatException e) {
                    logger.info("Error parsing port number: {}", port.getSystemPortName());
                }
            }
        }
        return availablePorts;
    }

    private final ReceiveCommandRxOld receiveCommand = ReceiveCommandRxOld.getInstance();
    private final TriggerCommandRxOld triggerCommand = TriggerCommandRxOld.getInstance();
    private volatile boolean lclLBDState;
    private volatile boolean running;

    public void initialize(int comPortNumber) {
        // The interlock check runs before any reader starts, so no reader thread competes for its
        // reply bytes; x-ray mode is sent only when it passes.
        if(connect(comPortNumber)) {
            triggerCommand.serialPort = comPort;
            logger.info("Connected to RX panel.");
            if(receiveCommand.getInterlocks(comPort)) {
                logger.info("Interlocks retrieved successfully.");
                setXrayMode(comPort);
                logger.info("Calling X-ray mode set.");
                receiveCommand.readDataFromCom(comPort);
            }
            else {
                disconnect();
                logger.info("Disconnected Port due to interlock issues.");
            }
        } else {
            logger.info("Failed to connect to RX panel.");
        }
    }

    private boolean connect(int comPortNumber) {
        // Enumerates again, so the number must belong to a port present now.
        if(getAvailablePorts().contains(comPortNumber)) {
        comPort = SerialPort.getCommPort("COM" + comPortNumber);
        }else {
            // Handle the case where the specified port is not available
            logger.info("COM port {} is not available.", comPortNumber);
            return false;
        }

        comPort.setBaudRate(baudRate.getValue());
        comPort.setParity(SerialPort.NO_PARITY);
        comPort.setNumStopBits(stopBits.getValue());
        comPort.setNumDataBits(dataBits.getValue());

        // When opening fails, comPort keeps the unopened port, so later isOpen checks fail.
        if (!comPort.openPort()) {
            System.err.println("Failed to open port COM" + comPortNumber);
            return false;
        }
        return true;
    }

    private void setXrayMode(SerialPort comPort){
        if (comPort != null && comPort.isOpen()) {
            this.comPort = comPort;

            // Set the X-ray mode
            triggerCommand.inXray(comPort);
        } else {
            logger.info("Serial port is not open.");
        }
    }

    public void disconnect() {
        logger.info("Disconnecting from RX panel...");
        // Clearing isReading stops every reader; closing the port also makes a running reader's
        // isOpen check fail.
        ReceiveCommandRxOld.getInstance().isReading = false; // Stop reading from the serial port
        if (comPort != null) {
            comPort.closePort();
            comPort = null;
        }
    }

    public void handleExpose() {
        if (comPort != null && comPort.isOpen()) {
            logger.info("Handling expose command.");
            // Switches the LBD off first, then runs the ready step, which blocks for about 2000
            // ms, and then the expose step, which acts only if a ready step has enabled expose.
            handleLbd(false);
            receiveCommand.setReadyState(comPort);
            receiveCommand.setExposeState(comPort);
        } else {
            logger.info("Serial port is not open.");
        }
    }
    /**
     * Single thread, so LBD timers queue and enabling again while one runs does not extend it. If
     * enabled at 0 and again at 30 s, the first timer still reaches 60000 ms, sends off and clears
     * the state; the queued task then finds running and lclLBDState both false and does nothing.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Enabling starts a 60-second timer (600 steps of 100 ms) that sends off and reports LBD_OFF
     * when it ends. Disabling sends off at once, clears lclLBDState and ends a running timer, which
     * then sends nothing more.
     */
    public void handleLbd(boolean enable) {
        if (comPort != null && comPort.isOpen()) {
            lclLBDState = enable;
            if (enable) {
                triggerCommand.toggleLbd((byte) 0x01);
                running = true;
                int sleepTime = 60000; // 60 seconds

                executorService.submit(() -> {
                    int i = 0;
                    logger.info("LBD : ON");
                    while (running) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt restores the flag and leaves the loop early; the off
                            // command is still sent if the state is set.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        i += 100;
                        if (i >= sleepTime) {
                            running = false;
                            logger.info("LBD : OFF");
                        }
                    }
                    if (lclLBDState) {
                        lclLBDState = false;
                        triggerCommand.toggleLbd((byte) 0x00);
                        logger.info("LBD : OFF");
                        receiveCommand.responseHandler.accept(ReceiveEnumRxOld.LBD_OFF);
                    }
                });
            } else {
                running = false;
                triggerCommand.toggleLbd((byte) 0x00);
                receiveCommand.responseHandler.accept(ReceiveEnumRxOld.LBD_OFF);
                logger.info("LBD OFF.");
            }
        } else {
            logger.info("Serial port is not open.");
            try {
                // With no open port the caller is blocked for 500 ms and LBD_OFF is still
                // reported.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            receiveCommand.responseHandler.accept(ReceiveEnumRxOld.LBD_OFF);
        }
    }
 }
