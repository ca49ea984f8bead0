/*
 * Scrambles a 16-character key by applying four disjoint swaps inside each 8-character half and
 * then putting the second half first. Other lengths and null come back unchanged. Each swap undoes
 * itself, so applying changeKey twice restores the key.
 */
package com.brinofen.sxpay.utils;

/**
 * 工行密钥字符位置互换工具
 */
public class HiICBCSwitchKey {

	/**
	 * 前后两段各自移位后互换位置
	 */
	public static String changeKey(String key){
		/***
		 * 参数验证
		 */
		if(key==null || key.length()!=16){
			return key;
		}
		String key1 = key.substring(0, 8);
		
		String key2 = key.substring(8, key.length());
		
		char[] chars1 = key1.toCharArray();
		char[] chars2 = key2.toCharArray();
		
		moveChar(chars1);
		moveChar(chars2);
		
		// For 0123456789ABCDEF the halves become 73516240 and FBD9EAC8, giving FBD9EAC873516240.
		return new String(chars2)+new String(chars1);
	}
	
	/***
	 * 索引移位
	 */
	public static void moveChar(char[] chars){
		/***
		 * 参数校验
		 */
		if(chars==null || chars.length!=8){
			return;
		}
		char temp = chars[0];
		chars[0] = chars[7];
		chars[7] = temp;
		
		temp = chars[2];
		chars[2] = chars[5];
		chars[5] = temp;
		
		temp = chars[1];
		chars[1] = chars[3];
		chars[3] = temp;
		
		temp = chars[4];
		chars[4] = chars[6];
		chars[6] = temp;
	}
	
	public static void main(String[] args) {
		System.out.println(HiICBCSwitchKey.changeKey(args[0]));
	}
}
