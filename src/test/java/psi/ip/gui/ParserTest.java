/*
 * Checks Parser's text output on hand-built bytes by searching it for expected fragments rather
 * than comparing whole strings. The option tests cover each known option, a length that runs past
 * the end, an unknown option skipped by its length, and a source route whose length doesn't fit;
 * the last test compares the full hex dump of data.
 */
package psi.ip.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserTest {
    /**
     * Takes ints so values above 127, such as 0xff, can be written as they read; the cast keeps
     * the low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i=0; i<values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void eachOptionKindIsDecoded() {
        String text = Parser.parseOptions(bytes(
                0x07, 7, 4, 192, 0, 2, 1,
                0x83, 7, 8, 192, 0, 2, 2,
                0x89, 7, 4, 192, 0, 2, 3,
                0x44, 12, 5, 0x21, 192, 0, 2, 4, 0, 0, 1, 0,
                0x82, 11, 0x6b, 0xc5, 0, 0, 0, 0, 0, 0, 0,
                0x88, 4, 1, 2,
                0x01, 0x00));
        // Worked values: the stream bytes 1, 2 give 1 * 256 + 2 = 258, the timestamp bytes 0, 0,
        // 1, 0 give 256 ms, and 0x21 splits into overflow 2 and flag 1.
        String[] expected = {
                "Description: Record Route\n", "Route addresses:\n192.0.2.1 <-- pointer\n",
                "Description: Loose Source Routing\n", "Pointer: 8\nAddresses:\n192.0.2.2\n",
                "Description: Strict Source Routing\n", "192.0.2.3 <-- pointer\n",
                "Class: debugging and measurement (2)\n", "Overflow: 2\nFlag: 1 (addresses and all timestamps)\n",
                "192.0.2.4 256 ms <-- pointer\n",
                "Copied flag: SET\nLength: 11\nSecurity: Top Secret\nCompartments: Not compartmented\n",
                "Stream ID: 258\n", "Description: No Operation\n", "Description: End of Option list\n"};
        for (String part : expected) {
            assertTrue(part + " in\n" + text, text.contains(part));
        }
        assertFalse(text, text.contains("expected"));
    }

    @Test
    public void invalidLengthEndsTheDump() {
        // A length of 9 runs past the 8 bytes given, so decoding stops there and the second
        // option's bytes are never read.
        String text = Parser.parseOptions(bytes(0x07, 9, 4, 0, 0x88, 4, 0, 1));
        assertTrue(text.endsWith("Length: invalid\n"));
        assertFalse(text.contains("Stream ID"));
    }

    @Test
    public void unknownOptionIsSkippedByItsLength() {
        // The length of 4 for the unknown option covers the following 0x07, 3 too, so they are
        // skipped rather than read as an option.
        String text = Parser.parseOptions(bytes(0x05, 4, 0x07, 3, 0x01, 0x00, 0x00, 0x00));
        assertTrue(text, text.contains("Number: 5\nLength: 4\n\nNumber: 1\nDescription: No Operation\n"));
        assertFalse(text, text.contains("Description: Record Route"));
    }

    @Test
    public void badSourceRouteLengthNamesSourceRoute() {
        // Route options are 3 + 4n bytes long; 8 fits no n, and the message names the source
        // route, not the record route.
        String text = Parser.parseOptions(bytes(0x83, 8, 4, 1, 2, 3, 4, 5));
        assertTrue(text, text.contains("Source Route option can not be parsed (unexpected length).\n"));
        assertFalse(text.contains("Record Route"));
    }

    @Test
    public void dataIsDumpedSixteenBytesARow() {
        assertEquals("DATA\n====\n\nNONE\n", Parser.parseData(null));
        // Offsets count in hex, so the second row starts at 0010; a space and a newline show as
        // dots, and the short last row is padded with spaces so its text column lines up.
        assertEquals("DATA\n====\n\n"
                + "0000  41 42 43 44 45 46 47 48  49 4a 4b 4c 4d 4e 4f 50   ABCDEFGH IJKLMNOP\n"
                + "0010  51 20 0a ff                                        Q.." + new String(bytes(0xff)) + "             \n",
                Parser.parseData(bytes('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                        'Q', ' ', '\n', 0xff)));
    }
}
