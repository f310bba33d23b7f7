/*
 * Picks a text encoding name for raw bytes from UTF8, SJIS and ISO8859_1, unless the hints name
 * one. One pass over the bytes keeps a flag per candidate that drops to zero on the first byte
 * that candidate cannot accept, plus counts of multi-byte characters, katakana and double-byte
 * runs, and high Latin-1 bytes. The loop stops early once no candidate remains. A fixed order of
 * checks then picks the result, falling back to the platform default charset when none fits.
 */
package app.image;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.util.Map;

public final class EncodingDetector {

    /**
     * Read once when the class loads.
     */
    private static final String defaultCharsetName = Charset.defaultCharset().name();
    /**
     * When the platform default is SJIS or EUC_JP, SJIS is preferred whenever the bytes allow it.
     */
    private static final boolean usesShiftJis =
        "SJIS".equalsIgnoreCase(defaultCharsetName) ||
        "EUC_JP".equalsIgnoreCase(defaultCharsetName);

    /**
     * Guesses the character encoding of the given bytes, unless the hints name one.
     */
    public static String detectEncoding(byte[] data, Map<DecodeHintType, ?> hints) {
        if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
            // The hint value is returned through toString without checking that it names a real
            // charset.
            return hints.get(DecodeHintType.CHARACTER_SET).toString();
        }
        int length = data.length;
        // A BOM counts only when more than 3 bytes are present.
        int hasUtf8Bom = data.length > 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF ? 1 : 0;
        int canBeISO88591 = 1;
        int canBeShiftJIS = 1;
        int canBeUTF8 = 1;
        int utf8BytesLeft = 0;
        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int sjisBytesLeft = 0;
        int sjisKatakanaChars = 0;
        int sjisCurKatakanaWordLength = 0;
        int sjisCurDoubleBytesWordLength = 0;
        int sjisMaxKatakanaWordLength = 0;
        int sjisMaxDoubleBytesWordLength = 0;
        int isoHighAsciiChars = 0;
        for (int i = 0; i < length && (canBeISO88591 != 0 || canBeShiftJIS != 0 || canBeUTF8 != 0); i++) {
            int value = data[i] & 0xFF;
            if (canBeUTF8 != 0) {
                // Inside a sequence, any byte with the high bit set is taken as a continuation; an
                // ASCII byte there rules out UTF-8.
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) != 0) {
                        utf8BytesLeft--;
                    } else {
                        canBeUTF8 = 0;
                    }
                } else if ((value & 0x80) != 0) {
                    // The leading one bits of a lead byte give the bytes to follow. For example,
                    // 0xE3 is 1110 0011, so 2 follow and it counts as a 3-byte character. Five
                    // leading ones, or a lone 10xxxxxx byte as a lead, rule out UTF-8.
                    if ((value & 0x40) != 0) {
                        utf8BytesLeft++;
                        if ((value & 0x20) != 0) {
                            utf8BytesLeft++;
                            if ((value & 0x10) != 0) {
                                utf8BytesLeft++;
                                if ((value & 0x08) != 0) {
                                    canBeUTF8 = 0;
                                } else {
                                    utf4BytesChars++;
                                }
                            } else {
                                utf3BytesChars++;
                            }
                        } else {
                            utf2BytesChars++;
                        }
                    } else {
                        canBeUTF8 = 0;
                    }
                }
            }
            if (canBeISO88591 != 0) {
                // Bytes 0x80 to 0x9F rule out ISO-8859-1; 0xA0 to 0xBF, 0xD7 and 0xF7 are counted
                // for the tie-break below.
                if (value > 0x7F && value < 0xA0) {
                    canBeISO88591 = 0;
                } else if (value > 0x9F && (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
                    isoHighAsciiChars++;
                }
            }
            if (canBeShiftJIS != 0) {
                if (sjisBytesLeft > 0) {
                    // The byte after a Shift_JIS lead must be 0x40 to 0xFC and not 0x7F.
                    if (!(value < 0x40 || value == 0x7F || value > 0xFC)) {
                        sjisBytesLeft--;
                    } else {
                        canBeShiftJIS = 0;
                    }
                } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
                    canBeShiftJIS = 0;
                } else if (value > 0xA0 && value < 0xE0) {
                    sjisKatakanaChars++;
                    sjisCurDoubleBytesWordLength = 0;
                    sjisCurKatakanaWordLength++;
                    if (sjisCurKatakanaWordLength > sjisMaxKatakanaWordLength) {
                        sjisMaxKatakanaWordLength = sjisCurKatakanaWordLength;
                    }
                } else if (value > 0x7F) {
                    sjisBytesLeft++;
                    sjisCurKatakanaWordLength = 0;
                    sjisCurDoubleBytesWordLength++;
                    if (sjisCurDoubleBytesWordLength > sjisMaxDoubleBytesWordLength) {
                        sjisMaxDoubleBytesWordLength = sjisCurDoubleBytesWordLength;
                    }
                } else {
                    sjisCurKatakanaWordLength = 0;
                    sjisCurDoubleBytesWordLength = 0;
                }
            }
        }
        // A multi-byte sequence cut off at the end rules out that encoding.
        if (canBeUTF8 != 0 && utf8BytesLeft > 0) {
            canBeUTF8 = 0;
        }
        if (canBeShiftJIS != 0 && sjisBytesLeft > 0) {
            canBeShiftJIS = 0;
        }
        // Pure ASCII never returns UTF8 here, since it needs a BOM or at least one multi-byte
        // character.
        if (canBeUTF8 != 0 && (hasUtf8Bom != 0 || utf2BytesChars + utf3BytesChars + utf4BytesChars > 0)) {
            return "UTF8";
        }
        if (canBeShiftJIS != 0 && (usesShiftJis || sjisMaxKatakanaWordLength >= 3 || sjisMaxDoubleBytesWordLength >= 3)) {
            return "SJIS";
        }
        if (canBeISO88591 != 0 && canBeShiftJIS != 0) {
            // Empty input reaches here with both flags set, and 0 * 10 >= 0 gives SJIS. For 20
            // bytes, 2 high Latin-1 bytes already meet 2 * 10 >= 20.
            if ((sjisMaxKatakanaWordLength == 2 && sjisKatakanaChars == 2) || isoHighAsciiChars * 10 >= length) {
                return "SJIS";
            }
            return "ISO8859_1";
        } else if (canBeISO88591 != 0) {
            return "ISO8859_1";
        } else if (canBeShiftJIS != 0) {
            return "SJIS";
        } else if (canBeUTF8 != 0) {
            return "UTF8";
        } else {
            return defaultCharsetName;
        }
    }
}
