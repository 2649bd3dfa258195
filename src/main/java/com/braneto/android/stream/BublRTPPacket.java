/*
 * Parses a received RTP datagram's 12-byte fixed header into fields and treats the rest as a
 * payload window, an offset and length over the same byte array. Clones share that array, so each
 * clone can move its own window without affecting the others, but any change to the bytes is seen
 * by all of them. setPayloadOffset moves the start while keeping the end fixed, so callers can
 * strip leading header bytes just by moving the offset.
 */
package com.braneto.android.stream;

import java.nio.ByteBuffer;

public class BublRTPPacket {
	/**
	 * RTP fixed header (12 bytes):
	 * byte 0:      version (2), padding (1), extension (1), CSRC count (4)
	 * byte 1:      marker (1), payload type (7)
	 * bytes 2-3:   sequence number (16)
	 * bytes 4-7:   timestamp (32)
	 * bytes 8-11:  ssrc (32)
	 */
	protected static final int HEADER_SIZE = 12;


	protected short payloadType; // (bits 9 to 15)
	protected boolean marker; // (bit 8)
	protected short sequenceNumber; // (bits 16 to 31)
	protected int timestamp; // (bits 32 to 63)
	protected int ssrc;
	protected byte[] payload; // backing buffer; the payload is the range at payloadOffset
	protected int payloadOffset;
	protected int payloadLength;

	public ByteBuffer getPayload() {
		// The wrapped buffer starts at payloadOffset and ends at offset plus length, so
		// remaining() equals payloadLength.
		return ByteBuffer.wrap(payload, payloadOffset, payloadLength);
	}

	public short getPayloadType() {
		return payloadType;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public int getSSRC() {
		return ssrc;
	}

	public boolean getMarker() {
		return marker;
	}

	public BublRTPPacket(byte[] data) {
		if (data.length < HEADER_SIZE) {
			throw new RuntimeException("invalid data length");
		}

		marker = (data[1] & 0x80) != 0;
		payloadType = (short)(data[1] & 0x7F);
		// Each byte is masked with 0xFF before shifting to avoid sign extension; the cast to short
		// keeps 16 bits, so values above 32767 read as negative.
		sequenceNumber = (short)(((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
		timestamp = ((data[4] & 0xFF)<<24) | ((data[5] & 0xFF)<<16) | ((data[6] & 0xFF)<<8) | (data[7] & 0xFF);
		ssrc = ((data[8] & 0xFF)<<24) | ((data[9] & 0xFF)<<16) | ((data[10] & 0xFF)<<8) | (data[11] & 0xFF);

		payload = data;
		payloadOffset = HEADER_SIZE;
		payloadLength = payload.length - payloadOffset;
	}

	protected BublRTPPacket() {
	}

	@Override
	public BublRTPPacket clone() {
		BublRTPPacket packet = new BublRTPPacket();
		packet.marker = marker;
		packet.payloadType = payloadType;
		packet.sequenceNumber = sequenceNumber;
		packet.timestamp = timestamp;
		packet.ssrc = ssrc;
		packet.payload = payload;
		packet.payloadOffset = payloadOffset;
		packet.payloadLength = payloadLength;
		return packet;
	}

	public void setPayload(byte[] value) {
		setPayload(value, 0, value.length);
	}

	public void setPayload(byte[] value, int offset) {
		setPayload(value, offset, value.length-offset);
	}

	public void setPayload(byte[] value, int offset, int length) {
		payload = value;
		setPayloadOffset(offset);
		setPayloadLength(length);
	}

	public int getPayloadOffset() {
		return payloadOffset;
	}

	public void setPayloadOffset(int value) {
		// For example, offset 12 and length 100 set to offset 15 give diff -3 and length 97, so
		// the window still ends at 112.
		int diff = payloadOffset - value;
		payloadOffset = value;
		payloadLength += diff;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int value) {
		payloadLength = value;
	}
}
