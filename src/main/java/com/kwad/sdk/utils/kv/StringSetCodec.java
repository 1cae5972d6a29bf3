/*
 * Encodes a set of strings for the key-value store as a run of entries, each a varint byte length
 * followed by the UTF-8 bytes, with null stored as length -1 and no bytes. encode sizes the buffer
 * exactly in a first pass. decode reads entries back into an insertion-ordered set until the given
 * length is used up.
 */
package com.kwad.sdk.utils.kv;

import java.util.LinkedHashSet;
import java.util.Set;

final class StringSetCodec implements KvStore.Encoder {

  static final StringSetCodec INSTANCE = new StringSetCodec();

  private StringSetCodec() {
  }

  @Override
  public final String getName() {
    return "StringSet";
  }

  @Override
  public final Object decodeBytes(byte[] bytes, int offset, int length) {
    return decode(bytes, offset, length);
  }

  @Override
  public final byte[] encodeValue(Object value) {
    return encode((Set<String>) value);
  }


  private static byte[] encode(Set<String> value) {
    // An empty set becomes zero bytes, which decode turns back into an empty set.
    if (value.isEmpty()) {
      return new byte[0];
    }

    // 缓存 UTF-8 编码后的字符串 size，避免执行两次 UTF-8 size 计算
    final int valueSize = value.size();
    final int[] utf8Sizes = new int[valueSize];
    final String[] utf8Strings = new String[valueSize];

    int bufferSize = 0;
    int index = 0;

    // 扫描一遍数组，获取准确的 buffer 大小
    for (String v : value) {
      if (v == null) {
        // -1 作为 varint 固定占 5 字节
        bufferSize += 5;
        utf8Sizes[index] = -1;
      } else {
        final int utf8Size = WireBuffer.utf8Size(v);
        utf8Strings[index] = v;
        utf8Sizes[index] = utf8Size;
        // For example, "ab" takes 2 bytes plus a 1-byte varint, so the set {"ab", null} needs 3 +
        // 5 = 8 bytes.
        bufferSize += utf8Size + WireBuffer.varintSize(utf8Size);
      }
      index++;
    }

    final WireBuffer buffer = new WireBuffer(bufferSize);

    for (int i = 0; i < valueSize; i++) {
      final int utf8Size = utf8Sizes[i];
      buffer.writeVarint(utf8Size);
      if (utf8Size >= 0) {
        final String v = utf8Strings[i];
        buffer.writeString(v);
      }
    }
    return buffer.buffer;
  }

  private static Set<String> decode(byte[] buffer, int index, int size) {
    final Set<String> result = new LinkedHashSet<>();
    if (size <= 0) {
      return result;
    }

    final WireBuffer input = new WireBuffer(buffer, index);
    final int end = index + size;

    while (input.position < end) {
      result.add(input.getString(input.readVarint()));
    }

    // Reached when the last entry runs past the given length.
    if (input.position != end) {
      throw new IllegalArgumentException("Invalid String set");
    }

    return result;
  }
}
