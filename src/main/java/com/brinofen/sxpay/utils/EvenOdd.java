/*
 * Gives each byte odd parity by rewriting its bit 0. The array overload changes the bytes in
 * place.
 */
package com.brinofen.sxpay.utils;

public class EvenOdd
{
	public static void main(String[] args)
	{
		byte[] keyPlain = ByteUtil.hex2byte("4DC435B3FEDCF4FC4DC435B3FEDCF4FC");
		makeOdd(keyPlain);
		System.out.println(ByteUtil.byte2hex(keyPlain));
	}
	public static void makeOdd(byte[] bytes)
	{
		for(int i=0;i<bytes.length;i++)
		{
			bytes[i] = makeOdd(bytes[i]);
		}
	}
	public static byte makeOdd(byte data)
	{
		byte ori = data;
		byte odd = 1;//原始校验位
		byte mod = 1;//与
		// XORs bits 1 to 7 into odd, which starts at 1. For example, 0x4C has three such bits, so
		// odd becomes 0.
		for(int i=0; i<7; i++)
		{
			ori >>= 1;
			int lastBit = ori & mod;
			odd ^= lastBit;//异或检验位
		}
		data >>= 1;
		data <<= 1;
		data += odd;
		return data;
	}
}
