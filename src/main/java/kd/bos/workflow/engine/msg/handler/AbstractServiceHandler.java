package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

import org.apache.commons.collections.CollectionUtils;

/**
 * 消息服务抽象类 可扩展重写
 */
public class AbstractServiceHandler extends AbstractMessageServiceHandler {

	private static final Log logger = LogFactory.getLog(AbstractServiceHandler.class);

	/**
	 * Left empty so that the private getServiceType(Object) falls back to the type carried by the
	 * payload; a subclass that returns a non-empty value fixes the type for every payload.
	 */
	protected static final String TYPE = "";

	public String getServiceType() {
		return TYPE;
	}

	private String getServiceType(Object info) {
		String serviceType = getServiceType();
		// 如果复写 getServiceType 方法 就按照 类上的值 否则按照参数类型取值
		if (WfUtils.isEmpty(serviceType)) {
			if (info instanceof MessageInfo) {
				serviceType = ((MessageInfo) info).getNotifyType();
			} else if (info instanceof ToDoInfo) {
				ToDoInfo todoInfo = (ToDoInfo) info;
				Map<String, Object> params = todoInfo.getParams();
				if (params != null && params.containsKey("serviceType")) {
					serviceType = (String) params.get("serviceType");
				}
			}
		}
		logger.debug(String.format("AbstractServiceHandler_serviceType[%s]", serviceType));
		return serviceType;
	}

	/**
	 * 更新待办内容
	 */
	public void updateTodoContent(ToDoInfo todoInfo) {
		MessageServiceUtil.updateToDoMsgContent(config, todoInfo);
	}

	@Override
	public void createToDo(MessageContext ctx, ToDoInfo todoInfo) {
		// Runs outside the try, so a disabled or misconfigured channel throws to the caller, while
		// failures in the later steps are only logged.
		inspectChannelInfo(todoInfo);
		try {
			logger.debug("create wexinqy task todo " + todoInfo);
			wrappMessageUrlDomain(todoInfo, null);
			// processType is "" when params are empty, so only an explicit NoCodeFlow value skips
			// the content refresh.
			Object processType = WfUtils.isNotEmptyForMap(todoInfo.getParams()) ? todoInfo.getParams().get("processType") : "";
			if (!ModelType.NoCodeFlow.name().equals(processType))
					updateTodoContent(todoInfo);
			// 清理掉停用的用户数据，不推送
			clearMessageUserCollection(todoInfo, null);
		} catch (Exception e) {
			logger.error(String.format("AbstractServiceHandler_createtodo has error: %s", WfUtils.getExceptionStacktrace(e)));
		}
	}

