/*
 * Acts as both encoder and decoder. create returns a fresh default instance whatever the message,
 * apply hands values back as byte arrays, and encodeToBase64 turns a list into Base64 text through
 * Java object serialization. Three shared static instances sit alongside a mutable current slot.
 */
package unnamed;

import android.util.Base64;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public class SerializingEncoder implements Encoder, Decoder {
	@Override
	public Object create(Message message) {
		return new DefaultInstance();
	}

	@Override
	public Object apply(Object bytes) {
		// Anything other than a byte array fails here with a ClassCastException.
		return (byte[]) bytes;
	}

	public String encodeToBase64(List list) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream output = new ObjectOutputStream(baos);
		output.writeObject(list);
		output.flush();
		// Every list element must be Serializable, or writeObject throws an IOException;
		// Base64.DEFAULT output also contains line breaks.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	public void visitNode(AccessibilityNodeInfo node, AccessibilityNodeWrapper wrapper) {
	}

	public static SerializingEncoder current;

	public static final SerializingEncoder serializer = new SerializingEncoder();

	public static final SerializingEncoder deserializer = new SerializingEncoder();

	public static final SerializingEncoder passthrough = new SerializingEncoder();
}
