/*
 * Static helpers for workflow message sending. They wrap send results, resolve recipient phones or
 * emails, and append a business link to localized message content. They also detect blank
 * messages, read a per-language SMS signature, reduce multilingual JSON to the current language
 * and map channel numbers to app types. Recipients come from the user ids if there are any, by
 * querying enabled bos_user rows, and otherwise from lists in the params. The methods share no
 * mutable state, and spliceData delegates to handleData.
 */
package kd.bos.workflow.engine.msg.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class MessageUtils {

	private static Log logger = LogFactory.getLog(MessageUtils.class);
	/**
	 * getSingture reads a signature only when the SMS channel's smscode matches this value,
	 * compared case-insensitively.
	 */
	private static final String DEFAULTSMSCODE = "10725";
	private static final String EMAILCONTENT = "emailContent";
	private static final String EMAILTITLE = "emailTitle";
	private static final String CONTENT = "content";
	private static final String TITLE = "title";
	/**
	 * Single-quoted JSON that fastjson accepts, mapping channel numbers (keys) to app types
	 * (values); it is parsed again on every getApptypeOrChannelNumber call.
	 */
	private static final String CHANNELMAPPINGTOAPPTYPE = "{'weixinqy' : 'wxqyh','dingding' : 'dd','welink' : 'wl'}";

	/**
	 * Only the exact string "success" gives result true and code "0"; any other value, null
	 * included, gives false and code "400", and the description is embedded after the localized
	 * prefix.
	 */
	public static Map<String, Object> wrapResult(String description, Object data) {
		Map<String, Object> sendResult = new HashMap<String, Object>();
		if ("success".equals(description)) {
			sendResult.put("result", Boolean.TRUE);
			sendResult.put("code", "0");
			sendResult.put("description", String.format(ResManager.loadKDString("推送成功 %s", "MessageUtils_0", "bos-wf-engine", new Object[0]), description));
			sendResult.put("data", data);
		} else {
			sendResult.put("result", Boolean.FALSE);
			sendResult.put("code", "400");
			sendResult.put("description", String.format(ResManager.loadKDString("推送失败 %s", "MessageUtils_1", "bos-wf-engine", new Object[0]), description));
			sendResult.put("data", data);
		}
		logger.debug("MessageUtils--result: " + description);

		return sendResult;
	}

	public static List<String> getPhonesEmailAddressByParams(ToDoInfo todoInfo, MessageInfo messageInfo,
			String type) {
		List<String> resultInfo = new ArrayList<String>();
		List<Long> userIds = todoInfo != null ? todoInfo.getUserIds() : messageInfo.getUserIds();
		if ((userIds == null) || (userIds.size() == 0)) {
			Map<String, Object> param = todoInfo != null ? todoInfo.getParams() : messageInfo.getParams();
			if ("sms".equals(type)) {
				// The list stored in params is returned as is, so the result is null if the key is
				// absent; a type other than "sms" or "email" yields an empty list.
				resultInfo = (List<String>) param.get("phone");
			} else if ("email".equals(type)) {
				resultInfo = (List<String>) param.get("email");
			}
		} else {

			QFilter f1 = new QFilter("enable", "=", '1');
			QFilter f2 = new QFilter("id", "in", userIds);

			// Only users whose enable field equals '1' are returned; users with a blank phone or
			// email are skipped, and duplicates are kept.
			List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id, phone, email",
					new QFilter[] { f1, f2 });
			for (DynamicObject user : users) {
				Object email;
				if ("sms".equals(type)) {
					Object phone1 = user.get("phone");
					if (StringUtils.isNotBlank(phone1)) {
						resultInfo.add(phone1.toString());
					}
				} else if ("email".equals(type)) {
					email = user.get("email");
					if (StringUtils.isNotBlank(email)) {
						resultInfo.add(email.toString());
					}
				}
			}
		}
		return resultInfo;
	}

	/**
	 * The result holds "phones" in every case and "useridAndPhone" (phone to user id) only when
	 * user ids were given; if two users share a phone, the later row overwrites the earlier id.
	 */
	public static Map<String, Object> getPhonesByParamsForSms(ToDoInfo todoInfo, MessageInfo messageInfo) {
		Map<String, Object> resultMap = new HashMap<>();
		Map<String, Object> useridAndPhone = new HashMap();
		List<String> resultInfo = new ArrayList<String>();
		List<Long> userIds = todoInfo != null ? todoInfo.getUserIds() : messageInfo.getUserIds();
		if ((userIds == null) || (userIds.size() == 0)) {
			Map<String, Object> param = todoInfo != null ? todoInfo.getParams() : messageInfo.getParams();
			resultInfo = (List<String>) param.get("phone");
		} else {
			QFilter f1 = new QFilter("enable", "=", '1');
			QFilter f2 = new QFilter("id", "in", userIds);
			List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id, phone, email",
					new QFilter[] { f1, f2 });
			for (DynamicObject user : users) {
				Object phone1 = user.get("phone");
				if (StringUtils.isNotBlank(phone1)) {
					resultInfo.add(phone1.toString());
					useridAndPhone.put(phone1.toString(), user.get("id"));
				}
			}
			resultMap.put("useridAndPhone", useridAndPhone);
		}
		resultMap.put("phones", resultInfo);
		return resultMap;
	}

	public static void wrapMessageContent(MessageInfo message, String type) {
		// A link is skipped only for SMS when the flag is present and false; a missing flag means
		// the link is appended.
		Object showUrlInSms = message.getParams().get("showurlinwfsms");
		if ((type.equalsIgnoreCase(MessageChannels.SMS.getNumber())) && (showUrlInSms != null)
				&& (!(Boolean) showUrlInSms)) {
			return;
		}
		String mobContentUrl = message.getMobContentUrl();
		String content = message.getContent();
		// The check uses the plain content, but it is the per-locale messageContent that is
		// rewritten; content that already holds an http or https URL is left alone so no second
		// link is added.
		if ((StringUtils.isNotBlank(mobContentUrl)) && (StringUtils.isNotBlank(content))
				&& (!content.contains("http://")) && (!content.contains("https://"))) {
			ILocaleString tips = WfUtils.getPromptWordLocaleString("业务链接", "MessageUtils_2", "bos-wf-engine");
			ILocaleString messageContent = message.getMessageContent();
			if (WfUtils.isNotEmpty(messageContent)) {
				for (Map.Entry<String, String> entry : messageContent.entrySet()) {
					if (StringUtils.isNotBlank(entry.getValue())) {
						String k = entry.getKey();
						String tipStr = WfMultiLangUtils.getValueFromLocalString(tips, k);
						StringBuilder mc = new StringBuilder(entry.getValue());
						// Example with url u and tip t: for email a value v becomes v<br/><a
						// href="u">t</a>; otherwise it becomes v, CRLF, t:u.
						mc.append(type.equalsIgnoreCase("email") ? "<br/>" : "\r\n");
						mc.append(type.equalsIgnoreCase("email") ? "" : new StringBuilder().append(tipStr).append(":").toString());
						mc.append(type.equalsIgnoreCase("email")
								? new StringBuilder().append("<a href=\"").append(message.getMobContentUrl())
										.append("\">").append(tipStr).append("</a>").toString()
								: message.getMobContentUrl());
						messageContent.setItem(k, mc.toString());
					}
				}
				message.setMessageContent(messageContent);
			}
		}
	}

	/**
	 * True for a null or empty list, or as soon as any message has blank content.
	 */
	public static final boolean isBlankMessage(List<MessageInfo> messages) {
		if ((messages == null) || (messages.isEmpty())) {
			return true;
		} else {
			for (int i = 0; i < messages.size(); i++) {
				MessageInfo message = messages.get(i);
				if (StringUtils.isBlank(message.getContent())) {
					return true;
				}
			}
		}
		return false;
	}

	// 短信专属国际化签名
	public static String getSingture(String lang) {
		// Returns "" when the channel code differs, the mobile app config is blank, or the
		// signature map has no non-blank entry for lang.
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
		String singture = "";
		if ((DEFAULTSMSCODE.equalsIgnoreCase(msgChannelInfo.getSmscode()))
				&& (StringUtils.isNotBlank(msgChannelInfo.getMobileappconfig()))) {
			JSONObject mobilAppConfig = JSONObject.parseObject(msgChannelInfo.getMobileappconfig());
			Map<String, Object> signatureMap = SerializationUtils.fromJsonString(
					mobilAppConfig.getString("signature"), Map.class);
			Object singtureStr = signatureMap.get(lang);
			singture = StringUtils.isNotBlank(singtureStr) ? singtureStr.toString() : "";
		}
		return singture;
	}

	/**
	 * 处理国际化文本
	 */
	public static String handleData(JSONObject obj) {
		// 当前语言
		String lang = Lang.get().toString();

		// Only the entry whose key equals the current language string is copied, so the result is
		// the string form of a LocaleString with at most one item.
		ILocaleString value = new LocaleString();
		// 对内容和标题中的国际化文本进行处理
		if (null != obj && obj.size() > 0) {
			for (Iterator iterator = obj.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
				if (entry.getKey().equals(lang)) {
					value.setItem(entry.getKey(), (String) entry.getValue());
					break;
				}
			}
		}
		return String.valueOf(value);
	}

	/**
	 * 拼接全译文本
	 */
	public static String spliceData(JSONObject obj) {
		boolean isEmail = false;
		// 内容
		Object contentObj = null;
		// 主题
		Object titleObj = null;
		String content, title;
		content = title = "";

		// Email keys win: if either emailTitle or emailContent is present, the plain title and
		// content keys are ignored.
		if (obj.containsKey(EMAILTITLE) || obj.containsKey(EMAILCONTENT)) {
			isEmail = true;
			contentObj = obj.get(EMAILCONTENT);
			titleObj = obj.get(EMAILTITLE);
		} else {
			isEmail = false;
			contentObj = obj.get(CONTENT);
			titleObj = obj.get(TITLE);
		}

		// JSON values are reduced to the current language through handleData; other non-null
		// values are converted with String.valueOf.
		if (contentObj instanceof JSONObject) {
			content = handleData((JSONObject) contentObj);
		} else if (contentObj != null) {
			content = String.valueOf(contentObj);
		}
		if (titleObj instanceof JSONObject) {
			title = handleData((JSONObject) titleObj);
		} else if (titleObj != null) {
			title = String.valueOf(titleObj);
		}

		JSONObject object = new JSONObject();
		// 标题不为空，再放Title
		if (StringUtils.isNotBlank(title)) {
			object.put(isEmail ? EMAILTITLE : TITLE, title);
		}
		if (StringUtils.isNotBlank(content)) {
			object.put(isEmail ? EMAILCONTENT : CONTENT, content);
		}
		// Returns null when both title and content are blank; otherwise it returns the JSON text,
		// keeping the key family that was read.
		if (object != null && object.size() != 0) {
			return String.valueOf(object);
		}

		return null;
	}

	// 渠道编码与应用类型互相映射
	public static String getApptypeOrChannelNumber(String channel, String apptype) {
		JSONObject mappingObject = JSONObject.parseObject(CHANNELMAPPINGTOAPPTYPE);
		// A non-blank channel takes precedence: "dingding" gives "dd", and an unmapped channel is
		// returned unchanged.
		if (StringUtils.isNotBlank(channel))
			if (mappingObject.getString(channel) != null) {
				return mappingObject.getString(channel);
			} else {
				return channel;
			}
		else if (StringUtils.isNotBlank(apptype)) {
			// An apptype that is not among the mapped values is returned as is; otherwise the
			// reverse lookup gives the channel, e.g. "wl" gives "welink".
			if ((!mappingObject.containsValue(apptype)) || (MessageChannelUtils.getChannelConfig(channel) != null)) {
				return apptype;
			}
			for (Map.Entry<String, Object> entry : mappingObject.entrySet()) {
				if (entry.getValue().equals(apptype)) {
					return entry.getKey();
				}
			}
			return apptype;
		}

		// Both arguments blank gives null.
		return null;
	}
}
