package com.lordarex.serialPortCommunication.rxview_consolecom_old;

import java.nio.charset.StandardCharsets;

/**
 * Every frame is five bytes. The no-argument codes have five characters, and each other build
 * fills a shorter prefix with value bytes.
 */
public enum TriggerEnumRxOld {
    IN_XRAY("RGMEN"),
    LBD("LBDV"),
    READY("READY"),
    EXPOSE("XPOSE"),
    INTERLOCKS("FAULT"),
    SET_KV("VSRK"),
    BUCKY("RASB"),
    SET_MA("FIL"),
    SET_EXP_TIME("TR"),
    DEFAULT("DFALT");
    private final String code;

    TriggerEnumRxOld(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public byte[] build(){
        return code.getBytes(StandardCharsets.US_ASCII);
    }

    // 5-byte frame: 4-character code followed by one value byte
    public byte[] build(byte val) {
        byte[] msg = new byte[5];
        // Needs a code of at least four characters. For example, SET_KV with 80 gives "VSRK" 0x50.
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 4);
        msg[4] = val;
        return msg;
    }

    // 5-byte frame: 3-character code followed by two value bytes
    public byte[] build(byte val1, byte val2) {
        byte[] msg = new byte[5];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 3);
        msg[3] = val1;
        msg[4] = val2;
        return msg;
    }

    // 5-byte frame: 2-character code, two value bytes and a trailing character
    public byte[] build(byte val1, byte val2, char charCode) {
        byte[] msg = new byte[5];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 2);
        msg[2] = val1;
        msg[3] = val2;
        // Only the low 8 bits are kept, e.g. 'S' becomes 0x53.
        msg[4] = (byte) charCode;
        return msg;
    }
}
