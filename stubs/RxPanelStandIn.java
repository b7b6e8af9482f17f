// A stand-in for the X-ray generator's RX panel, a device these machines lack; it is not part of
// the program. It reads the command frames on standard input as TriggerEnumRxOld builds them, logs
// each one to standard error, answers FAULT with 'w' and six status bytes (the digits of the first
// argument, 111110 for a healthy panel by default) and XPOSE with 'e', 's' and 'x', each written on
// its own 200 ms apart. It answers nothing else. Run it through stubs/rx-panel.
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

public class RxPanelStandIn {
    public static void main(String[] args) throws Exception {
        String digits = args.length > 0 ? args[0] : "111110";
        byte[] interlocks = new byte[7];
        interlocks[0] = 'w';
        for (int i = 0; i < 6; i++) {
            interlocks[i + 1] = (byte) (digits.charAt(i) - '0');
        }
        DataInputStream in = new DataInputStream(System.in);
        byte[] frame = new byte[5];
        try {
            while (true) {
                in.readFully(frame, 0, 4);
                String code = new String(frame, 0, 4, StandardCharsets.US_ASCII);
                if (!code.equals("RASB")) {
                    in.readFully(frame, 4, 1);
                    code = new String(frame, StandardCharsets.US_ASCII);
                }
                System.err.println("RX panel got: " + describe(code, frame));
                if (code.equals("FAULT")) {
                    System.out.write(interlocks);
                    System.out.flush();
                } else if (code.equals("XPOSE")) {
                    for (char reply : new char[]{'e', 's', 'x'}) {
                        Thread.sleep(200);
                        System.out.write(reply);
                        System.out.flush();
                    }
                }
            }
        } catch (EOFException closed) {
            System.err.println("RX panel: the line is closed.");
        }
    }

    // The code and its value bytes: LBDV and VSRK take one, FIL two, TR two and a character.
    private static String describe(String code, byte[] frame) {
        int letters = code.startsWith("LBDV") || code.startsWith("VSRK") ? 4
                : code.startsWith("FIL") ? 3 : code.startsWith("TR") ? 2 : code.length();
        StringBuilder text = new StringBuilder(code.substring(0, letters));
        for (int i = letters; i < code.length(); i++) {
            text.append(' ').append(code.startsWith("TR") && i == 4 ? String.valueOf((char) frame[i]) : frame[i] & 0xFF);
        }
        return text.toString();
    }
}
