/*
 * Builds the multi-line text shown for a packet's payload and its IPv4 options. parseData prints a
 * hex dump of 16 bytes per row with a hex offset and an ASCII column, while parseOptions walks the
 * options field one option at a time. For each option it splits the type byte into copied flag,
 * class and number, takes one byte for numbers 0 and 1 and otherwise reads a length byte through
 * optionLength, then copies the option's bytes to a per-type decoder. Mismatched class, copied
 * flag or length are noted inline as "(expected ...!)" and the walk goes on, while an unusable
 * length appends "Length: invalid" and ends the text there.
 */
package psi.ip.gui;

public class Parser {

    public static String parseData(byte[] data) {
        String out = "";
        out = out + "DATA\n====\n\n";
        if (data == null || data.length == 0) {
            out = out + "NONE\n";
            return out;
        }
        // Data is dumped in rows of 16; the row buffer is reused, and rl tells the helpers how
        // many of its bytes belong to this row, so leftover bytes from the previous row are not
        // printed.
        int rl = 0;
        String tmp;
        byte[] row = new byte[16];
        for (int i=0; i<data.length; i+=16) {
            // For 20 bytes the loop runs twice, with rl 16 and then rl 4.
            rl = Math.min(16, data.length-i);
            System.arraycopy(data, i, row, 0, rl);
            tmp = Integer.toHexString(i);
            // Pads the offset to at least four hex digits, e.g. offset 32 prints as "0020".
            for (;tmp.length() < 4; tmp="0"+tmp);
            out = out + tmp + "  ";
            out = out + byteArrayTo16Hex(row, rl);
            out = out + "   ";
            out = out + byteArrayTo16AsciiString(row, rl);
            out = out + "\n";
        }

        return out;
    }

