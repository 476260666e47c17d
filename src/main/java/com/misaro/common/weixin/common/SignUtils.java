/*
 * Computes request signatures. getSign sorts the parameter names, joins the non-blank pairs as
 * name=value with &, appends &key=, and returns the uppercase MD5 hex, logging each step with the
 * key masked. serverImplSign instead sorts the characters of source plus key and returns the
 * lowercase MD5 hex.
 */
package com.misaro.common.weixin.common;

import com.misaro.common.weixin.common.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class SignUtils {

	/**
	 * 函数功能：签名算法
	 * 注：该函数适用于商户请求微信支付，支付回调
	 * @param params
	 * @param key
	 */
	public static String getSign(Map<String, String> params, String key) {
		StringBuffer sb = new StringBuffer();
		sb.append(WXGlobal.SPLIT_TYPE1 + "获取sign 开始" + WXGlobal.SPLIT_TYPE1 + "\r\n");

		//获取所有key
		List<String> keys = new ArrayList<String>();
		Set<String> keySet = params.keySet();
		Iterator<String> keyIterator = keySet.iterator();
		while (keyIterator.hasNext()) {
			String innerKey = keyIterator.next();
			keys.add(innerKey);
		}

		//keys排序
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		// 生成加密的原串（只要value不为空字符串就加进去）
		String stringA = "";
		for (int index = 0; index < keys.size(); index++) {
			String innerKey = keys.get(index);
			String value = params.get(innerKey);
			//只有非空才会追加
			if (StringUtils.isNotBlank(value)){
				// With {b=2, a=1, c=""}, b is not the last key, so it gives "a=1&b=2&"; the blank
				// c is skipped, and the trim below leaves "a=1&b=2".
				if (index == keys.size() - 1) {
					// 拼接时，不包括最后一个&字符
					stringA = stringA + innerKey + "=" + value;
				} else {
					stringA = stringA + innerKey + "=" + value + "&";
				}
			}
		}
		// 末尾的值为空时会残留一个&字符
		if (stringA.endsWith("&")) {
			stringA = stringA.substring(0, stringA.length() - 1);
		}

		//组装完后需要拼接上 &key=VALUE
		String stringSignTemp = stringA + "&key=" + key;
		// Only the masked form is logged; stringSignTemp, which holds the real key, goes only to
		// the digest.
		sb.append("获取sign：组装后的加密原串=" + stringA + "&key=******" + "\r\n");

		//MD5加密，结果转换为大写字符
		String sign = DigestUtils.md5Hex(stringSignTemp);
		sign = sign.toUpperCase();
		sb.append("获取sign：加密的sign=" + sign + "\r\n");

		sb.append(WXGlobal.SPLIT_TYPE1 + "获取sign 结束" + WXGlobal.SPLIT_TYPE1 + "\r\n");
		Log.writeLogForNormal(Log.INFO, sb.toString());
		return sign;
	}

	/**
	 * 函数功能：将source和key拼接后按字符排序，再md5
	 */
	public static String serverImplSign(String key, String source) {
		String sou = source+key;
		char[] sc = sou.toCharArray();
		// Sorting the characters makes the digest depend on which characters appear and how often,
		// not on their order.
		Arrays.sort(sc);
		String newSou = String.valueOf(sc);
		return DigestUtils.md5Hex(newSou);
	}

	public static void main(String[] args) {
	}

}
