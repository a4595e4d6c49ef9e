package gizwits.device;

public class Util {

	/**
	 * 取单个位的值
	 * 
	 * @param input
	 * @param bit
	 * @return
	 */
	public static byte getBit(byte input, int bit) {
		return getBit(input, bit, 1);
	}

	/**
	 * 取多个位的值
	 * 
	 * @param input
	 * @param bit
	 * @param width
	 * @return
	 */
	public static byte getBit(byte input, int bit, int width) {
		width = width == 0 ? 0 : (width - 1);
		int mask = (2 << width) - 1;

		return (byte) ((input >> bit) & mask);
	}

	public static byte getBit(byte[] input, int start, int bit) {
		int byteOffset = bit / 8;
		int bitOffset = bit % 8;

		byte val = input[start + byteOffset];
		return getBit(val, bitOffset, 1);

	}

	/**
	 * 字节转Uint16
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static int ToUInt16(byte[] bytes, int offset) {
		int result = (bytes[offset + 1] & 0xff);

		result |= (((bytes[offset + 0] & 0xff) << 8));

		return result & 0xFFFF;
	}

	/**
	 * 字节转Uint32
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static long ToUInt32(byte[] bytes, int offset) {
		long result = (bytes[offset + 3] & 0xff);
		result |= (((bytes[offset + 2] & 0xff) << 8));
		result |= (((bytes[offset + 1] & 0xff) << 16));
		result |= (((bytes[offset + 0] & 0xff) << 24));
		return result & 0xFFFFFFFFL;
	}

	/**
	 * 计算校验和
	 * 
	 * @param buf
	 * @param start
	 * @param len
	 * @return
	 */
	public static int calCheckSum(byte[] buf, int start, int len) {
		return calCheckSum(0, buf, start, len);

	}

	/**
	 * 计算校验和
	 * 
	 * @param initalValue
	 * @param buf
	 * @param start
	 * @param len
	 * @return
	 */
	public static int calCheckSum(int initalValue, byte[] buf, int start, int len) {
		int sum = initalValue;
		int i = 0;
		for (i = start; i < (start + len); i++) {
			sum += buf[i];
		}
		return sum & 0xFF;
	}

	/**
	 * 判断是否跨字节
	 * 
	 * @param bitOffset
	 * @param bitLen
	 * @return
	 */
	public static boolean isAcrossByte(int bitOffset, int bitLen) {
		if (bitOffset == 0 || bitOffset % 8 == 0) {
			// 正好是整数字节的起始位置
			if (bitLen <= 8) {
				return false;
			}

			return true;
		} else {
			// 不是整数字节的起始位置，要看当前字节剩余的位数能否容纳bitLen
			if ((8 - bitOffset % 8) >= bitLen) {
				return false;
			}

			return true;
		}
	}

	/**
	 * uint32转字节数组
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] GetBytes(int value) {
		byte[] bytes = new byte[4];

		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) (value);

		return bytes;
	}

	/**
	 * uint16转字节数组
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] GetBytes(short value) {
		byte[] bytes = new byte[2];

		bytes[0] = (byte) (value >> 8);
		bytes[1] = (byte) (value);

		return bytes;
	}
}