    public static String parseOptions(byte[] options) {
        String out = "";
        out = out + "OPTIONS\n=======\n\n";
        if (options == null || options.length == 0) {
            out = out + "NONE\n";
            return out;
        }
        byte currentByte;
        boolean copiedFlag;
        int optionClass;
        int optionNumber;
        byte[] opt;
        int length = 1;
        // pos moves by the length the switch leaves, which starts at 1; each case sets length
        // before the step, and a failed length read returns instead of stepping.
        for (int pos=0; pos<options.length; pos+=length) {
            currentByte = options[pos];
            // The type byte splits into copied flag (bit 7), class (bits 6 and 5) and number (bits
            // 4 to 0); e.g. 0x44 gives flag not set, class 2, number 4, and 0x83 gives flag set,
            // class 0, number 3.
            copiedFlag = (currentByte & 0x80) != 0;
            optionClass = (currentByte & 0x60) >> 5;
            optionNumber = (currentByte & 0x1f);
            out = out + "Number: " + optionNumber + "\n";
            switch (optionNumber) {
                case 0: //end of option list
                    out = out + "Description: End of Option list\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + (copiedFlag?" (expected " + parseCopiedFlag(false) + "!)\n":"\n");
                    // End of option list does not end the walk; each following byte, such as zero
                    // padding, is read as another option, so four zero bytes give four entries.
                    length = 1;
                    out = out + "Length: " + length + "\n";
                    break;
                case 1: //no operation
                    out = out + "Description: No Operation\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + (copiedFlag?" (expected " + parseCopiedFlag(false) + "!)\n":"\n");
                    length = 1;
                    out = out + "Length: " + length + "\n";
                    break;
                case 2: //security
                    out = out + "Description: Security\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + "\n";
                    // The length counts the type and length bytes too, and the copy starts at the
                    // type byte, so decoders find the pointer at index 2 and data from index 3.
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    // A wrong length is noted but still handed to parseSecurity, which then
                    // reports that it cannot parse the option.
                    out = out + "Length: " + length + (length == 11?"\n":" (expected 11!)\n");
                    opt = new byte[length];
                    System.arraycopy(options, pos, opt, 0, length);
                    out = out + parseSecurity(opt);
                    break;
                case 3: //loose source routing
                    out = out + "Description: Loose Source Routing\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + "\n";
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    out = out + "Length: " + length + "\n";
                    opt = new byte[length];
                    System.arraycopy(options, pos, opt, 0, length);
                    out = out + parseSr(opt);
                    break;
                case 4: //internet timestamp
                    out = out + "Description: Internet Timestamp\n";
                    out = out + "Class: " + parseClass(optionClass, 2) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + "\n";
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    out = out + "Length: " + length + "\n";
                    opt = new byte[length];
                    System.arraycopy(options, pos, opt, 0, length);
                    out = out + parseIt(opt);
                    break;
                case 7: //record route
                    out = out + "Description: Record Route\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + "\n";
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    out = out + "Length: " + length + "\n";
                    opt = new byte[length];
                    System.arraycopy(options, pos, opt, 0, length);
                    out = out + parseRr(opt);
                    break;
                case 8: //stream id
                    out = out + "Description: Stream ID\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + "\n";
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    out = out + "Length: " + length + (length == 4?"\n":" (expected 4!)\n");
                    // A wrong length skips decoding but keeps the length already read, so the walk
                    // still moves past the option.
                    if (length != 4) {
                        out = out + "Can not parse Stream ID (unexpected length)\n";
                        break;
                    }
                    // Reads bytes 2 and 3 as a big-endian unsigned value, e.g. 0x01 0x02 gives
                    // 258.
                    int id = ((options[pos + 2] & 0xff) << 8 | options[pos + 3] & 0xff);
                    out = out + "Stream ID: " + id + "\n";
                    break;
                case 9: //strict source routing
                    out = out + "Description: Strict Source Routing\n";
                    out = out + "Class: " + parseClass(optionClass, 0) + "\n";
                    out = out + "Copied flag: " + parseCopiedFlag(copiedFlag) + "\n";
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    out = out + "Length: " + length + "\n";
                    opt = new byte[length];
                    System.arraycopy(options, pos, opt, 0, length);
                    out = out + parseSr(opt);
                    break;
                default:
                    // Every other option has a length byte, which the loop steps over.
                    length = optionLength(options, pos);
                    if (length < 0) {
                        out = out + "Length: invalid\n";
                        return out;
                    }
                    // Unlisted option numbers get only their number and length; class, copied flag
                    // and data bytes are not described.
                    out = out + "Length: " + length + "\n";
                    break;
            }

            out = out + "\n";
        }

        return out;
    }

    /**
     * Returns the option's total length from the byte after its type, or -1 when there is no such
     * byte, the value is below 2, or the option runs past the array; e.g. 8 option bytes, pos 4
     * and length 6 give 10 > 8 and so -1. Rejecting values below 2 matters because a length of 0
     * would keep pos from advancing.
     */
    private static int optionLength(byte[] options, int pos) {
        if (pos + 1 >= options.length) return -1;
        int length = options[pos + 1] & 0xff;
        if (length < 2 || pos + length > options.length) return -1;
        return length;
    }

    /**
     * Always writes 16 slots, two hex digits or two spaces each, with single spaces between and
     * one extra after the eighth, so a short last row lines up with full rows at 48 characters.
     */
    private static String byteArrayTo16Hex(byte[] data, int len) {
        String out = "";
        String tmp;
        for (int i=0; i<16; ++i) {
            if (i<len) {
                tmp = Integer.toHexString(data[i] & 0xff);
                if (tmp.length() < 2) out = out + "0" + tmp;
                else out = out + tmp;
            }
            else
                out = out + "  ";

            if (i<15)
                out = out + " ";

            if (i==7) out = out + " ";
        }

        return out;
    }

    private static String byteArrayTo16AsciiString(byte[] data, int len) {
        String out = "";
        for (int i=0; i<16; ++i) {
            if (i<len) {
                // Byte values 0 to 32 (control characters and space) print as a dot; every other
                // byte, including values above 127, is decoded alone with the platform default
                // charset.
                if (data[i] >= 0 && data[i] < 33) out = out + ".";
                else out = out + new String(new byte[]{data[i]});
            }
            else {
                out = out + " ";
            }
            // The extra space after the eighth byte mirrors the gap in the hex column.
            if (i==7) out = out + " ";
        }

        return out;
    }

