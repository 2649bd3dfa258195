package com.braneto.android.stream;

import java.nio.ByteBuffer;

/**
 * Header size is either 1, 2, or 3, and is how much of a buffer is used to get the header of a packet
 *   -- FU-A size is 2
 *   -- Aggregation packets (STAP-A, STAP-B, MTAP16, MTAP24) size is 3
 *   -- All other sizes are 1
 */
public class BublH264NAL {
	// header fields
	protected byte forbiddenZero; // forbidden zero bit, masked in place: 1 bit
	protected byte referenceId; // either 0, or >0 if needed in reconstruction: 2 bits
	protected int type; // type of packet: 5 bits
	protected int fuhFlags; // s, e, r flags, upper 4 bits of the FU header
	protected int fuhType; // type of packet: 5 bits
	protected int aggregationLength; // length of first aggregation data (only if packet is aggregate): 16 bits

	// constants
	public static final int TypeReserved = 0; //< Unspecified
	public static final int TypeCodeSliceNonIdrPicture = 1; //< Coded slice of a non-IDR picture slice_layer_without_partitioning_rbsp( )
	public static final int TypeCodeSliceDataPartitionA = 2; //< Coded slice data partition A slice_data_partition_a_layer_rbsp( )
	public static final int TypeCodeSliceDataPartitionB = 3; //< Coded slice data partition B slice_data_partition_b_layer_rbsp( )
	public static final int TypeCodeSliceDataPartitionC = 4; //< Coded slice data partition C slice_data_partition_c_layer_rbsp( )
	public static final int TypeCodeSliceIdrPicture = 5; //< Coded slice of an IDR picture slice_layer_without_partitioning_rbsp( )
	public static final int TypePictureParameterSet = 8; //< Picture parameter set pic_parameter_set_rbsp( )
	public static final int TypeSequenceParameterSet = 7; //< Sequence parameter set seq_parameter_set_rbsp( )
	public static final int TypeSei = 6;
	public static final int TypeAccessUnitDelimiter = 9;
	public static final int TypeReserved23 = 23;

	public static final int TypeStapA = 24; //< Single-time aggregation packet
	public static final int TypeStapB = 25; // Single-time aggregation packet
	public static final int TypeMtap16  = 26; // Multi-time aggregation packet
	public static final int TypeMtap24  = 27; // Multi-time aggregation packet
	public static final int TypeFuA = 28; //< Fragmentation unit
	public static final int TypeFuB = 29; // Fragmentation unit
	public static final int TypeReserved30 = 30; //< Unspecified
	public static final int TypeReserved31 = 31; //< Unspecified

	public static final int FuhS = 1<<7; // bit 0 (start)
	public static final int FuhE = 1<<6; // bit 1 (end)
	public static final int FuhR = 1<<5; // bit 2 (reserved)

	public BublH264NAL(byte[] data) {
		if (!setHeaderData(data)) {
			throw new RuntimeException("Invalid data");
		}
	}

	public BublH264NAL() {
	}

	public boolean setHeaderData(byte[] data) {
		return setHeaderData(ByteBuffer.wrap(data));
	}

	public boolean setHeaderData(ByteBuffer data) {
		if (data.remaining() < 1) {
			return false;
		}

		byte b = data.get();
		forbiddenZero = (byte) (b & 128);
		referenceId = (byte) ((b & 96) >>> 5);
		type = b & 31;

		if (isFragmentedPacket()) {
			if (hasFuHeader()) {
				if (data.remaining() < 1) {
					return false;
				}

				b = data.get();

				fuhFlags = b & 0xF0;
				fuhType = b & 0x1F;
			}
		} else if (isAggregatedPacket()) {
			if (data.remaining() < 2) {
				return false;
			}

			byte b1 = data.get();
			byte b2 = data.get();

			aggregationLength = ((b1 & 0xFF) << 8) | (b2 & 0xFF);

			if (data.remaining() < aggregationLength) {
				return false;
			}
		}

		return true;
	}

	public int getHeaderSize() {
		return isFragmentedPacket() && hasFuHeader() ? 2 : isAggregatedPacket() ? 3 : 1;
	}

	public byte getForbiddenZero() {
		return forbiddenZero;
	}

	public byte getReferenceId() {
		return referenceId;
	}

	public int getType() {
		return type;
	}

	public byte getFuiNri() {
		return referenceId;
	}

	public int getFuhType() {
		return fuhType;
	}

	public int getFuhFlags() {
		return fuhFlags;
	}

	public byte getFuhHeader() {
		int value = type;

		if (hasFuHeader()) {
			value = fuhType;
		}

		return (byte)((referenceId << 5) | value | forbiddenZero);
	}

	public int getAggregationLength() {
		return aggregationLength;
	}

	public boolean hasFuHeader() {
		return type == TypeFuA;
	}

	public boolean isSinglePacket() {
		return !isAggregatedPacket() && !isFragmentedPacket();
	}

	public boolean isAggregatedPacket() {
		return type >= TypeStapA && type <= TypeMtap24;
	}

	public boolean isFragmentedPacket() {
		return (type ==TypeFuA) || (type ==TypeFuB);
	}
}
