/**
 * 数据包写入
 */
public final class PacketWriter extends BaseWriter {
    /**
     * The first 8 bytes hold the header and the payload follows. The array grows by exactly the
     * size of each write.
     */
    private byte[] buffer;
    /**
     * All writers share this counter. Each toBytes that writes a header takes the next value,
     * cycling 1 to 29999, then 0, 1 and so on.
     */
    private static short sequence;
    /**
     * The first toBytes sets this. Later calls return the buffer without rewriting the header or
     * taking another sequence number.
     */
    private boolean finished;

    static {
        sequence = 1;
    }

    public PacketWriter() {
        this.finished = false;
        this.buffer = null;
    }

    /**
     * Writes value big-endian at a fixed header offset: length at 0, Flat at 2, State at 4,
     * Sequence at 6. Names are compared by reference, which matches the literals passed from
     * toBytes. Afterwards the cursor is set to -1.
     */
    private void writeField(String fieldName, short value) {
        if (this.buffer == null) {
            this.ensureCapacity(0);
        }

        if (fieldName == "length") {
            this.cursor = 0;
        } else if (fieldName == "Flat") {
            this.cursor = 2;
        } else if (fieldName == "State") {
            this.cursor = 4;
        } else if (fieldName == "Sequence") {
            this.cursor = 6;
        }

        int i = 1;
        while (i >= 0) {
            this.buffer[this.cursor++] = (byte) (value >>> (i << 3));
            --i;
        }

        this.cursor = -1;
    }

    public final byte[] toBytes() {
        if (!this.finished) {
            if (this.flatSize == -1) {
            	Logger.debug("", new NullPointerException());
            } else {
            	// length counts the whole buffer, header included; a writer holding one writeInt
            	// reports 12.
            	this.writeField("length", (short) (this.buffer == null ? 0 : this.buffer.length));
            	this.writeField("Flat", this.flatSize);
            	this.writeField("State", (short) 0);
            	if (PacketWriter.sequence == 30000) {
            		PacketWriter.sequence = 0;
            	}

            	this.writeField("Sequence", PacketWriter.sequence++);
            }

            this.finished = true;
        }

        return this.buffer;
    }

    public final void writeBoolean(boolean value) {
        byte b = value ? (byte) 1 : 0;
        this.ensureCapacity(1);
        this.buffer[++this.cursor] = b;
    }

    public final void writeInt(int value) {
        this.ensureCapacity(4);
        int i = 3;
        while (i >= 0) {
            // Bytes are written most significant first: 0x01020304 is stored as 01 02 03 04 right
            // after the previous byte.
            this.buffer[++this.cursor] = (byte) (value >>> (i << 3));
            --i;
        }
    }

    /**
     * A new buffer is just the 8 header bytes with the cursor at 7, so the first payload byte
     * lands at index 8. Capacity 0 only makes sure that buffer exists. Growth copies into a new
     * array; going past 1500 bytes is logged but still allowed.
     */
    private void ensureCapacity(int capacity) {
        if (capacity < 0) { // 容量为负时记录日志
            Logger.debug("", new IllegalArgumentException());
        }

        if (this.buffer == null) {
            this.buffer = new byte[8];
            this.cursor = 7;
        }

        if (capacity == 0) {
            return;
        }

        int newCapacity = this.buffer.length + capacity;
        if (newCapacity > 1500) {
        	Logger.debug("", new IllegalArgumentException());
        }

        byte[] newBuffer = new byte[newCapacity];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
        this.buffer = null;
        this.buffer = newBuffer;
    }
}
