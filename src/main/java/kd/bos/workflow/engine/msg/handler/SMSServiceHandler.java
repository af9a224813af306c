/*
 * Sends workflow to-dos and messages as SMS, rejecting oversized text and checking the licence
 * when the channel uses the cloud platform provider. createToDo and postMessage both run the
 * content through getMessageUrlForFixed, which strips caption parameters from each URL and
 * enforces the length limit. They then build a ShortMessageInfo and hand it to
 * MessageHandler.sendShortMessage. For the WeiGouTong provider, clearMessageUserCollection splits
 * recipients by the country code of their phone numbers. Numbers that carry a non-86 code are
 * removed from the send list and recorded under userFilter in the message params.
 */
package kd.bos.workflow.engine.msg.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.message.utils.SMSProvider;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 短消息的消息服务处理器
 */
public class SMSServiceHandler extends AbstractServiceHandler {

	private static Log logger = LogFactory.getLog(SMSServiceHandler.class);

	// 检查短信发送权限
	public static final String LICENSE_GROUP_SMS = "CP_SMS"; // CP_SMS:短信服务产品标识
	/**
	 * Returned as the service type and used as the key for reading the SMS channel settings from
	 * MsgServiceCache.
	 */
	public static final String TYPE = "sms";

	/**
	 * The check in getMessageUrlForFixed allows 15 fewer characters than this, so the real limit
	 * on content is 435.
	 */
	private static final int CONTENTMAXLENGTH = 450; // 定长