	protected void clearMessageUserCollection(ToDoInfo todoInfo,MessageInfo messageInfo) {
		String notifyType = WfUtils.isNotNullObject(messageInfo) ? messageInfo.getNotifyType() : "";
		// 通知中心不进行人员过滤
		if ("mcenter".equalsIgnoreCase(notifyType)) {
			return;
		}
		//判断userIs有没有用户
		List<Long> userIds = todoInfo != null ? todoInfo.getUserIds() : messageInfo.getUserIds();
		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		// backupUserIds starts as a copy and loses every id the query returns, so it ends with the
		// disabled or unknown ids. Example: userIds [1,2,3] and the query returns 1 and 3, giving
		// afterClear [1,3] and backup [2].
		List<Long> backupUserIds = new ArrayList(userIds);
		List<Long> afterClearUserIds = new ArrayList();
		try {
			QFilter f1 = new QFilter("enable", "=", '1');
			QFilter f2 = new QFilter("id", "in", userIds);
			List<DynamicObject> userDatas = QueryServiceHelper.query("bos_user", "id", new QFilter[] { f1, f2 });
			if (userDatas != null && !userDatas.isEmpty()) {
				for (DynamicObject userData : userDatas) {
					Long uId = userData.getLong("id");
					afterClearUserIds.add(uId);
					// uId is a Long, so remove(Object) drops the matching value rather than an
					// index.
					backupUserIds.remove(uId);
				}
				if (afterClearUserIds.size() != userIds.size()) {
					logger.debug(String.format("part users[%s]  is not enable", CollectionUtils.subtract(userIds, afterClearUserIds)));
				}
			} else {
				logger.debug(String.format("all user of msg is not enable [%s]", userIds));
			}
		} catch (Exception e) {
			logger.error(String.format("query user is error[%s]", WfUtils.getExceptionStacktrace(e)));
		}
		//如果收件人存在停用用户，需要过滤
		if (todoInfo != null) {
			todoInfo.setUserIds(afterClearUserIds);
		} else {
			messageInfo.setUserIds(afterClearUserIds);
			// The "userFilter" map must already exist in the message params; removed ids are
			// appended to its "systemDisabled" list, which is created from backupUserIds when
			// absent.
			if (!backupUserIds.isEmpty()) {
				Map<String, Object> userFilter = (Map<String, Object>) messageInfo.getParams().get("userFilter");
				if (userFilter.containsKey("systemDisabled")) {
					List<Long> systemDisableUserIds = (List<Long>) userFilter.get("systemDisabled");
					systemDisableUserIds.addAll(backupUserIds);
				} else {
					userFilter.put("systemDisabled", backupUserIds);
				}
			}
		}
	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
	}

	@Override
	public void checkTodo(MessageContext ctx, ToDoInfo info) {
	}

	public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
		//校验 通道是否禁用 以及不同渠道所需校验的字段
		inspectChannelInfo(messageInfo);
		try {
			wrappMessageUrlDomain(null, messageInfo);
			// Unlike createToDo, this compares the message source to NoCodeFlow without regard to
			// case.
			if (!ModelType.NoCodeFlow.name().equalsIgnoreCase(messageInfo.getSource())) // 更新消息内容
				MessageServiceUtil.updateToDoMsgContent(config, messageInfo);
			clearMessageUserCollection(null, messageInfo);
		} catch (Exception e) {
			logger.error(String.format("AbstractServiceHandler_sendMessage has error: %s", WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Skips all checks when no service type resolves. "mcenter" has no cached channel and is let
	 * through with a null MsgChannelInfo, which then goes to the overridable validation below.
	 */
	private void inspectChannelInfo(Object info){
		String serviceType = getServiceType(info);
		if(WfUtils.isEmpty(serviceType)){
			return;
		}
		//此消息渠道是否开启
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(serviceType);
		// 通知中心无msgChannelInfo，所以单独处理
		if(!"mcenter".equals(serviceType) && msgChannelInfo == null){
			logger.debug(String.format("%s is disable state.",serviceType));
			throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType), new Object[] { String.format("[%s] channel is disable state.", serviceType) });
		}
		if(!inspectChannelInfo(msgChannelInfo)){
			throw new KDException(WFErrorCode.sendMsgErrorCode(serviceType), new Object[]{String.format("[%s] channel configuration error.",serviceType)});
		}
	}

	/**
	 * 校验通道各种渠道所需的字段
	 * true 当前通道通过
	 * false 当前通道异常
	 */
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		return true;
	}

	@Override
	public void dealMessage(MessageContext ctx, MessageInfo messageInfo) {
	}

	@Override
	public void startProcessInstance(MessageContext ctx, Long proceInstanceId) {
	}

