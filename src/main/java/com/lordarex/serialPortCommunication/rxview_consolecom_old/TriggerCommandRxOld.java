/*
 * Sends fixed ASCII command frames, built by TriggerEnumRxOld, to a device over a jSerialComm
 * serial port. Three methods (defaultState, inXray, getInterlocks) write to the port passed in,
 * while the other seven write to the public serialPort field, which the caller must assign first.
 * Every method checks that its port is non-null and open, writes one frame, then flushes. A closed
 * or missing port only produces a log line, and write errors are printed and swallowed, so callers
 * get no failure signal.
 */
package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import com.fazecast.jSerialComm.SerialPort;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerCommandRxOld
{
    /**
     * Created lazily on the first getInstance call and returned unchanged afterwards, so every
     * caller shares one serialPort field.
     */
    private static TriggerCommandRxOld instance = null;
    public static TriggerCommandRxOld getInstance() {
        if (instance == null) {
            instance = new TriggerCommandRxOld();
        }
        return instance;
    }
    private final Logger logger = LoggerFactory.getLogger(TriggerCommandRxOld.class);
    /**
     * Stays null until a caller assigns it; until then the field-based methods only log that the
     * port is not open.
     */
    public SerialPort serialPort = null;
    /**
     * Overwritten with the port's stream on each send and never closed here, so it always refers
     * to whichever stream was used last.
     */
    private OutputStream out = null;

    /**
     * Uses the port given as an argument rather than the serialPort field, so it works before that
     * field is assigned.
     */
    public void defaultState(SerialPort comPort) {
        if (comPort != null && comPort.isOpen()) {
            try {
                out = comPort.getOutputStream();
                // The no-argument build sends the whole code, so this frame is the five ASCII
                // bytes of "DFALT".
                out.write(TriggerEnumRxOld.DEFAULT.build());
                out.flush();
            } catch (Exception e) {
                // The exception is printed and not rethrown, so the caller cannot tell that the
                // frame was not sent.
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    public void inXray(SerialPort comPort) {
        if (comPort != null && comPort.isOpen()) {
            try {
                out = comPort.getOutputStream();
                out.write(TriggerEnumRxOld.IN_XRAY.build());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    /**
     * The frame is the first four code characters followed by the value; for example, lbdValue 1
     * gives 'L','B','D','V',1.
     */
    public void toggleLbd(byte lbdValue) {
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.LBD.build(lbdValue));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    public void toggleBucky() {
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.BUCKY.build());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    public void getInterlocks(SerialPort comPort) {
        if (comPort != null && comPort.isOpen()) {
            try {
                out = comPort.getOutputStream();
                out.write(TriggerEnumRxOld.INTERLOCKS.build());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    /**
     * Because Java bytes are signed, a kV of 200 must be passed as (byte) 200, which is -56, and
     * it still goes on the wire as 0xC8.
     */
    public void setKv(byte kv) {
        logger.info("Setting KV to: {}", kv);
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.SET_KV.build(kv));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            logger.info("Serial port is not open.");
        }
    }

    /**
     * The frame is the three characters "FIL" followed by v1 and v2 in that order.
     */
    public void setMa(byte v1, byte v2) {
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.SET_MA.build(v1, v2));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    /**
     * The frame is "TR", v1, v2, then charCode cast to byte, which keeps only the low 8 bits of
     * the char.
     */
    public void setExpTime(byte v1, byte v2, char charCode) {
        logger.info("Setting Exposure Time to: {} {} and {}", v1, v2, charCode);
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.SET_EXP_TIME.build(v1, v2, charCode));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    public void setReady() {
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.READY.build());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }

    public void setExpose() {
        if (serialPort != null && serialPort.isOpen()) {
            try {
                out = serialPort.getOutputStream();
                out.write(TriggerEnumRxOld.EXPOSE.build());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.info("Serial port is not open.");
        }
    }
}
