/*
 * Reads one length-prefixed packet from a stream into a byte buffer, then hands its bytes out
 * big-endian through a shared cursor. readPacket first reads a two-byte size that counts itself,
 * so only size minus two more bytes are fetched, and sizes below 8 are dropped. The first three
 * shorts of the body are taken as header: flatSize, sizeLimit and one skipped value. After that,
 * readByte and readInt return the payload. An IO failure leaves the buffer null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class PacketReader extends BaseWriter {
    private byte[] buffer = null;

    public final void readPacket(InputStream input) {
        // The header values and cursor are reset first, so a failed or short read leaves them at
        // -1 instead of the previous packet's values.
        this.flatSize = -1;
        sizeLimit = -1;
        cursor = -1;
        this.buffer = null;

        try {
            int firstByte;
            if ((firstByte = input.read()) != -1) {
                this.buffer = new byte[2];
                this.buffer[0] = (byte)firstByte;
                this.buffer[1] = (byte)input.read();
                // With the cursor at -1, this reads buffer[0] and buffer[1]; bytes 0x00 0x0A give
                // 10. A size above 32767 comes back negative from the short and fails the size
                // test.
                int packetSize = this.readShort();
                this.buffer = null;
                if (packetSize >= 8) {
                    // The size includes its own two bytes, so a size of 10 leaves 8 body bytes.
                    packetSize -= 2;
                    // The two-byte size buffer moved the cursor to 1, so it is reset before the
                    // body is read.
                    cursor = -1;
                    this.buffer = new byte[packetSize];
                    byte[] data = this.buffer;
                    int length = data.length;
                    int count;

                    // InputStream.read may return fewer bytes than asked, so this loops until the
                    // body is full; end of stream mid-body throws, and the catch clears the
                    // buffer.
                    for (int offset = 0; offset < length; offset += count) {
                        if ((count = input.read(data, offset, length - offset)) == -1) {
                            throw new IOException();
                        }
                    }

                    this.flatSize = this.readShort();
                    sizeLimit = this.readShort();
                    Logger.debug(new StringBuffer("socket receive").append(".............").append(this.flatSize).append("........").append(sizeLimit).toString());
                    // After three shorts the cursor is 5, so the next readByte returns body byte
                    // 6.
                    this.readShort();
                }
            }
        } catch (IOException e) {
            this.buffer = null;
            return;
        }
    }

    public final byte readByte() {
        // Pre-increment: cursor holds the index of the last byte returned, and -1 means nothing
        // read yet.
        ++cursor;
        if (cursor >= this.buffer.length) {
            Logger.debug("ProtocolRequest.readByte():\ufffd\ufffd\u0770\ufffd\u00fb\ufffd\u0438\ufffd\ufffd\ufffd\ufffd\u077f\ufffd\ufffd\u0536\ufffd\u0221", new ArrayIndexOutOfBoundsException());
        }

        return this.buffer[cursor];
    }

    private short readShort() {
        // Masking each byte with 255 stops sign extension; bytes 0x01 0x02 give 0x0102, which is
        // 258.
        return (short)((this.readByte() & 255) << 8 | this.readByte() & 255);
    }

    public final int readInt() {
        return (this.readByte() & 255) << 24 | (this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255;
    }
}
