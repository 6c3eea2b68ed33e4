/*
 * Wraps an input stream as a DataInput whose multi-byte integer reads follow a switchable byte
 * order, while position counts the bytes consumed. Each read and skip adds its byte size to
 * position and delegates to the underlying DataInputStream. mark, reset and skipBytes throw, and
 * readLine returns null. length is known only for the byte-array constructor or when another
 * instance is wrapped; otherwise it is -1.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ExifDataInput extends InputStream implements DataInput {
    public final DataInputStream dataStream;
    /**
     * An 8192-byte scratch buffer, allocated only when skip() makes no progress.
     */
    public byte[] skipBuffer;
    /**
     * Total length of the stream, or -1 when it is unknown.
     */
    public int length;
    public int position;
    /**
     * Starts big-endian; it affects readShort, readUnsignedShort, readInt and readLong, and
     * through them readFloat and readDouble, but not readChar or readUTF.
     */
    public ByteOrder byteOrder;

    public ExifDataInput(InputStream inputStream) {
        this(inputStream, 0);
    }

    public ExifDataInput(InputStream inputStream, int unused) {
        this.dataStream = new DataInputStream(inputStream);
        this.dataStream.mark(0);
        this.position = 0;
        this.byteOrder = ByteOrder.BIG_ENDIAN;
        // Inherits the known length when wrapping another ExifDataInput; the second argument is
        // ignored.
        this.length = inputStream instanceof ExifDataInput ? ((ExifDataInput) inputStream).length : -1;
    }

    public ExifDataInput(byte[] bytes) {
        this(new ByteArrayInputStream(bytes), 0);
        // Set after delegating, because the array size gives the exact length.
        this.length = bytes.length;
    }

    /**
     * Skips exactly count bytes or throws EOFException; when skip() returns 0 or less it reads up
     * to 8192 bytes into skipBuffer instead, so skipping 20000 bytes from a stream that never
     * skips takes reads of at most 8192, 8192 and 3616 bytes, and position advances only once the
     * whole skip has succeeded.
     */
    public final void skipFully(int count) throws IOException {
        int skipped = 0;
        while (skipped < count) {
            int remaining = count - skipped;
            DataInputStream dataInputStream = this.dataStream;
            int step = (int) dataInputStream.skip(remaining);
            if (step <= 0) {
                if (this.skipBuffer == null) {
                    this.skipBuffer = new byte[8192];
                }
                int chunk = Math.min(8192, remaining);
                step = dataInputStream.read(this.skipBuffer, 0, chunk);
                if (step == -1) {
                    throw new EOFException("Reached EOF while skipping " + count + " bytes.");
                }
            }
            skipped += step;
        }
        this.position += skipped;
    }

    @Override
    public final int available() throws IOException {
        return this.dataStream.available();
    }

    @Override
    public final void mark(int readLimit) {
        throw new UnsupportedOperationException("Mark is currently unsupported");
    }

    @Override
    public final int read() throws IOException {
        this.position++;
        return this.dataStream.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int len) throws IOException {
        int count = this.dataStream.read(buffer, offset, len);
        this.position += count;
        return count;
    }

    @Override
    public final boolean readBoolean() throws IOException {
        this.position++;
        return this.dataStream.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        this.position++;
        // Uses a raw read so that end of stream becomes EOFException instead of -1 cast to a byte.
        int value = this.dataStream.read();
        if (-1 == value) {
            throw new EOFException();
        }
        return (byte) value;
    }

    @Override
    public final char readChar() throws IOException {
        this.position += 2;
        return this.dataStream.readChar();
    }

    @Override
    public final double readDouble() throws IOException {
        // Built on readLong, so the configured byte order also applies to doubles, and through
        // readInt to floats.
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final void readFully(byte[] buffer) throws IOException {
        this.position += buffer.length;
        this.dataStream.readFully(buffer);
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int len) throws IOException {
        this.position += len;
        this.dataStream.readFully(buffer, offset, len);
    }

    @Override
    public final int readInt() throws IOException {
        this.position += 4;
        DataInputStream dataInputStream = this.dataStream;
        int b0 = dataInputStream.read();
        int b1 = dataInputStream.read();
        int b2 = dataInputStream.read();
        int b3 = dataInputStream.read();
        // The OR of the four values is negative only when some read returned -1, so one check
        // catches end of stream at any byte.
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        ByteOrder order = this.byteOrder;
        if (order == ByteOrder.LITTLE_ENDIAN) {
            // Little-endian puts the first byte lowest: bytes 01 02 03 04 give 0x04030201, while
            // big-endian gives 0x01020304.
            return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
        }
        if (order == ByteOrder.BIG_ENDIAN) {
            return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
        }
        // Reached only for a byte order other than the two constants; the order goes to
        // reportInvalid and 0 is returned.
        ErrorLogKt.reportInvalid(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override
    public final String readLine() {
        Log.d("ExifInterface", "Currently unsupported");
        return null;
    }

    @Override
    public final long readLong() throws IOException {
        this.position += 8;
        DataInputStream dataInputStream = this.dataStream;
        int b0 = dataInputStream.read();
        int b1 = dataInputStream.read();
        int b2 = dataInputStream.read();
        int b3 = dataInputStream.read();
        int b4 = dataInputStream.read();
        int b5 = dataInputStream.read();
        int b6 = dataInputStream.read();
        int b7 = dataInputStream.read();
        if ((b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7) < 0) {
            throw new EOFException();
        }
        ByteOrder order = this.byteOrder;
        if (order == ByteOrder.LITTLE_ENDIAN) {
            // Each byte is widened to long before shifting, because an int shift uses only the low
            // five bits of the count, so << 56 would act as << 24.
            return (((long) b7) << 56) + (((long) b6) << 48) + (((long) b5) << 40) + (((long) b4) << 32) + (((long) b3) << 24) + (((long) b2) << 16) + (((long) b1) << 8) + ((long) b0);
        }
        if (order == ByteOrder.BIG_ENDIAN) {
            return (((long) b0) << 56) + (((long) b1) << 48) + (((long) b2) << 40) + (((long) b3) << 32) + (((long) b4) << 24) + (((long) b5) << 16) + (((long) b6) << 8) + ((long) b7);
        }
        ErrorLogKt.reportInvalid(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override
    public final short readShort() throws IOException {
        this.position += 2;
        DataInputStream dataInputStream = this.dataStream;
        int b0 = dataInputStream.read();
        int b1 = dataInputStream.read();
        if ((b0 | b1) < 0) {
            throw new EOFException();
        }
        ByteOrder order = this.byteOrder;
        if (order == ByteOrder.LITTLE_ENDIAN) {
            // The short cast keeps the low 16 bits, so bytes FF FF read as -1 here but as 65535 in
            // readUnsignedShort.
            return (short) ((b1 << 8) + b0);
        }
        if (order == ByteOrder.BIG_ENDIAN) {
            return (short) ((b0 << 8) + b1);
        }
        ErrorLogKt.reportInvalid(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override
    public final String readUTF() throws IOException {
        this.position += 2;
        return this.dataStream.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        this.position++;
        return this.dataStream.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        this.position += 2;
        DataInputStream dataInputStream = this.dataStream;
        int b0 = dataInputStream.read();
        int b1 = dataInputStream.read();
        if ((b0 | b1) < 0) {
            throw new EOFException();
        }
        ByteOrder order = this.byteOrder;
        if (order == ByteOrder.LITTLE_ENDIAN) {
            return (b1 << 8) + b0;
        }
        if (order == ByteOrder.BIG_ENDIAN) {
            return (b0 << 8) + b1;
        }
        ErrorLogKt.reportInvalid(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException("Reset is currently unsupported");
    }

    @Override
    public final int skipBytes(int count) {
        throw new UnsupportedOperationException("skipBytes is currently unsupported");
    }
}
