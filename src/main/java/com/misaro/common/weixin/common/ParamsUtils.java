/*
 * Maps null or the literal string "null" to empty, otherwise returns toString().
 */
package com.misaro.common.weixin.common;

public class ParamsUtils {

	public static String transPrams(Object object){
		return (object == null || object.equals("null") ? "" : object.toString());
	}

}
