/*
 * Sends workflow messages to users through a public account's message endpoint. sendMessage builds
 * one JSON request from a signed sender block made by buildFrom, a recipient block made by buildTo
 * and the message body, then posts it with YunzhijiaCommonUtil.doPost. The endpoint, account and
 * secret are looked up through WfConfigurationUtil by type, public account number and entity
 * number. isEidSame tells callers whether every user in a list shares one enterprise id.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 云之家公众号消息
 * 
 */
public class YunzhijiaPubUtil {

	private static Log logger = LogFactory.getLog(YunzhijiaPubUtil.class);
	
	private static final String SUCCESS = "success";

	/**
	 * Compares each user's eid with the first user's; the list must not be empty, since element 0
	 * is read.
	 */
	public static boolean isEidSame(List<MessageUser> messageUsers){
		boolean isEidSame = true;
		String eid = messageUsers.get(0).getEid();
		for(MessageUser messageUser : messageUsers){
			if(!eid.equals(messageUser.getEid())){
				isEidSame = false;
				break;
			}
		}
		return isEidSame;
	}

	/**
	 * 发送公众号图文消息
	 * 
	 * @param eid
	 *            企业
	 * @param userOpenIds
	 *            用户openId列表
	 * @param message
	 *            消息内容
	 */
	public static void sendMessage(String eid, List<String> userOpenIds, MessageInfo message, String type){
		try {
			JSONObject js = new JSONObject();
			JSONObject msg = new JSONObject();
			
			// Type 2 is plain text; type 5 is used when a mobile content url exists and carries
			// text, url and app id.
			int msgType = 2;
			String pubaccNumber = message.getPubaccNumber();
			String entityNumer = message.getEntityNumber();
			if (StringUtils.isNotEmpty(message.getMobContentUrl())) {
				msgType = 5;
				String appId = WfConfigurationUtil.getLightAppId(type, pubaccNumber, entityNumer);
				logger.info("YunzhijiaPubUtil sendMessage appId = " + appId);
				// If no app id is configured for this public account, the one configured under
				// flowassist is used instead.
				if (WfUtils.isEmpty(appId)) {
					appId = WfConfigurationUtil.getLightAppId(type, "flowassist", entityNumer);
					logger.info("YunzhijiaPubUtil sendMessage flowassist appId = " + appId);
				}
				// Title and content are joined by a single newline in the text.
				msg.put("text", message.getTitle()+"\n"+message.getContent());
				msg.put("url", message.getMobContentUrl());
				msg.put("appid", appId);
				msg.put("todo", 0);
			} else {
				msgType = 2;
				msg.put("text", message.getContent());
			}

			js.put("from", buildFrom(type, message));
			js.put("to", buildTo(eid, userOpenIds));
			js.put("msg", msg);
			js.put("type", msgType);

			Map<String,String> headMap = new HashMap<>();
			headMap.put("Content-Type", "application/json; charset=utf-8");
			headMap.put("Accept", "application/json");
			String pubaccUrl = WfConfigurationUtil.getPubMessageUrl(type, pubaccNumber, entityNumer);
			JSONObject result = YunzhijiaCommonUtil.doPost(pubaccUrl, js, headMap);
			if(result == null){
				throw new RuntimeException(ResManager.loadKDString("结果为空","YunzhijiaPubUtil_1", "bos-wf-engine", new Object[0]));
			}
			// The success check depends on the endpoint: a pubsendV2 url needs success true, and
			// any other url needs a pubId key.
			if (pubaccUrl.contains("pubsendV2")) {
				if (!result.getBoolean(SUCCESS)) {
					throw new RuntimeException(result.toJSONString());
				}
			}else {
				 if(!result.containsKey("pubId")){
					throw new RuntimeException(result.toJSONString());
				}
			}

		} catch (Exception e) {
			// Every failure, including the ones thrown above, is rethrown wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	private static JSONObject buildFrom(String type, MessageInfo message){
		JSONObject from = new JSONObject();
		SecureRandom random = new SecureRandom();
        // A new random nonce and the current time in seconds go into both the block and the token,
        // so each request is signed differently.
        String nonce = String.valueOf(random.nextInt());
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String no = WfConfigurationUtil.getEid();
		String pub = WfConfigurationUtil.getPub(type, message.getPubaccNumber(), message.getEntityNumber());
		String sercet = WfConfigurationUtil.getPubSercet(type, message.getPubaccNumber(), message.getEntityNumber());
        from.put("no", no);
        from.put("pub", pub);
        from.put("nonce", nonce);
        from.put("time", time);
        // pubtoken signs the enterprise id, account, secret, nonce and time; the secret itself is
        // not put into the block.
        String pubtoken = sha(no, pub, sercet, nonce, time);
        from.put("pubtoken", pubtoken);
        return from;
	}
	
	private static JSONArray buildTo(String eid, List<String> userOpenIds){
		// Builds one recipient group that holds the enterprise id and all the open ids.
		JSONArray to = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("no", eid);
		JSONArray openIdArray = new JSONArray();
		for(String openId : userOpenIds){
			openIdArray.add(openId);
		}
		item.put("user", openIdArray);
		to.add(item);
		return to;
	}
	
	/**
	 * Sorts the values in lexical order, joins them with no separator and returns the SHA-1 hex
	 * digest, so b, a, c are signed as the digest of abc. Because of the sorting, the token does
	 * not depend on argument order.
	 */
	private static String sha(String...data) {
        // 按照字符顺序从小到大进行排序
        Arrays.sort(data);
        // 对排序后的数据进行拼接
        String val = StringUtils.join(data);
        return DigestUtils.shaHex(val);
    }
   
	
}
