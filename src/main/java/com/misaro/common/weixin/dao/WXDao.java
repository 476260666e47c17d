package com.misaro.common.weixin.dao;

import com.misaro.common.weixin.common.CommonUtils;
import com.misaro.common.weixin.common.SignUtils;
import com.misaro.common.weixin.common.WXGlobal;
import com.misaro.common.weixin.common.WXImplResult;
import com.misaro.common.weixin.common.log.Log;
import com.misaro.common.weixin.entity.AccessTokenImplEntity;
import com.misaro.common.weixin.entity.WXSPUserEntity;
import com.misaro.common.weixin.entity.WXUserEntity;
import com.misaro.common.weixin.entity.order.JsapiConfig;
import com.misaro.common.weixin.entity.order.OrderRequestEntity;
import com.misaro.common.weixin.impl.GetAccessToken;
import com.misaro.common.weixin.impl.GetAccessTokenUser;
import com.misaro.common.weixin.impl.GetJSapiTicket;
import com.misaro.common.weixin.impl.GetSignature;
import com.misaro.common.weixin.impl.GetWXOrder;
import com.misaro.common.weixin.impl.GetWXSPQRCode;
import com.misaro.common.weixin.impl.GetWXUserInfo;
import com.misaro.common.weixin.impl.SPAppLive;
import com.misaro.common.weixin.impl.SPAppLogin;
import com.misaro.common.weixin.impl.WXOrderCallBack;
import com.misaro.common.weixin.impl.WXRefund;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-instance settings. init, initSapp and initPay each fill one group and return this so
 * the calls chain. Fields never set stay null.
 */
public class WXDao {

	//微信公众号
	private String appId;
	private String appSecret;
	private String grantType;

	//微信支付
	private String machId;
	private String payKey;

	private String accessToken;

	//微信小程序
	private String sappId;
	private String sappSecret;

	private String QUALIFICATIONS_FILE;

	/**
	 * 函数功能：公众号初始化
	 * @param appId
	 * @param appSecret
	 * @return
	 */
	public WXDao init(String appId, String appSecret){
		this.appId = appId;
		this.appSecret = appSecret;
		// grantType is copied here only, so the mini-program login methods get null unless init
		// was called as well.
		this.grantType = WXGlobal.AUTHOR_GRANTTYPE;
		return this;
	}

	/**
	 * 函数功能：初始化存在小程序登录的情况
	 * @param sappId
	 * @param sappSecret
	 * @return
	 */
	public WXDao initSapp(String sappId, String sappSecret){
		this.sappId = sappId;
		this.sappSecret = sappSecret;
		return this;
	}

	/**
	 * 函数功能：支付初始化
	 * @param PAY_MACHID
	 * @param PAY_KEY
	 * @param QUALIFICATIONS_FILE 证书文件完整路径
	 * @return
	 */
	public WXDao initPay(String PAY_MACHID, String PAY_KEY, String QUALIFICATIONS_FILE){
		this.machId = PAY_MACHID;
		this.payKey = PAY_KEY;
		this.QUALIFICATIONS_FILE = QUALIFICATIONS_FILE;

		return this;
	}

	/**
	 * 函数功能：描述当前能干什么事情。
	 */
	public void desc(){
		// Only logs and never throws. The checks are nested, so pay is reported only when appId
		// and appSecret are set, and refund only when pay is set.
		Log log = new Log("微信初始化");
		if(StringUtils.isBlank(this.appId) || StringUtils.isBlank(this.appSecret)){
			log.append("appId和appSecret不能为空。");
		} else {
			log.append("当前可以使用登录功能。");
			if(StringUtils.isBlank(this.machId) || StringUtils.isBlank(this.payKey)){
				log.append("商户号和商户密码为空，不能使用支付功能。");
			} else {
				log.append("可以使用支付功能。");
				if(StringUtils.isBlank(this.QUALIFICATIONS_FILE)){
					log.append("未设置证书地址，不能使用退款功能。");
				}
			}
		}

		Log.writeLogForNormal(Log.INFO, log.get());
	}

	/**
	 * 函数功能：设置accessToken
	 * @param accessToken
	 * @return
	 */
	public WXDao setAccessToken(String accessToken){
		this.accessToken = accessToken;
		return this;
	}