	@Override
	public String getServiceType() {
		return TYPE;
	}

	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {

		// Runs before the base handler and outside the try, so a missing channel or licence is
		// thrown as it is and is not rewrapped as a to-do error.
		checkSmsLicense(); // 短信许可检查拦截
		super.createToDo(ctx, info);

		// Any failure in the loop, including a false send result, is rewrapped with the to-do
		// error code. The first failing to-do stops the loop, so later to-dos are not sent.
		try {
			info.setUrl(info.getUrl() + "&ado=view");
			// Each rebuilt to-do becomes its own short message; its own URL and content are fixed
			// below.
			List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);

			for (ToDoInfo toDoInfo : toDoInfos) {

				// 对toDoInfo统一加&ado=view，使短信待办发送出去后视为已读
				toDoInfo.setUrl(toDoInfo.getUrl() + "&ado=view");

				// 固定化待办短信内容url
				String infoContent = getMessageUrlForFixed(toDoInfo.getContent());
				// The fixed content must be stored back on the to-do because the message text is
				// read from it two lines later.
				toDoInfo.setContent(infoContent);
				// The returned map may hold a phones list and a useridAndPhone map; if the map is
				// empty both stay null and are passed on as null.
				Map<String, Object> map = MessageUtils.getPhonesByParamsForSms(toDoInfo, null);
				Object phonesObj = null, useridAndPhone = null;
				if (WfUtils.isNotEmptyForMap(map)) {
					phonesObj = map.get("phones");
					useridAndPhone = map.get("useridAndPhone");
				}
				List<String> phones = phonesObj != null ? (List<String>) phonesObj : null;
				Map<String, Object> useridAndPhoneMap = useridAndPhone != null ? (Map<String, Object>) useridAndPhone
						: null;

				ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
				shortMessageInfo.setUseridAndPhone(useridAndPhoneMap);
				shortMessageInfo.setMessage(toDoInfo.getContent());
				shortMessageInfo.setPhone(phones);
				shortMessageInfo.setSignature(MessageUtils.getSingture((String) toDoInfo.getParams().get("lang")));
				shortMessageInfo.setBizDataId(ctx.getBusinessKey());
				shortMessageInfo.setType("todo");
				shortMessageInfo.setEntityNumber(ctx.getEntityNumber());

				shortMessageInfo.setMessageId(toDoInfo.getTaskId());

				Map<String, Object> res = MessageHandler.sendShortMessage(shortMessageInfo);
				// A result that is not a Boolean, or is missing, fails this cast and still ends in
				// the wrapping catch below.
				if (!(Boolean) res.get("result")) {
					throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
							"take MessageHandler has exception " + res.get("description"));
				}
				logger.info(String.format("[%s]发送短信待办消息成功", RequestContext.get().getTraceId()));
			}
		} catch (Exception e) {
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.smsSendTodoError(), e.getMessage());
		}
	}

	@Override
	protected void clearMessageUserCollection(ToDoInfo todoInfo, MessageInfo messageInfo) {

		super.clearMessageUserCollection(todoInfo, messageInfo);

		// With no message object this is a to-do-only call, and nothing beyond the base handling
		// is done.
		if (WfUtils.isNullObject(messageInfo)) {// 待办处理
			return;
		}

		// 获取短信通道配置
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(TYPE);

		String smsProvider = msgChannelInfo.getSmsProvider();
		// The international split only applies when the SMS channel is set to the WeiGouTong
		// provider.
		if (!SMSProvider.isWeiGouTong(smsProvider)) { // 只有开启韦购通的时候才进行处理
			return;
		}

		// A message-only call reads its user ids from the message; otherwise the to-do's user ids
		// are used.
		List<Long> userIds = WfUtils.isNullObject(todoInfo) ? messageInfo.getUserIds() : todoInfo.getUserIds();

		// Without user ids the recipients can only be raw phone numbers in the params, so those
		// are split instead.
		if (WfUtils.isEmptyForCollection(userIds)) {
			handlePhoneSingleBackUp(todoInfo, messageInfo);
			return; // 直接传入待办或者消息
		}

		/*
		 * 消息情况： 构造ShortMessageInfo <useridAndPhone, messageInfo.getUserIds>
		 * 待办情况： 构造ShortMessageInfo <useridAndPhone, todoInfo.getUserIds>
		 */
		handleUserIdBackUp(todoInfo, messageInfo);
	}

	/**
	 * 直接使用手机号码情况的分组处理
	 */
	private void handlePhoneSingleBackUp(ToDoInfo todoInfo, MessageInfo messageInfo) {

		// A null to-do means a message is being handled, so the message params are read instead of
		// the to-do params.
		final boolean isMsg = WfUtils.isNullObject(todoInfo);

		Map<String, Object> params = isMsg ? messageInfo.getParams() : todoInfo.getParams();

		if (WfUtils.isEmptyForMap(params) || !params.containsKey("phone")) {
			return;
		}

		Object phoneObj = params.get("phone");

		if (!(phoneObj instanceof List)) {// 不是List类型
			return;
		}

		List<String> phone = (List<String>) phoneObj;

		// Keys are true for numbers with a non-86 country code and false for the rest; a group
		// with no members has no key.
		Map<Boolean, List<String>> collect = phone.stream()
				.collect(Collectors.groupingBy(this::isUserPhoneInternational));

		List<String> afterClearPhones = collect.get(Boolean.FALSE);

		// When every number is international the false group is absent and null is written back as
		// the phone list.
		params.put("phone", afterClearPhones); // 重新放置params数据

		List<String> backupUserPhones = collect.get(Boolean.TRUE); // 国际消息备份待办数据

		// Backup numbers always go into the message params, even when the phones came from the
		// to-do.
		handleBackUpParam(messageInfo, "internationalPhoneNumbers", backupUserPhones);
	}

	/**
	 * 使用用户id情况下的分组处理
	 */
	private void handleUserIdBackUp(ToDoInfo todoInfo, MessageInfo messageInfo) {

		Map<String, Object> map = MessageUtils.getPhonesByParamsForSms(todoInfo, messageInfo);

		if (WfUtils.isEmptyForMap(map) || !map.containsKey("useridAndPhone")) {
			return;
		}

		Object uIdAndPhoneObj = map.get("useridAndPhone");

		if (!(uIdAndPhoneObj instanceof Map)) {// 不是Map类型
			return;
		}

		// Keys are phone numbers and values are user ids, so the phone decides the group and the
		// user id is what gets collected.
		Map<String, Long> uIdAndPhone = (Map<String, Long>) uIdAndPhoneObj;

		Map<Boolean, List<Long>> collect = uIdAndPhone.entrySet().stream()
				.collect(Collectors.groupingBy(t -> isUserPhoneInternational(t.getKey()),
						Collectors.mapping(Map.Entry::getValue, Collectors.toList())));

		List<Long> afterClearUserIds = collect.get(Boolean.FALSE);

		List<Long> backupUserIds = collect.get(Boolean.TRUE); // 国际消息备份待办数据

		// A to-do only loses its international users; no backup list is recorded for it.
		if (WfUtils.isNotNullObject(todoInfo)) {
			todoInfo.setUserIds(afterClearUserIds);
			return;
		}

		messageInfo.setUserIds(afterClearUserIds);

		handleBackUpParam(messageInfo, "internationalPhoneNumbersUsers", backupUserIds);
	}

	/**
	 * Does nothing for an empty backup. Otherwise it appends the entries into a list inside a
	 * userFilter map in the message params, creating the params and the userFilter map when they
	 * are absent.
	 */
	private <T> void handleBackUpParam(MessageInfo messageInfo, String key, List<T> backup) {

		if (WfUtils.isEmptyForCollection(backup)) {
			return;
		}

		Map<String, Object> params = messageInfo.getParams();

		if (WfUtils.isNullObject(params)) {
			params = Maps.newHashMapWithExpectedSize(NumberUtils.INTEGER_ONE);
			messageInfo.setParams(params);
		}
		// 取不到,则新建对象
		Map<String, Object> userFilter = (Map<String, Object>) params.getOrDefault("userFilter",
				Maps.newHashMapWithExpectedSize(NumberUtils.INTEGER_ONE));

		// 取不到,则新建对象
		List<T> internationalPhone = (List<T>) userFilter.getOrDefault("internationalPhoneNumbers",
				Lists.newArrayListWithExpectedSize(backup.size()));

		internationalPhone.addAll(backup);

		userFilter.put(key, internationalPhone);

		// The userFilter map is put back because a newly created map from getOrDefault is not yet
		// attached to params.
		params.put("userFilter", userFilter);
	}

	/**
	 * Example: "852-1234" gives ["852","1234"] and is international. "86-1380" is not, and a
	 * number with no dash is not. "-" splits to an empty array, which the length test below treats
	 * as not international.
	 */
	private boolean isUserPhoneInternational(String phone) {

		if (WfUtils.isEmpty(phone) || !phone.contains("-")) {// 本次知道没有国家码,必定不能确定是否是国际手机号,返回false表示不是国际手机号,后续正常发送
			return Boolean.FALSE;
		}

		String[] num = phone.split("-");

		if (num.length >= NumberUtils.INTEGER_ONE.intValue()
				&& !Objects.equals(num[NumberUtils.INTEGER_ZERO.intValue()], "86")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		// SMS to-dos need no follow-up once sent, so handling one only logs.
		logger.info(String.format("nothing to do for[%s] when dealing sms todo", info.getTaskId()));
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		logger.info(String.format("nothing to do for[%s] when deleting sms todo", info.getTaskId()));
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {

		// A false "iscl" param skips the licence check; this runs outside the try so its exception
		// is not rewrapped.
		checkShortMessageLicense(message); // 检查发送短信许可

		try {
			super.sendMessage(ctx, message);

			MessageUtils.wrapMessageContent(message, TYPE);

			List<MessageUser> messageUsers = getMessageUser(message);
			// No phone recipients at all is treated as a send error and not as a silent skip.
			if (messageUsers.isEmpty()) {
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
						"message userIds has no openIds all");
			}

			List<MessageInfo> messages = rebuildMessageInfos(message);

			if (MessageUtils.isBlankMessage(messages)) {
				logger.info("SMSServiceHandler-- messagecontent is blank");
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
			}

			// Runs only after both checks above pass; any exception from here is wrapped with its
			// full stack trace.
			sendServiceMessage(messages, messageUsers, true);

		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.smsSendMsgError(),
					WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 检查消息通道是否可用
	 *
	 * @param msgChannelInfo 消息通道信息
	 * @return true:可用；false:不可用
	 */
	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {

		// The channel counts as usable only for the two known providers, and only when all four of
		// that provider's settings are non-empty; any other provider yields false.
		String smsProvider = msgChannelInfo.getSmsProvider();
		if (SMSProvider.isWeiGouTong(smsProvider)) { // 韦购通发送短信
			String weiGouTongSMSApiUrl = msgChannelInfo.getWeiGouTongSmsApiUrl();
			String weiGouTongClientId = msgChannelInfo.getWeiGouTongClientId();
			String weiGouTongClientSecret = msgChannelInfo.getWeiGouTongClientSecret();
			String weiGouTongExtNo = msgChannelInfo.getWeiGouTongExtNo();
			return WfUtils.isNotEmpty(weiGouTongSMSApiUrl) && WfUtils.isNotEmpty(weiGouTongClientId)
					&& WfUtils.isNotEmpty(weiGouTongClientSecret) && WfUtils.isNotEmpty(weiGouTongExtNo);
		} else if (SMSProvider.isCloudPlat(smsProvider)) { // Cloudplat发送短信
			String smsCode = msgChannelInfo.getSmscode();
			String apiUrl = msgChannelInfo.getSmsapiurl();
			String clientId = msgChannelInfo.getClientid();
			String clientSecret = msgChannelInfo.getClientsecret();
			return !(WfUtils.isEmpty(smsCode) || WfUtils.isEmpty(apiUrl) || WfUtils.isEmpty(clientId)
					|| WfUtils.isEmpty(clientSecret));
		}
		return Boolean.FALSE;
	}

	@Override
	public void beforePostMessage(MessageInfo message) {

		// Content is fixed before posting, so an over-length message fails here and never reaches
		// the SMS SDK.
		String msgContent = getMessageUrlForFixed(message.getContent());
		message.setContent(msgContent);

	}

	@Override
	public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {

		ShortMessageInfo shortMessageInfo = buildShortMessageInfo(messageInfo, messageUsers);

		// 从消息中取到phone， 调用消息SDK发送消息，并返回resulat给消息服务
		logger.info("短信服务：组装短信对象完毕");

		// The message params are passed along with the short message.
		Map<String, Object> result = MessageHandler.sendShortMessage(shortMessageInfo, messageInfo.getParams());

		return result;
	}

	private ShortMessageInfo buildShortMessageInfo(MessageInfo message, List<MessageUser> messageUsers) {
		// 短信消息
		Map<String, Object> phoneUserIdImapping = new HashMap<>(messageUsers.size());
		List<String> phones = new ArrayList<>(messageUsers.size());
		for (MessageUser messageUser : messageUsers) {
			String phone = messageUser.getOpenId();
			Long userId = messageUser.getUserId();
			phones.add(phone);
			if (!userId.equals(0L)) {
				phoneUserIdImapping.put(phone, userId);
			}
		}
		ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
		shortMessageInfo.setMessage(message.getContent());
		shortMessageInfo.setPhone(phones);
		shortMessageInfo.setBizDataId(String.valueOf(message.getBizDataId()));
		shortMessageInfo.setEntityNumber(message.getEntityNumber());
		shortMessageInfo.setTag(message.getTag());
		// 添加消息id(消息中心跟踪用)
		shortMessageInfo.setMessageId(message.getId());
		shortMessageInfo.setType("msg");

		shortMessageInfo.setUseridAndPhone(phoneUserIdImapping);
		shortMessageInfo.setSignature(MessageUtils.getSingture((String) message.getParams().get("lang")));
		return shortMessageInfo;
	}

	/**
	 * 在发送短信前，check权限
	 *
	 */
	private void checkShortMessageLicense(MessageInfo messageInfo) {
		Map<String, Object> param = messageInfo.getParams();
		// Only an explicit false in "iscl" skips the check; an absent value, null params or empty
		// params all lead to the licence check.
		if (param != null && !param.isEmpty()) {
			Object isCheckLicense = param.get("iscl");
			if (isCheckLicense != null) {
				if (!(boolean) isCheckLicense) {
					return;
				}
			}
		}
		checkSmsLicense();
	}

	/**
	 * 短信许可检查
	 */
	private void checkSmsLicense() {
		// 获取短信通道配置
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(TYPE);
		// Without SMS channel settings no provider can be chosen, so sending is refused for every
		// provider.
		if (WfUtils.isNullObject(msgChannelInfo)) {
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
					"If you have not configured the messaging service, you cannot send SMS, please go to “Public Settings>Messaging Settings” to configure it.");
		}
		if (!SMSProvider.isCloudPlat(msgChannelInfo.getSmsProvider())) { // 只有使用短信平台功能时才进行短信许可检查
			return;
		}
		// The licence is checked against the CP_SMS product group; without it the send is refused.
		Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();
		if (!isUserInGroup) {
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
					"SMS sending failed. The enterprise has not purchased the SMS service product license. Please contact the administrator.");
		}
	}

	/**
	 * 固定化待办短信内容中的url：去掉mCaption, pCaption参数
	 */
	private String getMessageUrlForFixed(String content) {
		// 取http之后的参数集合
		String[] contentParams = content.split("http");
		// Splitting on "http" drops that text, so the first piece is kept as is and each later
		// piece gets "http" put back before its URL is looked for.
		StringBuilder msgNewContent = new StringBuilder(contentParams[0]);
		if (contentParams.length > 1) {
			for (int i = 1; i < contentParams.length; i++) {
				String data = "http" + contentParams[i];
				// When no URL matches, u is "" and the piece is appended unchanged, because
				// indexOf("") is 0 and wrapUrl("") returns "".
				String u = findUrlByStr(data);
				String uNew = wrapUrl(u);

				int startIndex = data.indexOf(u);
				String s1 = data.substring(0, startIndex);
				String s2 = data.substring(startIndex + u.length(), data.length());
				String pNew = s1 + uNew + s2;
				msgNewContent.append(pNew);
			}
		}
		String contentNew = msgNewContent.toString();
		int length = contentNew.length();
		// Example: a 435-character result passes, while 436 characters throws.
		if (length > CONTENTMAXLENGTH - 15) {
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
					"the size of sms content beyond " + (CONTENTMAXLENGTH));
		}
		return contentNew;
	}

	/**
	 * 去掉pCaption、mCaption参数
	 */
	private static String wrapUrl(String url) {
		StringBuilder sb = new StringBuilder();
		// Example: "a=1&<caption>&b=2" keeps "a=1" and "b=2" and becomes "a=1&b=2".
		String[] params = url.split("&");
		for (int i = 0; i < params.length; i++) {
			String p = params[i];
			if (p.contains(MessageServiceUtil.PCAPTION) || p.contains(MessageServiceUtil.MCAPTION)) {
				continue;
			} else {
				if (i != (params.length - 1)) {
					sb.append(p).append('&');
				} else {
					sb.append(p);
				}
			}
		}
		String urlNew = sb.toString();
		// If the last segment was a caption, the previous segment left a trailing '&', and it is
		// removed here.
		urlNew = urlNew.endsWith("&") ? urlNew.substring(0, urlNew.length() - 1) : urlNew;
		return urlNew;
	}

	/**
	 * 使用正则表达式提取字符串中的url
	 */
	private static String findUrlByStr(String data) {
		// The last character may not be punctuation such as '.', ',' or ';', so a full stop after
		// a link is not taken into the URL.
		Pattern pattern = Pattern.compile("https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");

		Matcher matcher = pattern.matcher(data);
		if (matcher.find()) {
			return matcher.group();
		}
		// An empty string, rather than null, lets the caller use indexOf and length without a null
		// check.
		return "";
	}
}
