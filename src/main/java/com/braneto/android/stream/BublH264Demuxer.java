package com.braneto.android.stream;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Special NAL packets with size and reconstruction headers handle packing/unpacking
 * larger NAL units which are commonly an entire frame.
 * <p/>
 * Can turn a raw RTP H264 packet, which can instead be a special NAL packet, and whose byte buffer
 * may have more data if demuxed correctly, into a single standard RTP packet usable in a decoder.
 */
public class BublH264Demuxer {
	protected BublH264NAL nal = new BublH264NAL();
	protected Map<Integer, Assembler> assemblers = new HashMap<Integer, Assembler>();

	/**
	 * @param packet may have extra NAL packet headers sufficient to split into multiple h264 packets
	 *
	 * @return null if the NAL header is invalid, an empty packet while a fragmented NAL unit is still
	 *         incomplete, otherwise a standard RTP packet complete with data to decode and render
	 */
	public BublRTPPacket process(BublRTPPacket packet) {
		BublRTPPacket opacket;

		if (!nal.setHeaderData(packet.getPayload())) {
			packet.setPayloadLength(0);
			opacket = null;
		} else if (nal.isFragmentedPacket()) {
			opacket = packet.clone();
			opacket.setPayloadOffset(opacket.getPayloadOffset() + nal.getHeaderSize());

			packet.setPayloadLength(0);

			Assembler assembler = getAssembler(packet.getTimestamp());
			assembler.addPacket(opacket, nal);

			if (assembler.isComplete()) {
				assemblers.remove(packet.getTimestamp());
				opacket = assembler.reconstruct();
			} else {
				opacket = new BublRTPPacket();
			}
		} else if (nal.isAggregatedPacket()) {
			opacket = packet.clone();
			opacket.setPayloadOffset(opacket.getPayloadOffset() + nal.getHeaderSize());
			opacket.setPayloadLength(nal.getAggregationLength());

			// do not set the payload length to 0, leave it as is such that the
			// remaining data is handled by the following calls until the entire packet is used
			packet.setPayloadOffset(packet.getPayloadOffset() + nal.getHeaderSize() + nal.getAggregationLength());
		} else {
			opacket = packet.clone();
			packet.setPayloadLength(0);
		}

		return opacket;
	}

	protected void removeOldestAssembler() {
		long timestamp = 0xFFFFFFFFL;

		for (Integer its : assemblers.keySet()) {
			long ts = its.intValue() & 0xFFFFFFFFL;

			if (ts < timestamp) {
				timestamp = ts;
			}
		}

		assemblers.remove((int)timestamp);
	}

	protected Assembler getAssembler(int timestamp) {
		Assembler assembler = assemblers.get(timestamp);

		if (assembler == null) {
			while (assemblers.size() > 5) {
				removeOldestAssembler();
			}

			assembler = new Assembler();
			assemblers.put(timestamp, assembler);
		}

		return assembler;
	}

	/**
	 * Collects the fragments of one NAL unit, keyed by sequence number.
	 */
	protected static class Assembler {
		protected Map<Short, BublRTPPacket> packets = new HashMap<Short, BublRTPPacket>();
		protected BublRTPPacket first, last;
		protected byte nalHeader;
		protected int totalSize;

		public Assembler() {
		}

		public void addPacket(BublRTPPacket packet, BublH264NAL nal) {
			if (nal.getForbiddenZero() == 0) {
				packets.put(packet.getSequenceNumber(), packet);
				totalSize += packet.getPayload().remaining();

				if (nal.hasFuHeader()) {
					if ((nal.getFuhFlags() & BublH264NAL.FuhS) != 0) {
						// start
						first = packet;
						nalHeader = nal.getFuhHeader();
					} else if ((nal.getFuhFlags() & BublH264NAL.FuhE) != 0) {
						// end
						last = packet;
					}
				}
			}
		}

		public BublRTPPacket reconstruct() {
			byte[] data = new byte[totalSize + 1]; // +1 for nal header
			int pos = 0;
			data[pos++] = nalHeader;

			for (short i = first.getSequenceNumber(); i != (short) (last.getSequenceNumber() + 1); i++) {
				BublRTPPacket packet = packets.get(i);
				ByteBuffer payload = packet.getPayload();
				payload.get(data, pos, packet.getPayloadLength());
				pos += packet.getPayloadLength();
			}

			BublRTPPacket packet = first.clone();
			packet.setPayload(data);
			return packet;
		}

		public boolean isComplete() {
			if (first == null || last == null) {
				return false;
			}

			for (short i = first.getSequenceNumber(); i != last.getSequenceNumber(); i++) {
				if (!packets.containsKey(i)) {
					return false;
				}
			}

			return true;
		}
	}
}
