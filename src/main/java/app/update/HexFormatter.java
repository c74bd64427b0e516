/*
 * Formats one boxed Byte as two lowercase hex digits; UpdateManager passes it to
 * ArrayUtils.joinToString to turn SHA-256 digests into hex strings.
 */
package app.update;

import java.util.Arrays;

import app.functional.Mapper;

public final class HexFormatter implements Mapper {
    public final int mode;

    public HexFormatter(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object map(Object object) {
        int mode = this.mode;
        // With %02x a negative byte prints as its unsigned value, so -1 becomes "ff" and 15
        // becomes "0f"; the result is always two digits.
        byte b = ((Byte) object).byteValue();
        switch (mode) {
            default:
                String string = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                string.getClass();
                return string;
            case 1:
                String string2 = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                string2.getClass();
                return string2;
        }
    }
}