	/**
	 * 函数功能：通过OpenId获取微信用户信息
	 * @param openId 当前微信用户授权所获得的openId
	 * @return
	 */
	public WXUserEntity getWXUserInfoHas(String openId){
		// Always fetches through GetAccessToken and ignores a token given to setAccessToken.
		// Returns null when that fetch fails.
		WXImplResult wxImplResult = GetAccessToken.getAccessToken(this.appId, this.appSecret, false);
		if(!wxImplResult.success()){
			return null;
		} else {
			return GetWXUserInfo.getWXUserInfoHas(openId, wxImplResult.getData().toString());
		}
	}

	/**
	 * 函数功能：通过网页授权的accessToken获取微信用户信息
	 * @param openId 当前微信用户授权所获得的openId
	 * @param accessTokenAuth 网页授权的accessToken
	 * @return
	 */
	public WXUserEntity getWXUserInfoNo(String openId, String accessTokenAuth){
		return GetWXUserInfo.getWXUserInfoNo(openId, accessTokenAuth);
	}

	/**
	 * 获取访问用户身份
	 * @param code 网页授权接口返回的code
	 * @return
	 */
	public AccessTokenImplEntity getAccessTokenInfo(String code){
		return GetAccessTokenUser.getAccessTokenInfo(this.appId, this.appSecret, this.grantType, code);
	}


	/**
	 * 获取access_token
	 * @return
	 */
	public WXImplResult getAccessToken(){
		// A token set through setAccessToken wins. Otherwise one is fetched with this instance's
		// appId and appSecret.
		if(StringUtils.isNoneBlank(this.accessToken)){
			return WXImplResult.genSuccess(this.accessToken);
		} else {
			return GetAccessToken.getAccessToken(this.appId, this.appSecret, false);
		}
	}

	/**
	 * @param url 完整的当前页面的url
	 * @return
	 */
	public Map<String, String> getSignature(String url){
		// This also ignores a token given to setAccessToken. A failed fetch returns null before
		// any ticket is requested.
		WXImplResult wxImplResult = GetAccessToken.getAccessToken(this.appId, this.appSecret, false);
		String jsapi_ticket = "";
		if(!wxImplResult.success()){
			return null;
		} else {
			jsapi_ticket = GetJSapiTicket.getJSapiTicket(wxImplResult.getData().toString());
		}
		Map<String, String> signature = GetSignature.getSignature(url, jsapi_ticket);
		// Adds the public account appId under the key wxgzhId next to the signature fields.
		signature.put("wxgzhId", this.appId);
		return signature;
	}

	/**
	 * 获取后台交易订单号
	 * @return
	 */
	public Map<String, Object> getOrder(OrderRequestEntity order){
		// A null result from the order call is passed straight back. Otherwise the prepayId goes
		// through the second signing below.
		Map<String, Object> resMap = GetWXOrder.callApi(order, this.appId, this.machId, this.payKey);

		if(resMap == null){
			return resMap;
		} else {
			return getOrder((String) resMap.get("prepayId"));
		}
	}

	/**
	 * 函数功能：获取预付id之后二次签名，返回前端数据
	 * @param prepayId
	 * @return
	 */
	public Map<String, Object> getOrder(String prepayId){
		// The map is filled before the blank check, but a blank prepayId still ends in null.
		Map<String, Object> resMap = new HashMap<String, Object>();
		resMap.put("prepayId", prepayId);

		if(StringUtils.isBlank(prepayId)){
			return null;
		}

		JsapiConfig jsapiConfig = new JsapiConfig();

		jsapiConfig.setAppId(this.appId);

		long timeStampMsec = new Date().getTime();
		// The division is already integer division on longs, so floor and round leave it
		// unchanged: 12345678 ms gives 12345 s.
		long timeStampSec = Math.round(Math.floor(timeStampMsec/1000));
		jsapiConfig.setTimeStamp(String.valueOf(timeStampSec));//时间戳
		//随机字符串
		jsapiConfig.setNonceStr(CommonUtils.randomStr(30, 1));
		//订单详情扩展字符串
		//统一下单接口返回的 prepay_id 参数值
		jsapiConfig.setPackAge("prepay_id=" + resMap.get("prepayId"));
		//签名类型
		jsapiConfig.setSignType("MD5");

		/**
		 * 生成签名
		 */

		JSONObject jsJson = JSONObject.fromObject(jsapiConfig);
		// The JSON round trip turns the bean's properties into a map to sign. The bean's packAge
		// property has to be renamed to package, the name used in the signed string.
		Map<String, String> jsMap = (Map<String, String>) JSONObject.toBean(jsJson, Map.class);
		jsMap.remove("packAge");
		jsMap.put("package", jsapiConfig.getPackAge());
		// Signs with payKey. Properties that are null or blank are left out by getSign.
		jsapiConfig.setPaySign(SignUtils.getSign(jsMap,this.payKey));
		resMap.put("jsapiConfig", jsapiConfig);
		return resMap;
	}

