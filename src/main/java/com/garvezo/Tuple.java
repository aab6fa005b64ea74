/*
 * Builds tagged values, each holding a type, a width, a byte size and the value itself in final
 * fields. A fixed width sets the size; otherwise byte arrays use their length and strings their
 * UTF-8 byte count. Sizes above 0xFFFF are rejected. Static maps index the types by lowercase name
 * and the widths by byte count.
 */
package com.garvezo;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

final class Tuple {
    private static final Charset charset = Charset.forName("UTF-8");
    static final Map<String, Type> typesByName = new HashMap<>();
    /**
     * Keyed by byte count, so 4 maps to WORD and 0 to NONE.
     */
    static final Map<Integer, Width> widthsByCode;

    public final int tag;
    public final Type type;
    public final Width width;
    public final int size;
    public final Object value;

    static {
        Type[] types = Type.values();
        for (Type type : types) {
            typesByName.put(type.getName(), type);
        }

        widthsByCode = new HashMap<>();
        Width[] widths = Width.values();
        for (Width width : widths) {
            widthsByCode.put(width.size, width);
        }
    }

    private Tuple(int tag, Type type, Width width, int size, Object value) {
        this.tag = tag;
        this.type = type;
        this.width = width;
        this.size = size;
        this.value = value;
    }

    static Tuple ofWord(int tag, Type type, Width width, int value) {
        // The int is widened, so the stored value is a Long; with width SHORT the size is 2.
        return new Tuple(tag, type, width, width.size, (long)value);
    }

    static Tuple ofPayload(int tag, Type type, Width width, Object value) {
        int size;
        // Width wins over type: a BYTES value with width WORD gets size 4, whatever its array
        // length.
        if (width != Width.NONE) {
            size = width.size;
        } else if (type == Type.BYTES) {
            size = ((byte[])value).length;
        } else if (type == Type.STRING) {
            size = ((String)value).getBytes(charset).length;
        } else {
            // Values of other types have no size without a fixed width
            size = Integer.MAX_VALUE;
        }
        // The limit is 65535, so a 70000-byte string throws; UINT or INT with width NONE always
        // throws here.
        if (size > 0xFFFF)
            throw new CapacityException();

        return new Tuple(tag, type, width, size, value);
    }

    public static class CapacityException extends RuntimeException {
        public CapacityException() {
            super("Value exceeds tuple capacity");
        }
    }

    enum Type {
        BYTES(0), STRING(1), UINT(2), INT(3);

        public final byte code;

        Type(int code) {
            this.code = (byte)code;
        }

        public String getName() {
            return name().toLowerCase();
        }
    }

    enum Width {
        NONE(0), BYTE(1), SHORT(2), WORD(4);

        public final int size;

        Width(int size) {
            this.size = size;
        }
    }
}