	@Override
	public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
	}

	@Override
	public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
	}

	@Override
	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
		return super.canDealMessage(message, param);
	}

	@Override
	public boolean canSynch() {
		return super.canSynch();
	}

	@Override
	public boolean canCheck() {
		return super.canCheck();
	}

	/**
	 * 拼“移动外网+accountId”URL
	 */
	protected void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
		logger.debug("AbstractServiceHandler_wrappMessageUrlDomain enter");
		boolean isTodoUrl = todoInfo != null;
		String originalUrl = isTodoUrl ? todoInfo.getUrl() : messageInfo.getMobContentUrl();
		if (WfUtils.isEmpty(originalUrl)) {
			return;
		}
		String notifyType = isTodoUrl ? todoInfo.getNotifyType() : messageInfo.getNotifyType();
		String url = MessageServiceUtil.getReplacedUrl(originalUrl, notifyType);
		if (WfUtils.isNotEmpty(url)) {
			if (!url.contains("accountId") && !url.contains("accountid")) {
				url = url + "&accountId=" + RequestContext.get().getAccountId();
			}
			if (isTodoUrl)
				todoInfo.setUrl(url);
			else {
				messageInfo.setMobContentUrl(url);
			}
		}
	}

	/**
	 * 结构化的用户集合
	 */
	public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
		// 获取待办（消息）接收用户
		List<Long> backupUserIds = new ArrayList(messageInfo.getUserIds());
		// 用户映射关系
		List<MessageUser> messageUsers = getMessageUserImapping(messageInfo);
		// 去除待办用户中有openid或者encryOpenid的映射用户
		for (MessageUser messageUser : messageUsers) {
			backupUserIds.remove(messageUser.getUserId());
		}
		// 所有用户都有openid，直接返回
		if (backupUserIds.isEmpty()) {
			return messageUsers;
		}
		// 记录没有openid的用户，重置有openid的用户集合
		messageInfo.getUserIds().removeAll(backupUserIds);
		logger.debug(String.format("message user[%s] no openIds, and traceId[%s]", backupUserIds, RequestContext.get().getTraceId()));
		Map<String, Object> params = messageInfo.getParams();
		Map<String, Object> userFilter = (Map<String, Object>) params.get("userFilter");
		if (userFilter.containsKey("noOpenId")) {
			List<Long> noOpenUserIds = (List<Long>) userFilter.get("noOpenId");
			noOpenUserIds.addAll(backupUserIds);
		} else {
			userFilter.put("noOpenId", backupUserIds);
		}
		return messageUsers;
	}

	/**
	 * 获取用户集合，getMessageUser 方法调用 保留参数是为了映射关系，userId 和OpenId
	 */
	protected List<MessageUser> getMessageUserImapping(MessageInfo message) {
		// Three routes. For sms/email with no user ids, the raw addresses in params
		// "phone"/"email" are used. For sms, email and the yunzhijia types with user ids, bos_user
		// is queried. Any other type goes through DingdingCommonUtil. The yunzhijia types with no
		// ids yield an empty list.
		List<Long> userIds = message.getUserIds();
		List<MessageUser> messageUsers = new ArrayList<MessageUser>(userIds.size());
		String serviceType = getServiceType(message);
		if(WfUtils.isEmpty(serviceType)){
			return messageUsers;
		}
		if ("sms".equals(serviceType) || "email".equals(serviceType)|| "yunzhijia".equals(serviceType)|| "yunzhijiaeco".equals(serviceType)|| "yunzhijiaup".equals(serviceType)) {
			boolean isEmailOrSms = ("sms".equals(serviceType) || "email".equals(serviceType));
			if (userIds.isEmpty()) {
				if (isEmailOrSms) {
					Map<String, Object> param = message.getParams();
					Object openIds = "sms".equals(serviceType) ? param.get("phone") : param.get("email");
					if (openIds != null) {
						// Verification defaults to on; the channel config JSON key "isVerifyPhone"
						// can turn it off. Any failure reading the config is logged and leaves
						// verification on.
						boolean isVerifyPhoneFormat = true; // 是否验证手机号格式
						try {
							MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(serviceType);
							String config = msgChannelInfo.getConfig();
							JSONObject channelConfig = JSONObject.parseObject(config);
							if (channelConfig != null && channelConfig.containsKey("isVerifyPhone")) {
								isVerifyPhoneFormat=channelConfig.getBoolean("isVerifyPhone");
							}
						}catch (Exception e){
							logger.error(String.format("AbstractServiceHandler_getMessageUserImapping has error: %s", WfUtils.getExceptionStacktrace(e)));
						}
						List<String> oIds = (List<String>) openIds;
						for (String oId : oIds) {
							if (WfUtils.isEmpty(oId)) {
								continue;
							}
							// 如果是手机号，进行格式验证
							if (isVerifyPhoneFormat && "sms".equals(serviceType)) {
								PhoneI18nValidator validator = new PhoneI18nValidator(oId, false);
								String errorMsg = validator.getErrorMsg();
								if (WfUtils.isNotEmpty(errorMsg)) {
									Map<String, Object> verifyInfo = (Map<String, Object>) message.getParams().get("msgVerifyInfo");
									verifyInfo.put(oId, errorMsg);
									continue;
								}
							}
							// userId 0L marks a recipient addressed directly by phone or email,
							// with no user record.
							messageUsers.add(new MessageUser(0L, oId,null,null));
						}
					}
				}
			} else {
				try {
					QFilter[] filters = {new QFilter("id", "in", userIds)};
					// sms/email take the phone or email column and skip users where it is empty;
					// the yunzhijia types need both useropenid and eid to be present.
					List<DynamicObject> userDatas = QueryServiceHelper.query("bos_user", "id,phone,email,useropenid,eid", filters);
					if (userDatas != null && !userDatas.isEmpty()) {
						for (DynamicObject user : userDatas) {
							if (isEmailOrSms) {
								String openId = "sms".equals(serviceType) ? user.getString("phone") : user.getString("email");
								if (WfUtils.isEmpty(openId))
									continue;
								messageUsers.add(new MessageUser(user.getLong("id"),openId,null,null));
							}else{
								String openId = user.getString("useropenid");
								String eId = user.getString("eid");
								if (!WfUtils.isEmpty(eId) && !WfUtils.isEmpty(openId)) {
									messageUsers.add(new MessageUser(user.getLong("id"),openId,null,eId));
								}
							}
						}
					}
				} catch (Exception e) {
					// On a query failure, the users collected so far are returned.
					logger.error(String.format("%s", WfUtils.getExceptionStacktrace(e)));
				}
			}
		} else {
			// Types not listed keep 0; weixinqy and kingdee_sky share 3.
			int imappingTypeID = 0;
			switch (getServiceType(message)) {
				case "weixinqy":
					imappingTypeID = 3;
					break;
				case "welink":
					imappingTypeID = 4;
					break;
				case "kingdee_sky":
					imappingTypeID = 3;
					break;
				case "dingding":
					imappingTypeID = 2;
					break;
			}
			messageUsers = DingdingCommonUtil.getOpenIds(userIds, imappingTypeID);

			// 去除openId为空的消息用户。 useCipher为true，表示使用加密id，要去除加密id为null的用户。
			Map<String, Object> params = message.getParams();
			// With useCipher true, users are kept only when their encrypted open id is present,
			// otherwise only when their plain open id is present.
			boolean useCipher = false;
			if (params.containsKey("useCipher")) {
				useCipher = (Boolean) params.get("useCipher");
			}
			Iterator<MessageUser> iterator = messageUsers.iterator();
			while (iterator.hasNext()) {
				MessageUser messageUser = iterator.next();
				String oId = useCipher ? messageUser.getEncryOpenId() : messageUser.getOpenId();
				if (WfUtils.isEmpty(oId)) {
					iterator.remove();
				}
			}
			// Removed after use, so a later lookup on the same message defaults to plain open ids.
			params.remove("useCipher");
		}
		return messageUsers;
	}

	/**
	 * 重新构建消息用户发送的消息
	 */
	public List<MessageInfo> rebuildMessageInfos(MessageInfo message) {
		return YunzhijiaToDoUtil.rebuildMessage(message);
	}

	/**
	 * A message that has user ids gets only the mapped users in that list with a non-empty open id
	 * (the encrypted one when isCipher). If none match, the message is skipped without error and
	 * beforePostMessage is not called. A message without user ids gets every mapped user.
	 */
	public void sendServiceMessage(List<MessageInfo> messages, List<MessageUser> messageUsers, boolean canBatch) {
		List<String> exceptions = new ArrayList(messages.size());
		for (MessageInfo messageInfo : messages) {
			List<Long> userIds = messageInfo.getUserIds();
			boolean isUseUserId = (userIds != null && !userIds.isEmpty());

			List<MessageUser> mus = new ArrayList();
			if (isUseUserId) {
				for (MessageUser item : messageUsers) {
					if (!userIds.contains(item.getUserId())) {
						continue;
					}
					String openId = (item.isCipher() ? item.getEncryOpenId() : item.getOpenId());
					if (WfUtils.isNotEmpty(openId)) {
						mus.add(item);
					}
				}

				if (mus.isEmpty()) {
					continue;
				}
			} else {
				mus.addAll(messageUsers);
			}
			beforePostMessage(messageInfo);

			// 不支持批量时逐个用户发送
			if(canBatch){
				postServiceMessage(messageInfo, mus, isUseUserId, exceptions);
			}else{
				for (MessageUser messageUser : mus) {
					List<MessageUser> currentMus = new ArrayList<>();
					currentMus.add(messageUser);
					postServiceMessage(messageInfo, currentMus, isUseUserId, exceptions);
				}
			}
		}
		if (!exceptions.isEmpty()) {
			StringBuilder exception = new StringBuilder();
			for (String ex : exceptions) {
				exception.append(ex).append(" | ");
			}

			// Drops the trailing " | ". Example: failures "a" and "b" give "a | b", which is
			// thrown as "[a | b]" with the error code of the first message's service type.
			String ex = exception.substring(0, exception.length() - 3);
			throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(getServiceType(messages.get(0))),
					String.format("[%s]", ex));
		}
	}

	/**
	 * The "successSendUser" list must exist in the message params. Successful receivers are added
	 * as open ids when the message had no user ids, otherwise as user ids. An exception is
	 * recorded by its message, so one failed post does not stop the others.
	 */
	private void postServiceMessage(MessageInfo messageInfo, List<MessageUser> messageUsers,boolean isUseUserId,List<String> exceptions){
		List<Object> successSendUser = (List) messageInfo.getParams().get("successSendUser");
		try {
			Map<String, Object> result = postMessage(messageInfo, messageUsers);
			// postMessage must return a map with a boolean "result"; on failure its "description"
			// becomes the error text.
			if (result != null && (boolean) result.get("result")) {
				if (!isUseUserId) {
					List<String> receivers = new ArrayList<>();
					messageUsers.stream().forEach(item -> receivers.add(item.getOpenId()));
					successSendUser.addAll(receivers);
				} else {
					List<Long> sUIds = new ArrayList<>();
					messageUsers.stream().forEach(item -> sUIds.add(item.getUserId()));
					successSendUser.addAll(sUIds);
				}
				logger.debug(String.format("[%s] send msg success msgId[%s], traceId[%s]", getServiceType(messageInfo), messageInfo.getId(), RequestContext.get().getTraceId()));
			} else {
				exceptions.add((result != null) ? (String) result.get("description") : "result is null");
				logger.debug(String.format("[%s] send msg fail msgId[%s], traceId[%s]", getServiceType(messageInfo), messageInfo.getId(), RequestContext.get().getTraceId()));
			}
		} catch (Exception e) {
			exceptions.add(e.getMessage());
			logger.debug(String.format("postServiceMessage task error [%s]", WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Called once per message that has recipients, before any post for it.
	 */
	public void beforePostMessage(MessageInfo message) {

	}

	/**
	 * The default returns null, which postServiceMessage records as the failure "result is null",
	 * so a subclass must override this to send anything.
	 */
	public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
		return null;
	}

}
