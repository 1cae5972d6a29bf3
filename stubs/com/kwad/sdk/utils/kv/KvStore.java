// Stand-in for the Kuaishou SDK's key-value store (com.kwad.sdk.utils.kv.KvStore): only the value
// encoder type that StringSetCodec implements. The SDK is not rebuilt.
package com.kwad.sdk.utils.kv;

public class KvStore {
    public interface Encoder {
        String getName();

        Object decodeBytes(byte[] bytes, int offset, int length);

        byte[] encodeValue(Object value);
    }
}
