package com.brivono.fs.trframework;

class BrokerCommand {
	// --------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------
	private byte[] buffer;
	
	private int length;
	
	int commandId;

	int ackErrorId;

	// --------------------------------------------------------------------------------
	// Public.
	// --------------------------------------------------------------------------------
	BrokerCommand(byte[] data) {
		buffer = new byte[1024];
		length = 0;
		
		Logger.debug(this.getClass(), "ctor", "Creating raw broker command: " + StringUtil.toHex(data));
		
		buffer = ByteArrayUtils.copy(data);
		if (buffer != null && buffer.length > 0) {
			commandId = buffer[0] & 0xFF;
			ackErrorId = buffer[0] & 0xFF;
			length = buffer.length;
		}
	}

	BrokerCommand(CommandId commandId) {
		this(commandId, commandId);
	}

	BrokerCommand(CommandId cId, CommandId ackErrorId) {
		buffer = new byte[1024];
		length = 0;

		commandId = cId.code;
		this.ackErrorId = ackErrorId.code;

		writeInt(commandId);

		Logger.debug(this.getClass(), "ctor", "Creating broker command, commandId: " + cId + ", ackErrorId: " + ackErrorId);
	}
	
	/**
	 * Returns the data associated with this object.
	 * @return Byte array containing the result of the command input.
	 */
	byte[] toByteArray() {
		byte[] returnData = null;
		try {
			returnData = ByteArrayUtils.subArray(buffer, 0, length);
		}
		catch (Exception e) {
			Logger.log(this.getClass(), "data", e);
		}
		
		if (returnData == null) {
			returnData = new byte[0];
		}
		
		return returnData;
	}
	
	/**
	 * Adds an <code>int</code> to <code>BrokerCommand</code>. The <code>int</code>
	 * is written as an unsigned byte.
	 * @param value  Value to write.
	 */
	void writeInt(int value) {
		ensureCapacity(1);
		length += BinaryCodec.writeUnsignedByte(buffer, length, value);
	}

	/**
	 * Adds a <code>byte</code> to <code>BrokerCommand</code>.
	 * @param value  Value to write.
	 */
	void writeByte(byte value) {
		ensureCapacity(1);
		length += BinaryCodec.writeByte(buffer, length, value);
	}
	
	/**
	 * Adds a byte array to <code>BrokerCommand</code>.
	 * @param data  Data to add in bytes.
	 */
	void writeBytes(byte[] data) {
		ensureCapacity(data.length);
		length += BinaryCodec.copyBytes(data, 0, buffer, length, data.length);
	}

	// --------------------------------------------------------------------------------
	// Private.
	// --------------------------------------------------------------------------------
	/**
	 * Copies the <code>BrokerCommand</code>'s bytes to a buffer of twice the
	 * size, or of the size needed when that is more, when
	 * <code>requiredBytes</code> more bytes do not fit in the current buffer.
	 * @param requiredBytes  Number of new bytes to accommodate in the returned
	 *   byte array.
	 */
	private void ensureCapacity(int requiredBytes) {
		if (length + requiredBytes > buffer.length) {
			byte[] newbuf = new byte[Math.max(buffer.length * 2, length + requiredBytes)];	// At least doubles the size of the buffer.
			BinaryCodec.copyBytes(buffer, 0, newbuf, 0, length);
			buffer = newbuf;
		}
	}
}
