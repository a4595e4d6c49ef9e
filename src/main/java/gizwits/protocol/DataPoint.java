/*
 * Describes one field of a device status payload and converts it between raw protocol bytes and a
 * display value. setValue reads the field at byteOffset past a caller-given start. Bool and enum
 * fields are length-bit fields starting at bitOffset; numeric fields are scaled by ratio and
 * shifted by addition into dValue; binary fields are copied into binaryValue. getIntValue runs the
 * scaling backwards for sending. No constructor sets byteOffset, bitOffset or seq, so these must
 * be assigned before setValue is used.
 */
package gizwits.protocol;

import gizwits.device.Util;

public class DataPoint {
	public String name;
	public DataType dataType;
	public DataGroup dataGroup;
	/**
	 * 所在字节偏移量(byte)
	 */
	public int byteOffset;
	/**
	 * 此数据点所在字节的位偏移量(bit)
	 */
	public int bitOffset;
	/**
	 * 此数据点顺序号
	 */
	public int seq;
	/**
	 * bool/enum: 位长度; binary: 字节长度
	 */
	public int length;
	/**
	 * A protocol value p shows as p*ratio+addition, so the defaults 1 and 0 leave it unchanged.
	 */
	double ratio = 1;
	double addition = 0;
	/**
	 * 显示值
	 */
	public double dValue = 0;
	/**
	 * 二进制数据
	 */
	public byte[] binaryValue = null;
	public enum DataGroup {
		readOnly,
		readWrite,
		alarm,
		fault,;
	}
	public enum DataType {
		typeBool,
		typeEnum,
		typeUint8,
		typeUint16,
		typeUint32,
		typeBinary,;
	}
	
	public DataPoint(String name, DataType type, DataGroup group) {
		// Length 0 fits the fixed-size numeric types; a binary point built this way gets an empty
		// buffer.
		this(name, type, group, 0);
	}
	
	public DataPoint(String name, DataType type, DataGroup group, double ratio, double addition) {
		this(name, type, group, 0);
		// Set after delegating, so these replace the defaults that the four-argument constructor
		// leaves.
		this.ratio = ratio;
		this.addition = addition;
	}
	
	public DataPoint(String name, DataType type, DataGroup group, int length) {
		this.name = name;
		this.dataType = type;
		this.dataGroup = group;
		this.length = length;
		// binaryValue is sized once here, and setValue copies exactly length bytes into it.
		if (type == DataType.typeBinary) {
			binaryValue = new byte[length];
		}
	}
	
	/**
	 * 返回协议值
	 */
	public int getIntValue() {
		// Bool and enum values are stored unscaled, so they skip ratio and addition.
		if (dataType == DataType.typeBool || dataType == DataType.typeEnum) {
			return (int) dValue;
		}
		return display2Protocol(ratio, addition, dValue);
	}
	
	/**
	 * 从负载中解析此数据点的值
	 */
	public void setValue(byte[] bytes, int offset) {
		int byteIndex = offset + byteOffset; //dataKey byte index
		if (dataType == DataType.typeBool || dataType == DataType.typeEnum) {
			int boolValue = 0; 
			if (Util.isAcrossByte(bitOffset, length)) {
				// Spanning case, for example bitOffset 6 and length 4: high masks the next byte
				// with 0x03 and back takes the top two bits. Bytes 0xC0 and 0x01 give back 3 and
				// high 1, so the value is (1<<2)|3 = 7.
				int high = bytes[byteIndex+1] & (0xFF >> (8 - (length - (8 - (bitOffset % 8)))));
				int back = (bytes[byteIndex] & 0xFF) >> (bitOffset % 8);
				boolValue = boolValue | (high << (8-(bitOffset % 8)));
				boolValue = boolValue | back; 
			} else {
				// The shift sign-extends negative bytes, but the mask keeps only length bits; for
				// example, bitOffset 2, length 3 and byte 0x1C give (0x1C>>2)&0x07 = 7.
				boolValue = boolValue | ( (bytes[byteIndex] >> (bitOffset % 8)) & (0xFF >> (8-length)));
			}
			this.dValue = boolValue;
		} else {
			switch (dataType) {
			case typeUint8:
				// The & 0xFF reads the byte as 0 to 255. With ratio 0.5 and addition -20, a raw 90
				// shows as 25.
				this.dValue = protocol2Display(ratio, addition, bytes[byteIndex] & 0xFF);
				break;
			case typeUint16:
				this.dValue = protocol2Display(ratio, addition, Util.ToUInt16(bytes, byteIndex));
				break;
			case typeUint32:
				this.dValue = protocol2Display(ratio, addition, Util.ToUInt32(bytes, byteIndex));
				break;
			case typeBinary:
				// System.arraycopy throws IndexOutOfBoundsException if fewer than length bytes
				// remain after byteIndex.
				System.arraycopy(bytes, byteIndex, binaryValue, 0, length);
				break;
			default:
				break;
			}
		}
	}
	
	public int getBytesNum() {
		switch (dataType) {
		case typeUint8:
			return 1;
		case typeUint16:
			return 2;
		case typeUint32:
			return 4;
		case typeBinary:
			return length;
		default:
			// Bool and enum report 1.
			return 1;
		}
	}

	@Override
	public String toString() {
		return name + " " + dataType + " " + dataGroup + " seq " + seq + " byte " + byteOffset + " bit " + bitOffset;
	}
	
	/**
	 * 将显示值转为自定协议要求值
	 */
	int display2Protocol(double ratio, double addtion, double preValue) {
		// Rounds to the nearest protocol value. With ratio 0.5 and addition -20, display 25 gives
		// (25+20)/0.5 = 90.
		return (int) Math.round((preValue - addtion) / ratio);
	}
	
	/**
	 * 将定制传输协议值转换成显示值
	 */
	double protocol2Display(double ratio, double addition, long preValue) {
		// Inverse of display2Protocol apart from its rounding.
		return preValue * ratio + addition;
	}
	
}
