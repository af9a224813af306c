/*
 * Pushes workflow to-dos and plain messages to users of the enterprise WeChat public channel
 * through WeixinqyPublicHandler, addressing each user by encrypted open id and passing the
 * internal user id as the "uid" parameter. The to-do methods look up users with
 * DingdingCommonUtil.getOpenIds and the WEIXINQYTYPEID type. For each user with an encrypted open
 * id, they build one WeixinqyMessageInfo and send, update or delete it. Message sending goes
 * through getMessageUser, which asks the base class for cipher users, then checks open ids and
 * content before handing off to sendServiceMessage. A "result" of false in any handler response
 * raises WFMessageServiceException, except for the tolerated delete case.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.WeixinqyPublicHandler;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class WeixinqyPublicServiceHandler extends AbstractServiceHandler {
	
	private static Log logger = LogFactory.getLog(WeixinqyPublicServiceHandler.class);
	
	/**
	 * Returned as the service type, used as the configuration key that dealMessage checks, and
	 * passed as an argument of its failure exception.
	 */
	private static final  String TYPE = "kingdee_sky";

	/**
	 * Channel type id given to DingdingCommonUtil.getOpenIds so that the lookup returns this
	 * channel's open ids for the user ids.
	 */
	public final static int WEIXINQYTYPEID = 3;
	/**
	 * Message type for to-do entries; COMMON below is used for plain messages.
	 */
	private static final String TODO = "todo";
	private static final String COMMON = "common";
	
	@Override
	public String getServiceType() {
		return TYPE;
	}

	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		// The base class step runs before any user lookup, so it still happens when no user has an
		// open id.
		super.createToDo(ctx, info);
		// One incoming to-do may become several; each rebuilt to-do is resolved and sent on its
		// own.
		List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
		for (ToDoInfo toDoInfo : toDoInfos) {
			List<Long> userIds = toDoInfo.getUserIds();
			List<MessageUser> wxUsers  = getUserOpenIds(userIds);
			if (wxUsers == null || wxUsers.isEmpty()) {
				logger.info("createToDo-- wxUserIds is null");
				// Skips a to-do with no enterprise WeChat users and carries on with the later
				// to-dos rebuilt from the same info.
				continue;
			}
				// The language falls back to the current one and is replaced by the first user's
				// default language. All recipients of this to-do therefore get the title wrapped
				// in that one language.
				String lang = Lang.get().toString();
				if (userIds != null && !userIds.isEmpty()) {
					lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
				}
				for(int i = 0; i < wxUsers.size(); i++) {
					if (StringUtils.isNotBlank(wxUsers.get(i).getEncryOpenId())) {
						WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
						weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
						weixinqyMessageInfo.setToAlluser(false);
						weixinqyMessageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
						weixinqyMessageInfo.setContent(toDoInfo.getContent());
						weixinqyMessageInfo.setMsgType(TODO);
						weixinqyMessageInfo.setLinkMsg(true);
						weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
						Map<String, Object> params = new HashMap<>();
						params.put("uid", wxUsers.get(i).getUserId());
						weixinqyMessageInfo.setParams(params);

						// When wrapping gives an empty title, no title is set and the message goes
						// out without one.
						String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
						if (!WfUtils.isEmpty(title)) {
							weixinqyMessageInfo.setTitle(title);
						}
						Map<String, Object> res = WeixinqyPublicHandler.sendMessage(weixinqyMessageInfo);
						// A failed send throws at once, so later users and later rebuilt to-dos
						// are not sent, while sends already made stay sent.
						if (!(Boolean) res.get("result")) {
							throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
									"WeixinqyPublicServiceHandler HaveException " + res.get("description"));
						}
					}
				}
				logger.info("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
		}
	}


	/**
	 * 获取有加密openId的企业微信用户
	 * @param userIds
	 * @return
	 */
	private List<MessageUser> getUserOpenIds(List<Long> userIds) {
		// A null lookup result gives null, otherwise a possibly empty list of users with encrypted
		// open ids; createToDo treats both the same way.
		List<MessageUser> wxUsers  = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		if (wxUsers != null)
			return wxUsers.stream().filter(item -> WfUtils.isNotEmpty(item.getEncryOpenId())).collect(Collectors.toList());
		return null;
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		// Every exception in this block, including the WFMessageServiceExceptions thrown inside
		// it, is rethrown as a new one whose text is the full stack trace.
		try {
			super.sendMessage(ctx, message);
			List<MessageUser> messageUsers = getMessageUser(message);
			if (messageUsers.isEmpty()) {
				logger.info(String.format("content: %s, userIds not have openIds, and stop send message", message.getContent()));
				throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
						"message userIds has no openIds all");
			}
			// This fails only when every user lacks an id. For example, users [blank, "x"] pass
			// the check.
			if (checkOpenIdEmpty(messageUsers)) {
				logger.info("WeixinqyServiceHandler-- openId is blank");
				throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
						"message userIds has no openIds all");
			}
			// The message is rebuilt first and only then checked for blank content, so a message
			// that becomes blank after rebuilding is also refused.
			List<MessageInfo> messages = rebuildMessageInfos(message);
			if(MessageUtils.isBlankMessage(messages)) {
				logger.info("WeixinqyPublicServiceHandler-- messagecontent is null");
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
			}
			sendServiceMessage(messages, messageUsers, false);
		} catch (Exception e) {
			throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
					WfUtils.getExceptionStacktrace(e));
		}
	}


	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		String mobileAppConfig = msgChannelInfo.getMobileappconfig();
		String agentId = msgChannelInfo.getAgentid();
		// Both the mobile app config and the agent id are required; either one empty makes the
		// channel invalid.
		if (WfUtils.isEmpty(mobileAppConfig) || WfUtils.isEmpty(agentId)) {
			return false;
		}
		return true;
	}

	@Override
	public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
		// The "useCipher" flag is added to the message before the base lookup runs. Each returned
		// user is then marked as cipher, so checkOpenIdEmpty reads encryOpenId rather than openId.
		messageInfo.addParam("useCipher", true);
		List<MessageUser> messageUser = super.getMessageUser(messageInfo);
		// 标记为加密用户，发送时使用encryOpenId
		messageUser.stream().forEach(item -> item.setCipher(true));
		return messageUser;
	}

	private boolean checkOpenIdEmpty(List<MessageUser> messageUsers) {
		// Starts as true and turns false at the first user whose selected id is not empty.
		boolean isEmpty = true;
		for (MessageUser messageUser : messageUsers) {
			String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
			if (WfUtils.isNotEmpty(openId)) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

	/**
	 * 注意，这里发送的是加密的openid（encryOpenId）
	 */
	@Override
	public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
		// Only the first user of the list is addressed, so the caller must pass a non-empty list.
		WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo, messageUsers.get(0));
		return WeixinqyPublicHandler.sendMessage(weixinqyMessageInfo);
	}

	private WeixinqyMessageInfo buildWeixinqyMessageInfo(MessageInfo message, MessageUser messageUser) {
		WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
		// A null message id is sent as 0.
		messageInfo.setMsgId(message.getId() == null ? 0L : message.getId());
		messageInfo.setToAlluser(false);
		messageInfo.setUserIds(messageUser.getEncryOpenId());
		messageInfo.setContent(message.getContent());
		messageInfo.setMsgType(COMMON);
		// A link message is built only when a mobile content URL exists; in that case the title is
		// also set, and without a link the title is left out.
		if (StringUtils.isBlank(message.getMobContentUrl())) {
			messageInfo.setLinkMsg(false);
		} else {
			messageInfo.setLinkMsg(true);
			messageInfo.setMsgUrl(message.getMobContentUrl());
			messageInfo.setTitle(message.getTitle());
		}
		Map<String, Object> params = new HashMap<>();
		params.put("uid", messageUser.getUserId());
		// Only "domain" is copied from the message parameters, and only when it is present. The
		// message must therefore have a non-null parameter map.
		if (message.getParams().containsKey("domain")) {
			params.put("domain", message.getParams().get("domain"));
		}
		messageInfo.setParams(params);
		return messageInfo;
	}


	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		List<Long> userIds = info.getUserIds();
		// Unlike createToDo, the users are not pre-filtered here. Only a completely empty lookup
		// result throws.
		List<MessageUser> wxUsers  = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		if (wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is null:" + userIds);
			throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), "weixinqyuserid is null:" + userIds);
		}
			for(int i = 0; i < wxUsers.size(); i++) {
				// Users with an empty encrypted open id are skipped and do not reach dealMessage.
				if (StringUtils.isNotBlank(wxUsers.get(i).getEncryOpenId())) {
					WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
					messageInfo.setMsgId(ctx.getTaskId());
					messageInfo.setMsgType(TODO);
					messageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
					Map<String, Object> params = new HashMap<>();
					params.put("uid", wxUsers.get(i).getUserId());
					messageInfo.setParams(params);
					// The to-do type and task id identify the entry whose state the handler
					// updates for this user.
					Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
					if (!(Boolean) res.get("result")) {
						throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
								"take WeixinqyHandler has exception " + res.get("description"));
					}
				}
			}
			logger.info("update todo state is success, msgId is " + ctx.getTaskId());
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		List<Long> userIds = info.getUserIds();
		// This uses the same lookup and empty-list rule as dealToDo; deletion goes through
		// WeixinqyPublicHandler.dealMessage as well.
		List<MessageUser> wxUsers  = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		if (wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is null:" + userIds);
			throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), "weixinqyuserid is null:" + userIds);
		}
				for(int i = 0; i < wxUsers.size(); i++) {
					if (StringUtils.isNotBlank(wxUsers.get(i).getEncryOpenId())) {
						WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
						messageInfo.setMsgId(ctx.getTaskId());
						messageInfo.setMsgType(TODO);
						messageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
						Map<String, Object> params = new HashMap<>();
						params.put("uid", wxUsers.get(i).getUserId());
						messageInfo.setParams(params);
						Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
						// A failed delete is tolerated only when the state is DELETEANDCREATE and
						// the task category counts as user-task-only. For example, a failure for a
						// DELETEANDCREATE to-do of another category still throws.
						if (!(Boolean) res.get("result") && (!ToDoInfo.State.DELETEANDCREATE.equals(info.getState())
								|| !BpmnModelUtil.instanceofUserTaskOnly(getTaskCategory(info)))) {
							logger.info("ToDoInfo is :" + info.toString() + getTaskCategory(info));
							throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
									"delete WeixinHnadler has exception " + res.get("description"));
						}
					}
			}
			logger.info("delete todo is success, msgId is " + ctx.getTaskId());
	}

	@Override
	public void dealMessage(MessageContext ctx, MessageInfo message) {
		// When this service type is not enabled, the method returns without calling the base class
		// or sending anything; the other methods make no such check.
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		super.dealMessage(ctx, message);
		List<Long> userIds = message.getUserIds();
		List<MessageUser> wxUsers  = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		if (wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is null:" + userIds);
			throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), "weixinqyuserid is null:" + userIds);
		}
			// An exception thrown inside the lambda leaves forEach, so users after a failed one
			// are not processed.
			wxUsers.forEach(wxUser -> {
				if (StringUtils.isNotBlank(wxUser.getEncryOpenId())) {
					WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
					messageInfo.setMsgId(message.getId());
					messageInfo.setUserIds(wxUser.getEncryOpenId());
					messageInfo.setMsgType(COMMON);
					Map<String, Object> params = new HashMap<>();
					params.put("uid", wxUser.getUserId());
					messageInfo.setParams(params);
					Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
					if (!(Boolean) res.get("result")) {
						logger.info("messageInfo is :" + message.toString());
						throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), TYPE, res.get("description"));
					}
				}
			});
	}

	@Override
	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
		// Always accepts, whatever the message or parameters.
		return true;
	}

	private String getTaskCategory(ToDoInfo info) {
		// This needs an active command context; when no task has the to-do's task id, it returns
		// null.
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
		if (task != null) {
			return task.getCategory();
		}
		return null;
	}

}
