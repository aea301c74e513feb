package com.ralrirex.connectedmesh.lib.util;

/**
 * Reflected CRC-32 with init and final XOR 0xFFFFFFFF. "123456789" gives 0xCBF43926. There is no
 * reset, so use one instance per checksum.
 */
public class CRC32 {

	private static final int width = 32;
	/** 多项式 */
	private static final int polynomial = 0x04C11DB7; // CRC32

	/** 最高有效位（MSB）掩码 */
	private static final int topBit = 0x80000000;

	/** 初始值 */
	private static final int initialValue = 0xffffffff;

	/** 结果异或输出 */
	private static final int xorOut = 0xffffffff;
	/**
	 * 余数
	 */
	private int remainder = initialValue;

	public CRC32() {

	}

	/**
	 * 更新校验和
	 * @param datas 被校验的数据数组
	 * @param length 被校验的数据数组大小
	 */
	public void update(byte[] datas, int length) {
		for (int i = 0; i < length; i++) {



			// The byte is sign-extended to int, but reflect reads only its low 8 bits.
			remainder = remainder ^ (reflectData(datas[i]) << 24);

			// 累算余数
			for (int j = 8; j > 0; j--) {

				if ((remainder & topBit) == 0) {
					remainder = remainder << 1;
				} else {
					remainder = (remainder << 1) ^ polynomial;
				}
			}
		}
	}

	/**
	 * 获取校验值
	 *
	 */
	public int getValue() {
		// Leaves the remainder unchanged, so it can be read between updates.
		return reflectReminder(remainder) ^ xorOut;
	}

	/**
	 * 反转数据
	 */
	private int reflectData(int data) {
		return reflect(data, 8);
	}

	/**
	 * 翻转余数
	 */
	private int reflectReminder(int remainder) {
		return reflect(remainder, width);
	}

	/**
	 * let bit reflection.
	 *
	 * @param value
	 *            value to reflect
	 * @param bit
	 *            bit length
	 * @return the value which reflects bit
	 */
	private int reflect(int value, int bit) {

		int returnValue = 0;
		for (int i = 0; i < bit; i++) {
			if ((value & 1) == 1) { // get last bit of value
				returnValue |= 1 << (bit - 1 - i); // set reverse bit
			}
			value >>= 1; // shift value
		}

		return returnValue;
	}

}
