// Stand-in for the database client's row-key codec: `_id` values to row keys and back, such that
// the unsigned byte order of the keys follows the order of the ids.
package com.galvitor.db.impl;

import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.KeyValue;

import java.nio.ByteBuffer;

import org.ojai.Value;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.TypeException;

/**
 * Row key = one type byte, then the value:
 * <ul>
 * <li>string (0x03): its UTF-16 units, each written as UTF-8 writes a code point below 0x10000
 * (1 to 3 bytes; a surrogate takes 3). Without supplementary characters this is plain UTF-8, and
 * the byte order is exactly the order of String.compareTo.</li>
 * <li>integer (0x07, for byte, short, int and long ids): 8 bytes big-endian of the value with its
 * sign bit flipped, then the id's own type code (Value.TYPE_CODE_*), so the type comes back.</li>
 * <li>binary: the bytes as they are, with no type byte (the driver looks rows up by binary ids
 * as they are). A key that is not one of the two forms above is a binary id.</li>
 * </ul>
 * Ids of other types are refused with a TypeException.
 */
public final class IdCodec {

  private static final byte STRING = Value.TYPE_CODE_STRING;
  private static final byte INTEGER = Value.TYPE_CODE_LONG;

  private IdCodec() {
  }

  public static ByteBuffer encode(String id) {
    ByteBuffer key = ByteBuffer.allocate(1 + 3 * id.length());
    key.put(STRING);
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      if (c < 0x80) {
        key.put((byte) c);
      } else if (c < 0x800) {
        key.put((byte) (0xC0 | (c >> 6)));
        key.put((byte) (0x80 | (c & 0x3F)));
      } else {
        key.put((byte) (0xE0 | (c >> 12)));
        key.put((byte) (0x80 | ((c >> 6) & 0x3F)));
        key.put((byte) (0x80 | (c & 0x3F)));
      }
    }
    key.flip();
    return key;
  }

  public static ByteBuffer encode(Value id) {
    if (id == null) {
      throw new TypeException("An _id must not be null");
    }
    switch (id.getType()) {
    case STRING:
      return encode(id.getString());
    case BINARY:
      return id.getBinary().duplicate();
    case BYTE:
    case SHORT:
    case INT:
    case LONG: {
      ByteBuffer key = ByteBuffer.allocate(10);
      key.put(INTEGER).putLong(id.getLong() ^ Long.MIN_VALUE).put(id.getType().getCode());
      key.flip();
      return key;
    }
    default:
      throw new TypeException("An _id of type " + id.getType() + " is not supported");
    }
  }

  /** The `_id` value of a row key; the buffer's position is left as it is. */
  public static KeyValue decode(ByteBuffer rowKey) {
    ByteBuffer key = rowKey.duplicate();
    if (!key.hasRemaining()) {
      throw new DecodingException("Empty row key");
    }
    byte type = key.get();
    if (type == STRING) {
      return KeyValueBuilder.initFromObject(decodeString(key));
    } else if (type == INTEGER && key.remaining() == 9) {
      long value = key.getLong() ^ Long.MIN_VALUE;
      switch (key.get()) {
      case Value.TYPE_CODE_BYTE:
        return KeyValueBuilder.initFromObject((byte) value);
      case Value.TYPE_CODE_SHORT:
        return KeyValueBuilder.initFromObject((short) value);
      case Value.TYPE_CODE_INT:
        return KeyValueBuilder.initFromObject((int) value);
      case Value.TYPE_CODE_LONG:
        return KeyValueBuilder.initFromObject(value);
      default:
        break;
      }
    }
    ByteBuffer bytes = ByteBuffer.allocate(rowKey.remaining());
    bytes.put(rowKey.duplicate());
    bytes.flip();
    return KeyValueBuilder.initFromObject(bytes);
  }

  private static String decodeString(ByteBuffer key) {
    StringBuilder sb = new StringBuilder(key.remaining());
    while (key.hasRemaining()) {
      int b = key.get() & 0xFF;
      if (b < 0x80) {
        sb.append((char) b);
      } else if (b < 0xE0) {
        sb.append((char) (((b & 0x1F) << 6) | (key.get() & 0x3F)));
      } else {
        int b2 = key.get() & 0x3F;
        sb.append((char) (((b & 0x0F) << 12) | (b2 << 6) | (key.get() & 0x3F)));
      }
    }
    return sb.toString();
  }
}