	/**
	 * 获取微信回调返回参数
	 * @param request
	 * @return
	 */
	public WXImplResult getReturnXmlForCallBack(HttpServletRequest request, int payFee){

		// payFee is passed through unchanged. The sign is checked with the key given to initPay.
		return WXOrderCallBack.getReturnXml(request, payFee, this.payKey);
	}

	/**
	 * 函数功能：获取二维码有数量限制的码
	 * @param width				二维码的宽度，单位 px
	 * @param autoColor			自动配置线条颜色
	 * @param lineColor			autoColor 为 false 时生效，使用 rgb 设置颜色 例如 {"r":"xxx","g":"xxx","b":"xxx"} 十进制表示
	 * @param isHyaline			是否需要透明底色为 true 时，生成透明底色的小程序码
	 * @param pagePathAndParam	必填（eg：pages/index/login?id=0001&name=测试）
	 * @param saveFilePath 保存文件路径：例如：C:\files\a.png . 最后一级是文件名。
	 * @return
	 */
	public boolean getWXSPQRCode(
			Integer width,
			boolean autoColor,
			JSONObject lineColor,
			boolean isHyaline,
			String pagePathAndParam,
			String saveFilePath) {
		// Uses getAccessToken, so a token set through setAccessToken is used as is. A failed fetch
		// returns false.
		WXImplResult wxImplResult = getAccessToken();
		if(!wxImplResult.success()){
			return false;
		}else{
			return GetWXSPQRCode.getWXSPQRCode(wxImplResult.getData().toString(), width, autoColor, lineColor, isHyaline, pagePathAndParam, saveFilePath);
		}
	}

	/**
	 * 函数功能：获取二维码有数量限制的码
	 * @param width				二维码的宽度，单位 px
	 * @param autoColor			自动配置线条颜色
	 * @param lineColor			autoColor 为 false 时生效，使用 rgb 设置颜色 例如 {"r":"xxx","g":"xxx","b":"xxx"} 十进制表示
	 * @param isHyaline			是否需要透明底色为 true 时，生成透明底色的小程序码
	 * @param pagePathAndParam	必填（eg：pages/index/login?id=0001&name=测试）
	 * @return
	 */
	public InputStream getWXSPQRCodeInputStream(
			Integer width,
			boolean autoColor,
			JSONObject lineColor,
			boolean isHyaline,
			String pagePathAndParam) {
		// A failed token fetch returns null instead of a stream.
		WXImplResult wxImplResult = getAccessToken();
		if(!wxImplResult.success()){
			return null;
		}else{
			return GetWXSPQRCode.getWXSPQRCodeInputStream(wxImplResult.getData().toString(), width, autoColor, lineColor, isHyaline, pagePathAndParam);
		}
	}

	/**
	 * 函数功能：获取二维码没有数量限制的码
	 * @param width				二维码的宽度，单位 px
	 * @param autoColor			自动配置线条颜色
	 * @param lineColor			autoColor 为 false 时生效，使用 rgb 设置颜色 例如 {"r":"xxx","g":"xxx","b":"xxx"} 十进制表示
	 * @param isHyaline			是否需要透明底色为 true 时，生成透明底色的小程序码
	 * @param page				必填（eg： pages/index/login）小程序页面
	 * @param scene				必填（eg：id=0001&name=测试）参数
	 * @param saveFilePath 保存文件路径：例如：C:\files\a.png . 最后一级是文件名。
	 * @return
	 */
	public boolean getWXSPQRCodeUnLimit(
			Integer width,
			boolean autoColor,
			JSONObject lineColor,
			boolean isHyaline,
			String page,
			String scene,
			String saveFilePath) {
		// A failed token fetch returns false.
		WXImplResult wxImplResult = getAccessToken();
		if(!wxImplResult.success()){
			return false;
		}else{
			return GetWXSPQRCode.getWXSPQRCodeUnLimit(wxImplResult.getData().toString(), width, autoColor, lineColor, isHyaline, page, scene, saveFilePath);
		}
	}