    private static String parseCopiedFlag(boolean flag) {
        return flag?"SET":"NOT SET";
    }

    /**
     * Names the two-bit class and appends a note when it differs from the class the option should
     * have, e.g. a timestamp option with class 0 shows "control (0) (expected 2!)".
     */
    private static String parseClass(int optionClass, int expected) {
        String out = "";
        switch (optionClass) {
            case 0:
                out = out + "control (0)";
                break;
            case 1:
                out = out + "reserved (1)";
                break;
            case 2:
                out = out + "debugging and measurement (2)";
                break;
            case 3:
                out = out + "reserved (3)";
                break;
            default:
                out = out + "unknown (" + optionClass + ")";
                break;
        }
        if (optionClass != expected) {
            out = out + " (expected " + expected + "!)";
        }

        return out;
    }

    private static String parseRr(byte[] opt) {
        String out = "";
        int length = opt.length;
        // The length must be 3 plus a multiple of 4 (7, 11, 39 and so on): type, length and
        // pointer bytes followed by whole IPv4 addresses.
        if ((length-3) % 4 != 0) {
            return "Record Route option can not be parsed (unexpected length).\n";
        }
        int pointer = opt[2] & 0xff;
        out = out + "Pointer: " + pointer + "\n";
        out = out + "Route addresses:\n";
        for (int i=3; i<length; i+=4) {
            // The pointer is a 1-based offset into the option, so the address starting at index i
            // is marked when pointer equals i+1; pointer 4 marks the first address, and a pointer
            // past the last address marks none.
            out = out + (opt[i] & 0xff)
                    + "."
                    + (opt[i+1] & 0xff)
                    + "."
                    + (opt[i+2] & 0xff)
                    + "."
                    + (opt[i+3] & 0xff) + (pointer == i+1?" <-- pointer\n":"\n");
        }

        return out;
    }

    private static String parseIt(byte[] opt) {
        String out = "";
        int length = opt.length;
        // Requires a multiple of 4: the 4 header bytes plus whole 4-byte slots.
        if (length % 4 != 0) {
            return "Internet Timestamp option can not be parsed (unexpected length).\n";
        }
        int pointer = opt[2] & 0xff;
        // Byte 3 holds the overflow count in its high nibble and the flag in its low nibble, e.g.
        // 0x21 gives overflow 2 and flag 1.
        int overflow = (opt[3] & 0xf0) >> 4;
        int flag = opt[3] & 0xf;
        int step;
        out = out + "Pointer: " + pointer + "\n";
        out = out + "Overflow: " + overflow + "\n";
        out = out + "Flag: " + flag;
        // Flag 0 stores bare 4-byte timestamps; flags 1 and 3 store an address followed by a
        // timestamp, 8 bytes per entry; any other flag ends the output after the header lines.
        switch (flag) {
            case 0:
                out = out + " (timestamps only)\n";
                step = 4;
                break;
            case 1:
                out = out + " (addresses and all timestamps)\n";
                step = 8;
                break;
            case 3:
                out = out + " (addresses and address matching timestamps)\n";
                step = 8;

                break;
            default:
                out = out + "(unexpected value)\n";
                return out;
        }
        out = out + "Timestamps:\n";

        // Only whole entries are printed: with length 16 and step 8 the entry at 4 fits (12 <= 16)
        // and the one at 12 does not (20 > 16), so one entry is shown.
        for (int i=4; i+step<=length; i+=step) {
            if (flag > 0) {
                out = out + (opt[i] & 0xff)
                        + "."
                        + (opt[i+1] & 0xff)
                        + "."
                        + (opt[i+2] & 0xff)
                        + "."
                        + (opt[i+3] & 0xff)
                        + " ";
                // The top bit of the timestamp is masked out of the printed value and reported as
                // a non-standard marker instead; the remaining 31 bits are shown as milliseconds.
                out = out + (((opt[i+4] & 0x7f) << 24)
                        | ((opt[i+5] & 0xff) << 16)
                        | ((opt[i+6] & 0xff) << 8)
                        | (opt[i+7] & 0xff))
                        + " ms"
                        + ((opt[i+4] & 0x80) == 0x80 ? " (non-standard value)" : "");
            }
            else {
                out = out + (((opt[i] & 0x7f) << 24)
                        | ((opt[i+1] & 0xff) << 16)
                        | ((opt[i+2] & 0xff) << 8)
                        | (opt[i+3] & 0xff))
                        + " ms"
                        + ((opt[i] & 0x80) == 0x80 ? " (non-standard value)" : "");
            }
            // Same 1-based pointer rule as the route options: an entry is marked when the pointer
            // points at its first byte.
            out = out + (pointer == i+1 ? " <-- pointer\n" : "\n");
        }

        return out;
    }

