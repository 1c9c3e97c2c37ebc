/*
 * Checks Util's conversions and FirstFragment.getHexAscii on fixed inputs, each compared with an
 * exact expected value. The inputs cover hex and text conversion, the scalings over the range 0 to
 * 255, the set and song key builders, and the MatrixCursor builders.
 */
package com.valririx.remudadiagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void hexAndTextConversions() {
        byte[] bytes = {0x41, 0x0A, (byte) 0xFF, 0x00, 0x7B};
        assertEquals("410AFF", Util.bytesToHex(bytes, 0, 3));
        // Offset 2 with length 4 runs one byte past the end of the 5-byte array; that position
        // comes out as NUL characters instead of throwing.
        assertEquals("FF007B\0\0", Util.bytesToHex(bytes, 2, 4));
        // The digits are case-insensitive, and the odd trailing digit 7 is dropped.
        assertArrayEquals(new byte[]{0x41, 0x0A, (byte) 0xFF}, Util.hexToBytes("410aFF7"));
        assertEquals("41 0A FF 00 7B  - A....", Util.hexDump(bytes, 0, 5));
        assertEquals("41 0A  - A.", FirstFragment.getHexAscii(bytes, 0, 2));
        // One byte with width 2 pads the hex column with NULs for the missing byte.
        assertEquals("7B \0\0\0 - .", FirstFragment.getHexAscii(bytes, 4, 2));
        byte[] text = {0x01, 'V', '2', 0x00, 'x'};
        // The text stops at the first zero byte or at the length limit, whichever comes first.
        assertEquals("V2", Util.bytesToString(text, 1, 12));
        assertEquals("V", Util.bytesToString(text, 1, 1));
        assertEquals("x", Util.bytesToString(text, 4, 12));
        assertArrayEquals(new String[]{"a", "b"}, Util.arrayToStrings(Util.stringsToArray(new String[]{"a", "b"})));
        assertEquals(0, Util.stringsToArray(null).size());
    }

    @Test
    public void scalingsOverZeroTo255() {
        // 250 - 10 = 240 and 240 * 240 = 57600; adding 256 to the first argument gives the same
        // result.
        assertEquals(57600, Util.paramDiff(10, 250));
        assertEquals(57600, Util.paramDiff(10 + 256, 250));
        assertEquals(0, Util.lerpByte(0, 255, 0));
        assertEquals(255, Util.lerpByte(0, 255, 255));
        assertEquals(Color.rgb(255, 0, 0), Util.lerpRGB(Color.BLACK, Color.RED, 1000));
        // 128 / 255 * 100 = 50.196, which prints as 50.2 with %.1f; 0 maps to the low end, -10.
        assertEquals("50.2", Util.getUiValueString((byte) 128, "0,100.0,%.1f"));
        assertEquals("-10.0", Util.getUiValueString((byte) 0, "-10,10,%.1f"));
        // 128 * 90 / 255 = 45.18, which truncates to 45; uiToAmp maps 45 back to 128.
        assertEquals(45, Util.ampToUi((byte) 128));
        assertEquals(90, Util.ampToUi((byte) 255));
        assertEquals((byte) 128, Util.uiToAmp(45));
        assertEquals((byte) 255, Util.uiToAmp(90));
    }

    @Test
    public void setAndSongKeysDropSeparators() {
        // In these cases underscores and commas are removed, "(" and "[" become underscores, and
        // ")" is kept.
        assertEquals("set_A1_", Util.getSetKey("A_1"));
        assertEquals("set_A1_song_x)", Util.getSongKey("A_1", "song(x)"));
        assertEquals("set_live_song_a", Util.getSongKey("set[live", "a,"));
    }

    @Test
    public void cursorsNumberAndMarkTheirRows() {
        // Column 0 is the row number; column 1 is the name, with " <" added on the row whose index
        // was passed in (1 here).
        MatrixCursor simple = Util.getSimpleMatrixCursor(new ArrayList<>(Arrays.asList("a", "b")), 1);
        simple.moveToPosition(1);
        assertEquals(1, simple.getInt(0));
        assertEquals("b <", simple.getString(1));

        // Column 0 takes the id, column 2 the name; a null value list is accepted.
        MatrixCursor ids = Util.getNameValueIdMatrixCursor(new ArrayList<>(Arrays.asList("a")), null,
                new ArrayList<>(Arrays.asList(7)));
        ids.moveToFirst();
        assertEquals(7, ids.getInt(0));
        assertEquals("a", ids.getString(2));
        assertEquals(2, Util.getSimpleMatrixCursor(new String[]{"x", "y"}).getCount());
    }
}