	/**
	 * 函数功能：获取二维码没有数量限制的码
	 * @param width				 二维码的宽度，单位 px
	 * @param autoColor			 自动配置线条颜色
	 * @param lineColor			 autoColor 为 false 时生效，使用 rgb 设置颜色 例如 {"r":"xxx","g":"xxx","b":"xxx"} 十进制表示
	 * @param isHyaline			 是否需要透明底色为 true 时，生成透明底色的小程序码
	 * @param page				 必填（eg： pages/index/login）小程序页面
	 * @param scene				 必填（eg：id=0001&name=测试）参数
	 * @return
	 */
	public InputStream getWXSPQRCodeInputStreamUnLimit(
			Integer width,
			boolean autoColor,
			JSONObject lineColor,
			boolean isHyaline,
			String page,
			String scene) {
		// A failed token fetch returns null instead of a stream.
		WXImplResult wxImplResult = getAccessToken();
		if(!wxImplResult.success()){
			return null;
		}else{
			return GetWXSPQRCode.getWXSPQRCodeInputStreamUnLimit(wxImplResult.getData().toString(), width, autoColor, lineColor, isHyaline, page, scene);
		}
	}

	/**
	 * 函数功能：小程序登录
	 * @param encryptedData
	 * @param iv
	 * @param code
	 * @return
	 */
	public WXSPUserEntity wxspLogin(String encryptedData, String iv, String code){
		// Needs initSapp for the mini-program id and secret, and init for grantType.
		return SPAppLogin.spAppLogin(this.sappId, this.sappSecret, code, this.grantType, encryptedData, iv);
	}

	/**
	 * 函数功能：微信小程序获取手机号
	 * @param encryptedData
	 * @param iv
	 * @param code
	 * @return
	 */
	public WXSPUserEntity wxspLoginGetPhone(String encryptedData, String iv, String code){
		return SPAppLogin.wxspLoginGetPhone(this.sappId, this.sappSecret, code, this.grantType, encryptedData, iv);
	}

	/**
	 * 函数功能：小程序登录
	 * @param code
	 * @return
	 */
	public WXSPUserEntity wxspLogin(String code){
		// Same requirements as the other wxspLogin: initSapp and init.
		return SPAppLogin.spAppLogin(this.sappId, this.sappSecret, code, this.grantType);
	}

	/**
	 * 函数功能：获取直播拉取列表
	 * @param start 起始拉取房间，start = 0 表示从第 1 个房间开始拉取
	 * @param limit 每次拉取的个数上限
	 * @return
	 */
	public WXImplResult wxspLiveQueryRoomList(int start, int limit){
		WXImplResult wxImplResult = getAccessToken();
		if(!wxImplResult.success()){
			// Unlike the QR methods, a token failure comes back as a failed result, not null.
			return WXImplResult.genFail("未获取的accessToken");
		}else{
			return SPAppLive.queryLiveRoomList(wxImplResult.getData().toString(), start, limit);
		}
	}

	/**
	 * 函数功能：退款
	 * @param outTradeNo   商户订单号
	 * @param totalFee     订单金额
	 * @param outRefundNo  退款单号
	 * @param refundFee    退款金额
	 * @return
	 */
	public WXImplResult refund(String outTradeNo, String transactionId, String outRefundNo, String totalFee, String refundFee) {
		// The certificate path is passed as initPay received it. transactionId comes second,
		// before outRefundNo.
		return WXRefund.refund(this.QUALIFICATIONS_FILE, this.payKey, this.appId, this.machId, outTradeNo, transactionId, outRefundNo, totalFee, refundFee);
	}

}
