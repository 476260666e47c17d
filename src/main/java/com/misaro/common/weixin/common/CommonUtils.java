/*
 * Builds random strings one character per loop pass from a shared SecureRandom: type 0 gives
 * digits, type 1 gives digits and letters, and any other type gives an empty string.
 */
package com.misaro.common.weixin.common;

import java.security.SecureRandom;

public class CommonUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 函数功能：生成随机字符串
	 *
	 * @param num 生成的字符个数
	 * @param type 为0时生成数字，为1时生成数字+大小写字母，其他值返回空字符串
	 * @return
	 */
	public static String randomStr(int num, int type){
		String res = "";

		for(int index = 0; index < num; index++){
			switch(type){
			case 0: {
				// Rounding 1 plus a value in [0,8) yields only the digits 1 to 9, with 1 and 9
				// half as likely as the rest.
				res += String.valueOf(Math.round(1 + RANDOM.nextDouble()*8));
				break;
			}
			case 1: {
				// After rounding, judge is 0 to 8: 0 to 2 (chance 5/16) picks a digit, 3 to 5
				// (6/16) a lowercase letter, and 6 to 8 (5/16) an uppercase letter.
				long judge = Math.round(RANDOM.nextDouble()*8);

				if(judge <= 2){
					res += String.valueOf(Math.round(1 + RANDOM.nextDouble()*8));
				} else if(judge > 2 && judge <= 5){
					// Rounding 97 plus a value in [0,25) spans 'a' to 'z'; the uppercase branch
					// likewise spans 'A' to 'Z'.
					int enCh = (int) Math.round(97 + RANDOM.nextDouble()*25);
					res += (char)enCh;
				} else {
					int enCh = (int) Math.round(65 + RANDOM.nextDouble()*25);
					res += (char)enCh;
				}
				break;
			}
			default : {
				break;
			}}
		}
		return res;
	}

}
