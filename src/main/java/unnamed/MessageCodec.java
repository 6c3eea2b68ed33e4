/*
 * Contract for encoding method calls, result values and errors into byte buffers, and for decoding
 * calls and values back from buffers.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface MessageCodec {
    ByteBuffer encodeCall(MethodCall call);
    ByteBuffer encodeValue(Object value);
    ByteBuffer encodeError(String code, String message);
    ByteBuffer encodeErrorWithDetails(String code, String message, Object details);
    MethodCall decodeCall(ByteBuffer buffer);
    Object decodeValue(ByteBuffer buffer);
}
