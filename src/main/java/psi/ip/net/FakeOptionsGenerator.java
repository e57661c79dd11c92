package psi.ip.net;

import java.util.Arrays;
import java.util.Random;

/**
 * Makes random, well formed IPv4 options fields out of the options that Parser decodes.
 */
public class FakeOptionsGenerator {
    private static final Random random = new Random();
    // Record Route, Loose Source Routing and Strict Source Routing share one layout
    private static final byte[] ROUTE_TYPES = {0x07, (byte) 0x83, (byte) 0x89};
    private static final int[] TIMESTAMP_FLAGS = {0, 1, 3};

    /**
     * Returns a new options field of one or more options, padded to a multiple of 4 bytes and at
     * most 40 bytes long.
     */
    public static byte[] getOptions() {
        byte[] options = new byte[40];
        int pos = 0;
        do {
            pos += writeOption(options, pos, options.length - pos);
        } while (pos <= options.length - 4 && random.nextBoolean());
        // Pads with No Operation or End of Option List
        int length = (pos + 3) / 4 * 4;
        Arrays.fill(options, pos, length, (byte) random.nextInt(2));
        return Arrays.copyOf(options, length);
    }

    /**
     * Writes one random option that fits in room bytes (4 at least) at pos and returns its length.
     */
    private static int writeOption(byte[] options, int pos, int room) {
        // Addresses and values are random, then the type, length and pointer are set
        byte[] opt = new byte[room];
        random.nextBytes(opt);
        int kind = random.nextInt(6);
        int flag = TIMESTAMP_FLAGS[random.nextInt(3)];
        int step = flag == 0 ? 4 : 8;
        int length;
        if (kind < 3 && room >= 7) {
            int n = 1 + random.nextInt((room - 3) / 4);
            length = 3 + 4 * n;
            opt[0] = ROUTE_TYPES[kind];
            opt[2] = (byte) (4 + 4 * random.nextInt(n + 1));
        }
        else if (kind == 3 && room >= 4 + step) {
            int n = 1 + random.nextInt((room - 4) / step);
            length = 4 + step * n;
            opt[0] = 0x44;
            opt[2] = (byte) (5 + step * random.nextInt(n + 1));
            opt[3] = (byte) (opt[3] & 0xf0 | flag);
        }
        else if (kind == 4 && room >= 11) {
            length = 11;
            opt[0] = (byte) 0x82;
        }
        else {
            length = 4;
            opt[0] = (byte) 0x88;
        }
        opt[1] = (byte) length;
        System.arraycopy(opt, 0, options, pos, length);
        return length;
    }
}