    private static String parseSr(byte[] opt) {
        String out = "";
        int length = opt.length;
        // Same layout and pointer marking as parseRr: 3 header bytes, then 4-byte addresses.
        if ((length-3) % 4 != 0) {
            return "Source Route option can not be parsed (unexpected length).\n";
        }
        int pointer = opt[2] & 0xff;
        out = out + "Pointer: " + pointer + "\n";
        out = out + "Addresses:\n";
        for (int i=3; i<length; i+=4) {
            out = out + (opt[i] & 0xff)
                    + "."
                    + (opt[i+1] & 0xff)
                    + "."
                    + (opt[i+2] & 0xff)
                    + "."
                    + (opt[i+3] & 0xff) + (pointer == i+1?" <-- pointer\n":"\n");
        }

        return out;
    }

    private static String parseSecurity(byte[] opt) {
        String out = "";
        if (opt.length != 11) {
            return "Security option can not be parsed (unexpected length).\n";
        }
        // After type and length the 11 bytes hold four big-endian fields: security in bytes 2 and
        // 3, compartments in 4 and 5, handling restrictions in 6 and 7, and a 24-bit transmission
        // control code in 8 to 10.
        int s = (opt[2] & 0xff) << 8 | opt[3] & 0xff;
        int c = (opt[4] & 0xff) << 8 | opt[5] & 0xff;
        int h = (opt[6] & 0xff) << 8 | opt[7] & 0xff;
        int tcc = (opt[8] & 0xff) << 16 | (opt[9] & 0xff) << 8 | opt[10] & 0xff;
        out = out + "Security: ";
        switch (s) {
            case 0x0000:
                out = out + "Unclassified\n";
                break;
            case 0x6bc5:
                out = out + "Top Secret\n";
                break;
            case 0xd788:
                out = out + "Secret\n";
                break;
            case 0xf135:
                out = out + "Confidential\n";
                break;
            case 0xaf13:
                out = out + "Restricted\n";
                break;
            case 0x789a:
                out = out + "EFTO\n";
                break;
            case 0xbc4d:
                out = out + "MMMM\n";
                break;
            case 0x5e26:
                out = out + "PROG\n";
                break;
            case 0x135e:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0x24bd:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0x35e2:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0x4d78:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0x89af:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0x9af1:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0xc4d6:
                out = out + "Unused (Reserved for future use)\n";
                break;
            case 0xe26b:
                out = out + "Unused (Reserved for future use)\n";
                break;
            default:
                // Unlisted security codes print in decimal, unlike the hex used for the other
                // fields.
                out = out + "Unknown: " + s + "\n";
                break;
        }
        out = out + "Compartments: ";
        if (c == 0x0000) {
            out = out + "Not compartmented\n";
        }
        else {
            out = out + "Compartmented (0x" + Integer.toHexString(c) + " - value defined by Defense Intelligence Agency)\n";
        }
        out = out + "Handling Restrictions: ";
        out = out + "0x" + Integer.toHexString(h) + " - value defined by Defense Intelligence Agency\n";
        // Hex output has no leading zeros, e.g. bytes 01 02 03 print as 0x10203.
        out = out + "Transmission Control Code: 0x" + Integer.toHexString(tcc) + "\n";

        return out;
    }

}
