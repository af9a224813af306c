package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 云之家todo公共工具类
 * 
 */
@SuppressWarnings("deprecation")
public final class YunzhijiaCommonUtil {

	/**
	 * Shared by every static method; request bodies, results and missing-openid cases are logged
	 * through it.
	 */
	private static Log logger = LogFactory.getLog(YunzhijiaCommonUtil.class);

	/**
	 * Passed as the second argument to every WfConfigurationUtil lookup in this class, so all
	 * URLs, ids and secrets come from this one configured application.
	 */
	public static final String FLOWASSIST = "flowassist";
	public static final String YUNZHIJIA = "yunzhijia";
	public static final String YUNZHIJIAECO = "yunzhijiaeco";
	/**
	 * Selects the gateway-based flow: sendHttpRequest(JSONObject, String) maps state names to the
	 * YUNZHIJIAUP* paths, and auth sends the "team" scope together with an eid.
	 */
	public static final String YUNZHIJIANEW = "yunzhijiaup";
	public static final String OPENDEVICEPROPCANCHANGE = "msg.yzj.OpenDevicePropCanChange";
	/**
	 * Key of the config-center record read by getChannelAppInfo; its value holds the older app ids
	 * and their switch dates.
	 */
	public static final String YZJAPPIDCHANGEINFO = "msg.channel.yzjappidchange";
	public static final String CONFCENTER = "wf_confcenter";
	/**
	 * Entity that records which entity numbers already had a template initialized, so
	 * initNewYzjTemplate posts INIT only once per app id and entity number.
	 */
	public static final String YUNZHIJIANEWTPL = "msg_yzjtpl";

	private static final String ERRORINFO = "errorInfo";
	/**
	 * Used both as the JSON key read from the check response and as the key checkUserToDo reads
	 * back from checkToDoResult's output, so the two must stay equal.
	 */
	private static final String UNDEALCOUNT = "undelCount";
	private static final String APPID = "appId";
	private static final String CHARSETTYPE = "application/json; charset=utf-8";
	private static final String CONTENTTYPE = "Content-Type";
	private static final String APPLICATIONJSON = "application/json";
	private static final String ACCEPT = "Accept";

	private static final String SUCCESS = "success";
	private static final String VALUE = "value";
	private static final String RESULTISNULL = "result is null!";
	private static final String DOPOSTRESULTISNULL = "doPostWithAuth result is null!";

	private static final String YUNZHIJIACOMMONUTIL7 = "YunzhijiaCommonUtil_7";
	/**
	 * Starts with '&' and is appended straight after the existing URL text, so embellishTodoUrl
	 * never inserts a '?'.
	 */
	private static final String APPIDPART = "&appId=";
	private static final String FLOWID = "flowId";

	private static final String BODYDATAIS = "body data is :";

	private static final String TODOTITLE = "toDoTitle";
	private static final String ISTEMPLATE = "isTemplate";
	private static final String ENTITYNAME = "entityname";
	private static final String SUBJECT = "subject";
	/**
	 * State name that sendHttpRequest(JSONObject, String) maps to SENDMSGTONOTIFYCENTERURL and to
	 * light-app credentials instead of the approval app.
	 */
	private static final String STR_SENDMESSAGETONOTIFYCENTER = "sendmessagetonotifycenter";

	// 创建待办URL POST
	public static final String YUNZHIJIAUPCREATURL = "/gateway/flowcenter/native/todo/send";
	// 待办处理URL
	public static final String YUNZHIJIAUPDEALURL = "/gateway/flowcenter/native/todo/done";
	// 待办删除URL
	public static final String YUNZHIJIAUPDELATEURL = "/gateway/flowcenter/native/todo/delete";
	// 流程初始化配置URL
	public static final String YUNZHIJIAUPINITURL = "/gateway/flowcenter/native/init";
	// 删除流程接入状态URL
	public static final String YUNZHIJIAUPDELETEPROCESSURL = "/gateway/flowcenter/native/instance/delete";
	// 结束流程接入状态URL
	public static final String YUNZHIJIAUPFINISHURL = "/gateway/flowcenter/native/instance/finish";
	// 重置流程接入状态URL
	public static final String YUNZHIJIAUPRESETURL = "/gateway/flowcenter/native/instance/reset";
	// 抄送发送URL
	public static final String YUNZHIJIAUPCOPYSENDURL = "/gateway/flowcenter/native/carboncopy/send";
	// 标记抄送已完成（已读）URL
	public static final String YUNZHIJIAUPCOPYSENDFINISHURL = "/gateway/flowcenter/native/carboncopy/read";
	// 获取accessToken
	public static final String AUTHURL = "/gateway/oauth2/token/getAccessToken";
	// 发送消息到通知中心
	public static final String SENDMSGTONOTIFYCENTERURL = "/gateway/newtodo/open/generatetodo.json";
	// 处理消息
	public static final String DEALMESSAGE = "/gateway/newtodo/open/action.json";

	/**
	 * 创建待办
	 * 
	 * @param ctx
	 *            MessageContext
	 * @param info
	 *            待办ToDoInfo
	 * @param todoState
	 *            待办状态
	 * @param type
	 *            轻应用type(yunzhijia-旧版，yunzhijiaup-新版)
	 */
	public static void createUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type) {
		// Declared outside the try so the finally block can pass whatever transformToDo produced;
		// if transformToDo throws, the empty list is reported.
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
		// The catch rethrows, so the finally block needs this flag to decide whether the
		// properties go in the success or the failure slot.
		boolean success = true;
		try {
			// 修订url
			embellishTodoUrl(info, null, type);

			// Each returned property carries one user's openid, name and connection settings;
			// users without a property are found through the userIds list below.
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, type);
			List<String> userOpenIdList = new ArrayList<String>();
			List<String> userNameList = new ArrayList<String>();
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			if (yzjToDoProperties != null && yzjToDoProperties.size() > 0) {
				for (YzjToDoProperty todoProperty : yzjToDoProperties) {
					userOpenIdList.add(todoProperty.getOpenId());
					userNameList.add(todoProperty.getUserName());
					// Long.valueOf is needed so List.remove(Object) is called; with an int or long
					// it would resolve to remove(int index) or fail to compile.
					userIds.remove(Long.valueOf(todoProperty.getUserid()));
				}

				// One request carries every openid, so the first property's endpoint and
				// credentials stand for the whole batch.
				YzjToDoProperty todoProperty = yzjToDoProperties.get(0);
				JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, todoProperty, userOpenIdList,
						todoState, type);
				// With the CREATE state, sendHttpRequest posts to the property's create URL.
				JSONObject result = sendHttpRequest(todoProperty, yzjBodyData, todoState, type);
				if (fail(result)) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),
							new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
				}

				if (userIds.size() != 0) {
					logger.info(String.format("用户[%s]数据库中缺少openid", userIds.toString()));
				}
			}
			logger.debug("云之家createToDo is ok , url is:" + info.getUrl());
			addCreateTODOLog(ctx.getTaskId(), userNameList);
		} catch (Exception e) {
			success = false;
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		} finally {
			// Success passes the list as the third argument and failure as the fourth, so
			// updateYzjTodoState can record per-user results either way.
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState, type);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState, type);
			}

		}
	}

	/**
	 * 更新待办状态
	 * 
	 * @param ctx
	 *            MessageContext
	 * @param info
	 *            待办ToDoInfo
	 * @param todoState
	 *            待办状态
	 * @param type
	 *            yunzhijia
	 */
	public static void updateUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type) {
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
		boolean success = true;
		try {
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, type);
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			// Unlike create, each property is posted on its own, because each may belong to a
			// different channel type.
			if (yzjToDoProperties.size() > 0) {
				for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
					JSONObject result;
					// The property's own type picks the route: "yunzhijiaup" uses the gateway path
					// keyed by the state's number, and other types use the handle URL stored on
					// the property.
					if (YUNZHIJIANEW.equals(yzjToDoProperty.getType())) {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, yzjToDoProperty, null, todoState);
						result = sendHttpRequest(yzjBodyData, todoState.getNumber());
					}else {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState,
								yzjToDoProperty.getType());
						result = sendHttpRequest(yzjToDoProperty, yzjBodyData, todoState, yzjToDoProperty.getType());
					}
					if (failNew(result, todoState)) {
						throw new KDException(WFErrorCode.httpRequestWrongResponse(),
								new Object[] { result == null ? DOPOSTRESULTISNULL : result.toJSONString() });
					}
					userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
					// For type "yunzhijia" only, the same change is also posted under every older
					// app whose switch date is after the task's creation date; errors there are
					// logged and ignored.
					updateToDoStateOfSwitchApp(info, ctx.getCreateDate(), yzjToDoProperty, todoState, type);
				}
				logger.info(String.format("[%s-%s]更新云之家待办状态成功", info.getTaskId(), RequestContext.get().getTraceId()));
				// Checked after all requests are sent, so users with openids are already updated.
				// The exception thrown here is caught just below and rewrapped, so finally reports
				// every property as failed.
				if (userIds.size() != 0) {
					if (YzjToDoState.DEAL == todoState) {
						throw new WFMessageServiceException(new KDBizException(ResManager.loadKDString("待办变已办失败，用户没有openID。",
								YUNZHIJIACOMMONUTIL7, "bos-wf-engine", new Object[0])), WFErrorCode.yzjCheckUserOpenIdError(), String.format(
										ResManager.loadKDString("待办变已办失败，用户%s缺少openId。", "YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]),
										userIds.toString()));
					} else {
						throw new WFMessageServiceException(new KDBizException(ResManager.loadKDString("删除待办失败，用户没有openID。",
								"YunzhijiaCommonUtil_10", "bos-wf-engine", new Object[0])), WFErrorCode.yzjCheckUserOpenIdError(),String.format(
										ResManager.loadKDString("用户%s缺少openID，删除待办失败。", "YunzhijiaCommonUtil_11", "bos-wf-engine", new Object[0]),
										userIds.toString()));
					}
				}
			}
		} catch (Exception e) {
			success = false;
			throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());

		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState, type);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState, type);
			}
		}
	}

	/**
	 * 检查待办状态
	 * 
	 * @param ctx
	 *            MessageContext
	 * @param info
	 *            待办ToDoInfo
	 * @param todoState
	 *            待办状态
	 * @param type
	 *            yunzhijia
	 */
	public static void checkUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState, String type) {
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
		boolean success = true;
		try {
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, type);
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
				JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState, type);
				JSONObject result = sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);
				// An empty checkResult means the check passed; any problem is reported under the
				// errorInfo key.
				JSONObject checkResult = checkToDoResult(result, Long.valueOf(yzjToDoProperty.getTaskId()));
				userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
				if (StringUtils.isNotBlank(checkResult.getString(ERRORINFO))) {
					// If the check reported undealt items, for example dealCount 0 and undelCount
					// 2, a DEAL request is sent to the handle URL. Its response is not inspected.
					if (StringUtils.isNotBlank(checkResult.getString(UNDEALCOUNT))
							&& checkResult.getInteger(UNDEALCOUNT) > 0) {
						JSONObject dealData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, YzjToDoState.DEAL,
								type);
						sendHttpRequest(yzjToDoProperty, dealData, YzjToDoState.DEAL, type);
					}

					// Saved because checkUserToDoByOldAppInfo overwrites the property's app id and
					// secret while it tries older apps.
					String appId = yzjToDoProperty.getAppId();
					String appSecret = yzjToDoProperty.getAppSecret();
					if (checkUserToDoByOldAppInfo(info, ctx.getCreateDate(), yzjToDoProperty, todoState, type)) {
						// Restored so the finally block records the property under the current app
						// rather than the old app that matched.
						yzjToDoProperty.setAppId(appId);
						yzjToDoProperty.setAppSecret(appSecret);
						continue;
					} else {
						// 未检查出，抛出包含 ERRORINFO 字符串的异常信息。
						throw new WFMessageServiceException(null, WFErrorCode.yzjcheckTodoError(), checkResult.getString(ERRORINFO));
					}
				}
			}
			// Unlike updateUserToDo, users without an openid are only logged here.
			if (userIds.size() != 0) {
				logger.info(String.format(ResManager.loadKDString("待办变已办失败，用户%s缺少openId。", "YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]),
						userIds.toString()));
			}
		} catch (Exception e) {
			success = false;
			throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(), e.getMessage());
		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState, type);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState, type);
			}
		}
	}

	/**
	 * Repeats the check under each older app, in array order, and returns true at the first one
	 * whose check yields no errorInfo. The property keeps the credentials of the last app tried,
	 * so the caller must restore them.
	 */
	private static boolean checkUserToDoByOldAppInfo(ToDoInfo todoInfo, Date taskDate, YzjToDoProperty yzjToDoProperty,
			YzjToDoState todoState, String type) {
		boolean checkDealIsOk = false;
		JSONArray appInfos = getChannelAppInfo();
		if (appInfos != null) {
			for (int i = 0; i < appInfos.size(); i++) {
				JSONObject appInfo = appInfos.getJSONObject(i);
				// Only entries switched after the task was created are tried. For a task created
				// on day 10 with entries switched on day 5 and day 20, only the day-20 entry is
				// tried.
				if (taskDate.before(appInfo.getDate("switchDate"))) {
					yzjToDoProperty.setAppId(appInfo.getString(APPID));
					yzjToDoProperty.setAppSecret(appInfo.getString("appSecret"));
					// 更改请求体中的AppId
					JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(todoInfo, yzjToDoProperty, null, todoState, type);
					JSONObject result = sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);

					logger.info(String.format("使用旧的APPID: %s Check待办状态] SourceId: %s, UserId: %s", appInfo.getString(APPID),
							yzjToDoProperty.getTaskId(), yzjToDoProperty.getUserid()));
					JSONObject checkResult = checkToDoResult(result, Long.valueOf(yzjToDoProperty.getTaskId()));
					if (StringUtils.isBlank(checkResult.getString(ERRORINFO))) {
						checkDealIsOk = true;
						return checkDealIsOk;
					}
				}
			}
		}
		return checkDealIsOk;
	}

	/**
	 * Best-effort replay of a state change under older apps. Unlike the check variant it does not
	 * stop at the first match: every entry whose switch date is after taskDate gets the request,
	 * and responses are ignored.
	 */
	private static void updateToDoStateOfSwitchApp(ToDoInfo todoInfo, Date taskDate, YzjToDoProperty yzjToDoProperty,
			YzjToDoState todoState, String type) {
		try {
			// A null creation date or any type other than "yunzhijia" skips the replay entirely.
			if (taskDate != null && YUNZHIJIA.equalsIgnoreCase(type)) {
				JSONArray appInfos = getChannelAppInfo();
				if (appInfos != null) {
					for (int i = 0; i < appInfos.size(); i++) {
						JSONObject appInfo = appInfos.getJSONObject(i);
						if (taskDate.before(appInfo.getDate("switchDate"))) {
							yzjToDoProperty.setAppId(appInfo.getString(APPID));
							yzjToDoProperty.setAppSecret(appInfo.getString("appSecret"));

							// 更改请求体中的AppId
							JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(todoInfo, yzjToDoProperty, null,
									todoState, type);
							sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);
						}
					}
				}
			}
		} catch (Exception e) {
			// Swallowed so a failing older app can never fail the main update.
			logger.info(String.format("使用旧的轻应用更新待办抛出异常:[%s]", e.getMessage()));
		}
	}

	/**
	 * Converts the check response into an object that has an errorInfo entry only when something
	 * is wrong. With dealCount 3 and undelCount 0 the result is empty. With 1 and 1 it holds both
	 * counts and a message. With 0 and 0, errorInfo is null, which callers read as blank, so the
	 * check passes.
	 */
	private static JSONObject checkToDoResult(JSONObject result, Long TaskId) {
		JSONObject checkResult = new JSONObject();
		JSONObject data = (JSONObject) result.get("data");
		if (data != null) {
			boolean check = data.getBoolean("check");
			if (check) {// 检查成功
				int dealCount = data.getIntValue("dealCount");
				int undelCount = data.getIntValue(UNDEALCOUNT);
				if (dealCount < 1 || undelCount != 0) {
					// 待办处理失败。处理数量：%1$s；未处理数量：%2$s。
					if (dealCount == 0 && undelCount == 0) {
						checkResult.put(ERRORINFO, null);
					} else {
						checkResult.put("dealCount", dealCount);
						checkResult.put(UNDEALCOUNT, undelCount);
						checkResult.put(ERRORINFO,
								String.format(ResManager.loadKDString("待办处理失败。处理数量：%1$s；未处理数量：%2$s。",
										"YunzhijiaCommonUtil_3", "bos-wf-engine", new Object[0]), dealCount, undelCount));
					}
				}
			} else {
				// 状态查询失败，原因：%s。
				checkResult.put(ERRORINFO, String.format(ResManager.loadKDString("状态查询失败，原因：%s。",
						"YunzhijiaCommonUtil_4", "bos-wf-engine", new Object[0]), data.getString("errormsg")));
			}
		} else {
			// 云之家“检查待办接口”返回数据为空。
			checkResult.put(ERRORINFO,
					ResManager.loadKDString("云之家“检查待办接口”返回数据为空。",
							"YunzhijiaCommonUtil_5", "bos-wf-engine", new Object[0]));
		}
		return checkResult;
	}

	/**
	 * 进行各种http操作(待办、页面)
	 * 
	 * @param todoProperty
	 *            采集最基础的待办信息,来区分跟哪个云之家接入
	 * @param bodyData
	 *            请求体
	 * @param todoState
	 *            待办状态
	 * @param type
	 *            yunzhijia
	 * @return
	 */
	public static JSONObject sendHttpRequest(YzjToDoProperty todoProperty, JSONObject bodyData, YzjToDoState todoState,
			String type) {
		JSONObject result = new JSONObject();

		// 接入地址的url（url）+参数
		String todoUrl = null;
		// Any state other than CREATE, DEAL or DELETE falls through to the check URL, which is how
		// checkUserToDo reaches it.
		if (YzjToDoState.CREATE == todoState) {
			// 设置请求url
			todoUrl = todoProperty.getCreateUrl(); 
		} else if (YzjToDoState.DEAL == todoState || YzjToDoState.DELETE == todoState) {
			todoUrl = todoProperty.getHandleUrl();
		} else {
			todoUrl = todoProperty.getCheckUrl();
		}

		// 捕获的是 authUrl、appId、appSecret、mainEid、ecoSecret、type
		String authUrl = todoProperty.getAuthUrl();
		String appId = todoProperty.getAppId();
		String mainEid = todoProperty.getEid();
		String appSecret = todoProperty.getAppSecret();
		String ecologySecret = todoProperty.getEcoSecret();
		// A new token is requested for every call; this class keeps no token cache.
		String authorization = getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
		result = doPsotWithToDoAuth(todoUrl, authorization, bodyData);
		return result;
	}

	/**
	 * @param todoUrl
	 *            http request请求地址
	 * @param authorization
	 *            accessToken
	 * @param bodyData
	 *            请求报文中的body data
	 * @return
	 */
	private static JSONObject doPsotWithToDoAuth(String todoUrl, String authorization, JSONObject bodyData) {
		// Shared by the property-based and gateway-based senders once a token is in hand.
		JSONObject result = new JSONObject();
		Map<String, String> headers = new HashMap<String, String>();
		// 设置请求类型(header)
		headers.put(CONTENTTYPE, CHARSETTYPE);
		headers.put(ACCEPT, APPLICATIONJSON);
		// 拼接请求URL
		String newUrl = todoUrl + "?accessToken=" + authorization;
		result = doPost(newUrl, bodyData, headers);
		return result;
	}

	/**
	 * 请求utils
	 * 
	 * @param url
	 * @param data
	 * @param headers
	 * @return
	 */
	protected static JSONObject doPost(String url, JSONObject data, Map<String, String> headers) {
		// Common POST helper; the response text is parsed as JSON and returned as a JSONObject.
		JSONObject result = new JSONObject();
		String responseEntify;
		try {
			logger.debug("begin post api");
			responseEntify = HttpClientUtils.postjson(url, headers, data.toJSONString());
			result = (JSONObject) JSONObject.parse(responseEntify);
		} catch (IOException e) {
			// Only IOException is wrapped here; other runtime failures reach the caller as they
			// are.
			throw new KDException(e, WFErrorCode.httpRequestException(), new Object[] { e.getMessage() });
		}
		return result;
	}

	/**
	 * 获取accessToken
	 * 
	 * @param appId
	 * @param appSecret
	 * @return
	 */
	private static String getYzjAccessToken(String authUrl, String appId, String appSecret, String mainEid,
			String ecologySecret, String type) {
		// The token is always fetched with a fresh auth request; nothing is reused between calls.
		String yzjAccessToken = null;
		if (yzjAccessToken == null || StringUtils.isBlank(yzjAccessToken)) {
			JSONObject tokenJson = null;
			// yunzhijia 使用 appId 鉴权，其他类型使用 eid 鉴权
			if (YUNZHIJIA.equalsIgnoreCase(type)) {
				tokenJson = auth(authUrl, appId, null, appSecret, type, null);
			} else {
				tokenJson = auth(authUrl, null, mainEid, ecologySecret, type, null);
			}
			// A null auth response, or one whose success flag is not true, fails with the full
			// response text in the exception.
			if (tokenJson == null || fail(tokenJson)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						new Object[] { tokenJson != null ? tokenJson.toJSONString() : "" });
			}
			JSONObject data = tokenJson.getJSONObject("data");
			// The token is read from data.accessToken in the auth response.
			yzjAccessToken = data.getString("accessToken");
		}
		return yzjAccessToken;
	}

	/**
	 * Only "yunzhijiaup" uses the extra eid, authenticating with app id, secret and eid. Every
	 * other type delegates to the six-argument form and the eid is dropped; for example,
	 * notify-center calls pass "yunzhijia" and get app-scope auth.
	 */
	private static String getYzjAccessToken(String authUrl, String appId, String appSecret, String mainEid,
			String ecologySecret, String type, String eid) {
		if (YUNZHIJIANEW.equals(type)) {
			// yunzhijiaup
			JSONObject tokenJson = auth(authUrl, appId, null, appSecret, type, eid);
			if (tokenJson == null || fail(tokenJson)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						new Object[] { tokenJson != null ? tokenJson.toJSONString() : "" });
			}
			JSONObject data = tokenJson.getJSONObject("data");
			return data.getString("accessToken");
		} else {
			return getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
		}
	}

	/**
	 * Authrization
	 * 
	 * @param authUrl
	 * @param appId
	 * @param mainEid
	 * @param secret
	 * @param type
	 * @param eid
	 * @return
	 */
	private static JSONObject auth(String authUrl, String appId, String mainEid, String secret, String type, String eid) {
		// The token request body depends on type. "yunzhijiaeco" sends eid and scope
		// "resGroupSecret". "yunzhijiaup" sends appId, eid and scope "team". Any other type sends
		// appId and scope "app". Every type adds secret and a millisecond timestamp.
		JSONObject result = null;
		try {
			Map<String, String> headers = new HashMap<String, String>();
			// 设置请求类型(header)
			headers.put(CONTENTTYPE, CHARSETTYPE);
			headers.put(ACCEPT, APPLICATIONJSON);

			JSONObject data = new JSONObject();
			if (YUNZHIJIAECO.equalsIgnoreCase(type)) {
				data.put("eid", WfUtils.isEmpty(mainEid) ? "" : mainEid);
				data.put("scope", "resGroupSecret");
			} else if (YUNZHIJIANEW.equalsIgnoreCase(type)) {
				data.put(APPID, WfUtils.isEmpty(appId) ? "" : appId);
				data.put("eid", eid);
				data.put("scope", "team");
			} else {
				data.put(APPID, WfUtils.isEmpty(appId) ? "" : appId);
				data.put("scope", "app");
			}
			data.put("secret", secret);
			data.put("timestamp", System.currentTimeMillis());
			result = doPost(authUrl, data, headers);
		} catch (Exception e) {
			// Every failure, including a KDException already raised by doPost, is rewrapped as an
			// auth error.
			throw new KDException(e, WFErrorCode.yzjAuthError(), new Object[] { e.getMessage() });
		}
		return result;
	}

	/**
	 * Builds a dotted key under the current account. With account "acct" and args ("x", "y"), the
	 * builder holds "acct.msg." and then "acct.msg.x.y.", and strAppend trims the result to
	 * "acct.msg.x.y".
	 */
	private static String getWholeKey(String... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(RequestContext.get().getAccountId()).append(".msg.");
		return strAppend(sb.toString(), ".", args);
	}

	/**
	 * Appends each arg followed by split, then drops the last character. This removes the trailing
	 * split only when split is one character long. With no args it drops the last character of
	 * pref, so "acct.msg." becomes "acct.msg".
	 */
	private static String strAppend(String pref, String split, String[] args) {
		StringBuilder sb = new StringBuilder(pref);
		if (args != null && args.length > 0) {
			for (String arg : args) {
				sb.append(arg).append(split);
			}
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Keeps user ids in list order, skipping users whose id WfUtils considers empty; duplicates
	 * are kept.
	 */
	public static List<Long> getUserIds(List<MessageUser> users) {
		List<Long> userIds = new ArrayList<Long>();
		for (MessageUser user : users) {
			if (WfUtils.isNotEmpty(user.getUserId())) {
				userIds.add(user.getUserId());
			}
		}
		return userIds;
	}

	/********************** 【下面是工具类】 ********************/

	private static void addCreateTODOLog(Long taskId, List<String> usernames) {
		// Returns early for a null or empty name list.
		if (usernames == null || usernames.isEmpty()) {
			return;
		}
		StringBuilder names = new StringBuilder(" ");
		for (String name : usernames) {
			names.append(name).append(" ");
		}
	}

	/**
	 * UTF-8 form decoding, so "a+b%26c" becomes "a b&c".
	 */
	public static String decode(String stringToDecode) {
		try {
			return URLDecoder.decode(stringToDecode, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset in Java, so this branch exists only because the API
			// declares the exception.
			throw new KDException(e, WFErrorCode.encodingException(), new Object[] { e.getMessage() });
		}
	}

	public static String encode(String stringToEncode) {
		try {
			return URLEncoder.encode(stringToEncode, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new KDException(e, WFErrorCode.encodingException(), new Object[] { e.getMessage() });
		}
	}

	/**
	 * A response passes when "success" is the string "true" or reads as boolean true.
	 * {"success":false}, {} and null all count as failure.
	 */
	private static boolean fail(JSONObject result) {
		if (result == null) {
			return true;
		}
		return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS);
	}

	/**
	 * Same test as fail, except that for DELETE an errorCode of "502" or "1301001", compared as
	 * strings, also counts as success.
	 */
	private static boolean failNew(JSONObject result, YzjToDoState todoState) {
		if (result == null) {
			return true;
		}
		if (todoState == YzjToDoState.DELETE) {
			return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS)
					&& !"502".equals(result.getString("errorCode")) && !"1301001".equals(result.getString("errorCode"));
		} else {
			return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS);
		}

	}

	public static void checkTaskId(Long taskId) {
		// Rejects a task id that WfUtils considers empty, with a localized message.
		if (WfUtils.isEmpty(taskId)) {
			throw new KDException(WFErrorCode.illegAlargumentException(),
					new Object[] {
							ResManager.loadKDString("待办批次“任务ID”不能为空。 ", "YunzhijiaCommonUtil_2", "bos-wf-engine", new Object[0]) });
		}
	}

	/**
	 * True only when the historic task exists and was created less than 30 days ago. The limit is
	 * computed as 30*24*3600 = 2,592,000 in int and then times 1000L in long, giving 2,592,000,000
	 * ms without overflow. Requires an active command context.
	 */
	private static boolean checkTaskDate(Long taskId) {
		boolean isLess30Day = false;
		HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
				.findById(taskId);
		if (hisTask != null) {
			Date currentDate = new Date();
			Long diffTime = currentDate.getTime() - hisTask.getCreateDate().getTime();
			Long targetTime = 30 * 24 * 3600 * 1000L;
			if (diffTime < targetTime) {
				isLess30Day = true;
			}
		}
		return isLess30Day;
	}

	/**
	 * Groups openids by eid. An empty input returns an empty map without querying. Users with an
	 * empty eid are dropped. A user with an eid but no openid still creates that eid key, possibly
	 * with an empty list.
	 */
	public static Map<String, List<String>> getUserOpenIdsGroupByEid(List<Long> userIdList) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		if (userIdList.isEmpty()) {
			return map;
		}

		// A single query loads every user in the list from bos_user.
		QFilter[] filters = { new QFilter("id", "in", userIdList) };
		DynamicObject[] userDo = BusinessDataServiceHelper.load("bos_user", "useropenid, eid", filters);

		for (DynamicObject user : userDo) {
			String openid = user.getString("useropenid");
			String eid = user.getString("eid");
			if (WfUtils.isNotEmpty(eid)) {
				List<String> temp = map.get(eid);
				if (temp == null) {
					temp = new ArrayList<String>();
				}

				if (WfUtils.isNotEmpty(openid)) {
					temp.add(openid);
				}
				map.put(eid, temp);
			}
		}
		return map;
	}

	/**
	 * Same grouping as getUserOpenIdsGroupByEid, but collects MessageUser objects with id, openid,
	 * localized name and eid; users without an eid are dropped.
	 */
	public static Map<String, List<MessageUser>> getMessageUserGroupByEid(List<Long> userIdList) {
		Map<String, List<MessageUser>> map = new HashMap<String, List<MessageUser>>();
		if (userIdList.isEmpty()) {
			return map;
		}
		QFilter[] filters = { new QFilter("id", "in", userIdList) };
		DynamicObject[] userDo = BusinessDataServiceHelper.load("bos_user", "id, useropenid, eid, name", filters);

		for (DynamicObject user : userDo) {
			MessageUser messageUser = new MessageUser(user.getLong("id"), user.getString("useropenid"),
					user.getLocaleString("name").getLocaleValue(), user.getString("eid"));
			String eid = user.getString("eid");
			if (WfUtils.isNotEmpty(eid)) {
				List<MessageUser> temp = map.get(eid);
				if (temp == null) {
					temp = new ArrayList<MessageUser>();
				}

				if (messageUser != null) {
					temp.add(messageUser);
				}

				map.put(eid, temp);
			}
		}
		return map;
	}

	/************************** 【下面是多云之家接入后新增的或改造的方法】 ********************************/

	/**
	 * 结合工作流系统参数配置的“云之家打开设备是否可变”，修订url
	 * 
	 * @param todo
	 *            待办
	 * @param message
	 *            通知消息
	 */
	public static void embellishTodoUrl(ToDoInfo todo, MessageInfo message, String type) {
		StringBuilder urlPart = new StringBuilder();
		String lightAppId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
		urlPart.append(APPIDPART).append(encode(lightAppId));
		// Only the string "true" in params counts; a Boolean true stored there does not equal the
		// string and is ignored.
		Boolean isOnlyMobile = message != null && message.getParams() != null
				&& "true".equals(message.getParams().get("isOnlyMobile"));// 是否只有移动端消息
		// The open type is changeable when the configuration allows it or the type is
		// "yunzhijiaup", but a mobile-only message always forces "&device=mob".
		if ((YunzhijiaToDoUtil.isYzjOpenDevicePropCanChange() || YUNZHIJIANEW.equals(type)) && !isOnlyMobile) {
			urlPart.append("&opentype=100"); // 此参数 允许打开设备可以更改。
		} else { // 默认 按手机打开
			urlPart.append("&device=mob");
		}

		if (!YUNZHIJIANEW.equals(type)) {
			urlPart.append("&fromyzj=true");
		}

		if (todo != null) {
			urlPart.insert(0, todo.getUrl());
			todo.setUrl(urlPart.toString());
			String wrapUrl = MessageServiceUtil.wrapSystemDomain(todo.getUrl(), type);
			todo.setUrl(wrapUrl);
		} else if (message != null && StringUtils.isNotBlank(message.getMobContentUrl())) {
			urlPart.insert(0, message.getMobContentUrl());
			message.setMobContentUrl(urlPart.toString());
			String wrapUrl = MessageServiceUtil.wrapSystemDomain(message.getMobContentUrl(), type);
			message.setMobContentUrl(wrapUrl);
		}
	}

	/**
	 * Reads the cached config-center value as a JSON array of objects holding appId, appSecret and
	 * switchDate. Returns null when the record is missing or its value is empty.
	 */
	private static JSONArray getChannelAppInfo() {
		JSONArray appInfos = null;
		QFilter filter = new QFilter("key", "=", YZJAPPIDCHANGEINFO);
		DynamicObject channelAppInfo = BusinessDataServiceHelper.loadSingleFromCache(CONFCENTER, VALUE,
				new QFilter[] { filter });
		if (channelAppInfo != null && !channelAppInfo.getString(VALUE).isEmpty()) {
			appInfos = JSONArray.parseArray(channelAppInfo.getString(VALUE));
		}
		return appInfos;
	}

	/**
	 * The action flags depend on the state: DEAL sends read 1, deal 1 and delete 0; DELETE sends
	 * delete 1 only; any other state sends an empty actiontype. The item is addressed by app id as
	 * sourcetype and sourceId as sourceitemid, for one openid.
	 */
	public static JSONObject updateToDoState(String appId, String appSecret, String sourceId, String openid,
			YzjToDoState todoState, String type) {
		JSONArray openids = new JSONArray();
		openids.add(openid);

		JSONObject stateData = new JSONObject();
		stateData.put("sourcetype", appId);
		stateData.put("sourceitemid", sourceId);
		stateData.put("openids", openids);

		JSONObject actiontype = new JSONObject();
		if (YzjToDoState.DEAL == todoState) {
			actiontype.put("read", 1);
			actiontype.put("deal", 1);
			actiontype.put("delete", 0);
		} else if (YzjToDoState.DELETE == todoState) {
			actiontype.put("delete", 1);
		}

		stateData.put("actiontype", actiontype);

		// 获取待办的URL
		String handleUrl = WfConfigurationUtil.getHandleTodoUrl(type, FLOWASSIST, null);
		// doPostWithToDoAuth takes the auth URL, eco main eid and eco secret from configuration
		// for this type before posting.
		JSONObject result = doPostWithToDoAuth(handleUrl, stateData, appId, appSecret, type);
		if (fail(result)) {
			throw new KDException(WFErrorCode.httpRequestWrongResponse(),
					new Object[] { result == null ? DOPOSTRESULTISNULL : result.toJSONString() });
		}

		return result;
	}

	/**
	 * Gateway variant. Each item is identified by a bizId made of sourceId and openid joined with
	 * no separator, so "1001" and "abc" give "1001abc". Auth uses the approval app id and key with
	 * the configured eid.
	 */
	public static JSONObject updateYzjUpToDoState(String appId, String sourceId, String openid, YzjToDoState todoState) {
		JSONObject bodyData = new JSONObject();
		bodyData.put(APPID, appId);
		List<String> bizIds = new ArrayList<String>(1);
		bizIds.add(sourceId + openid);
		bodyData.put("bizId", bizIds.toArray());

		String authUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(AUTHURL);
		String eid = WfConfigurationUtil.getLightAppEid(YUNZHIJIANEW, FLOWASSIST, null);
		String approveAppId = WfConfigurationUtil.getLightApprovalAppId(YUNZHIJIANEW, FLOWASSIST, null);
		String approveAppKey = WfConfigurationUtil.getLightApprovalAppKey(YUNZHIJIANEW, FLOWASSIST, null);
		String authorization = getYzjAccessToken(authUrl, approveAppId, approveAppKey, null, null, YUNZHIJIANEW, eid);

		// States other than DEAL and DELETE leave the path empty.
		String handleUrl = "";
		if (YzjToDoState.DEAL == todoState) {
			handleUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(YUNZHIJIAUPDEALURL);
		} else if (YzjToDoState.DELETE == todoState) {
			handleUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(YUNZHIJIAUPDELATEURL);
		}
		JSONObject result = doPsotWithToDoAuth(handleUrl, authorization, bodyData);
		if (failNew(result, todoState)) {
			throw new KDException(WFErrorCode.httpRequestWrongResponse(),
					new Object[] { result == null ? DOPOSTRESULTISNULL : result.toJSONString() });
		}
		return result;
	}

	/**
	 * 获取云之家直接查询该待办接口中的处理结果
	 * 
	 * @param sourceId
	 * @param openId
	 * @param appId
	 * @param appSecret
	 * @return
	 */
	public static JSONObject getCheckTodoResult(String sourceId, String openId, String appId, String appSecret,
			String type) {
		// Unlike updateToDoState, this body uses the singular key "openId" with a plain string.
		JSONObject stateData = new JSONObject();
		stateData.put("sourcetype", appId);
		stateData.put("sourceitemid", sourceId);
		stateData.put("openId", openId);

		// 获取检查待办的URL
		String handleUrl = WfConfigurationUtil.getCheckTodoUrl(type, FLOWASSIST, null);
		JSONObject result = doPostWithToDoAuth(handleUrl, stateData, appId, appSecret, type);
		// The raw response is logged before the success test so failed checks can be traced.
		logger.info(String.format("checkTodo result:%s-%s-%s", sourceId, result, openId));
		if (fail(result)) {
			throw new KDException(WFErrorCode.httpRequestWrongResponse(),
					new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
		}
		return result;
	}

	/**
	 * AccessToken改造
	 * 
	 * @param url
	 * @param data
	 * @param appId
	 * @param appSecret
	 * @param type
	 * @return
	 */
	private static JSONObject doPostWithToDoAuth(String url, JSONObject data, String appId, String appSecret,
			String type) {
		// Token path for callers that hold only an app id and secret: the auth URL, eco main eid
		// and eco secret come from configuration for the given type.
		JSONObject result = new JSONObject();

		String authUrl = WfConfigurationUtil.getAuthURL(type, FLOWASSIST, null);
		String mainEid = WfConfigurationUtil.getEcoMainEid(type, FLOWASSIST, null);
		String ecologySecret = WfConfigurationUtil.getEcoSecret(type, FLOWASSIST, null);
		String authorization = getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);

		// doPost
		Map<String, String> headers = new HashMap<String, String>();
		// 设置请求类型(header)
		headers.put(CONTENTTYPE, CHARSETTYPE);
		headers.put(ACCEPT, APPLICATIONJSON);

		// 拼接请求URL
		String newUrl = url + "?accessToken=" + authorization;
		result = doPost(newUrl, data, headers);

		return result;
	}

	/********************************* 【下面是云之家新版待办的处理方法】 ***************************/

	public static void initNewYzjTemplate(MessageContext ctx, ToDoInfo info) {
		// Sends the INIT template request once per configured app id and entity number. The local
		// msg_yzjtpl row is written only after the remote call succeeds, so a failed call leaves
		// no row and the next call retries.
		try {
			String appId = WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null);
			QFilter f1 = new QFilter("appid", "=", appId);
			QFilter f2 = new QFilter("entitynumber", "=", ctx.getEntityNumber());
			DynamicObject[] objs = BusinessDataServiceHelper.load(YUNZHIJIANEWTPL, "id", new QFilter[] { f1, f2 });

			// An existing row means the template was already initialized, so nothing is sent.
			if (objs.length <= 0) {
				JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, null, null, YzjToDoState.INIT);

				if (yzjBodyData == null) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(), new Object[] { "buildYzjNewBody is fail" });
				}
				JSONObject result = sendHttpRequest(yzjBodyData, YzjToDoState.INIT.getNumber());

				if (fail(result)) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),
							new Object[] { result != null ? result.toJSONString() : RESULTISNULL });

				}
				// Looked up through the command context, so this must run inside an engine
				// command.
				TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
				// 流程编码保存
				saveYzjTpl(appId, task.getEntityNumber(), task.getEntityName());
				logger.info("云之家模板初始化 is ok");
			}
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		}

	}

	/**
	 * Stores the app id, entity number and localized entity name with the same timestamp style for
	 * creation and modification.
	 */
	private static void saveYzjTpl(String appId, String entityNumber, ILocaleString entityName) {
		// 流程编码需本地化
		DynamicObject yzjtpl = ORM.create().newDynamicObject(YUNZHIJIANEWTPL);
		yzjtpl.set(APPID, appId);
		yzjtpl.set("entitynumber", entityNumber);
		yzjtpl.set("name", entityName);
		yzjtpl.set("createdate", new Date());
		yzjtpl.set("modifydate", new Date());
		SaveServiceHelper.save(new DynamicObject[] { yzjtpl });
	}

	public static JSONObject sendHttpRequest(JSONObject bodyData, String todoState) {
		JSONObject result = new JSONObject();

		// 接入地址的url（url）+参数
		String todoUrl = null;

		String approveAppId = WfConfigurationUtil.getLightApprovalAppId(YUNZHIJIANEW, FLOWASSIST, null);
		String approveAppKey = WfConfigurationUtil.getLightApprovalAppKey(YUNZHIJIANEW, FLOWASSIST, null);
		String eid = WfConfigurationUtil.getLightAppEid(YUNZHIJIANEW, FLOWASSIST, null);
		String authUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(AUTHURL);
		String appId = WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null);
		String appSecret = WfConfigurationUtil.getLightAppSecret(YUNZHIJIANEW, FLOWASSIST, null);

		String authorization = null;
		if (YzjToDoState.INIT.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPINITURL;
		} else if (YzjToDoState.CREATE.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPCREATURL;
		} else if (YzjToDoState.DEAL.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPDEALURL;
		} else if (YzjToDoState.DELETE.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPDELATEURL;
		} else if ("deleteprocess".equals(todoState)) {
			todoUrl = YUNZHIJIAUPDELETEPROCESSURL;
		} else if ("completeprocess".equals(todoState)) {
			todoUrl = YUNZHIJIAUPFINISHURL;
		} else if ("reset".equals(todoState)) {
			todoUrl = YUNZHIJIAUPRESETURL;
		} else if ("copysend".equals(todoState)) {
			todoUrl = YUNZHIJIAUPCOPYSENDURL;
		} else if ("copysendfinish".equals(todoState)) {
			todoUrl = YUNZHIJIAUPCOPYSENDFINISHURL;
		} else if (STR_SENDMESSAGETONOTIFYCENTER.equals(todoState)) {
			todoUrl = SENDMSGTONOTIFYCENTERURL;
			authorization = getYzjAccessToken(authUrl, appId, appSecret, null, null, YUNZHIJIA, eid);
		} else if ("dealMessage".equals(todoState)) {
			todoUrl = DEALMESSAGE;
			authorization = getYzjAccessToken(authUrl, appId, appSecret, null, null, YUNZHIJIA, eid);
		}
		// Every other state falls back to the approval app id and key with "yunzhijiaup"
		// team-scope auth.
		if (StringUtils.isBlank(authorization)) {
			authorization = getYzjAccessToken(authUrl, approveAppId, approveAppKey, null, null, YUNZHIJIANEW, eid);
		}
		result = doPsotWithToDoAuth(YunzhijiaToDoUtil.editYzjupUrlWithDomain(todoUrl), authorization, bodyData);

		return result;
	}

	public static void createNewYzjToDo(MessageContext ctx, ToDoInfo info) {
		// Gateway version of createUserToDo: fixed type "yunzhijiaup", one batched request built
		// from the first property, and missing openids only logged.
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
		boolean success = true;
		try {
			embellishTodoUrl(info, null, YUNZHIJIANEW);

			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, YzjToDoState.CREATE, YUNZHIJIANEW);
			List<String> userOpenIdList = new ArrayList<String>(yzjToDoProperties.size());
			List<String> userNameList = new ArrayList<String>(yzjToDoProperties.size());
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			if (!yzjToDoProperties.isEmpty()) {
				for (YzjToDoProperty todoProperty : yzjToDoProperties) {
					userOpenIdList.add(todoProperty.getOpenId());
					userNameList.add(todoProperty.getUserName());
					userIds.remove(Long.valueOf(todoProperty.getUserid()));
				}

				YzjToDoProperty todoProperty = yzjToDoProperties.get(0);

				info.getParams().put("businessKey", ctx.getBusinessKey());
				JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, todoProperty, userOpenIdList,
						YzjToDoState.CREATE);
				JSONObject result = sendHttpRequest(yzjBodyData, YzjToDoState.CREATE.getNumber());
				if (fail(result)) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),
							new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
				}

				if (!userIds.isEmpty()) {
					logger.info(String.format("用户[%s]数据库中缺少openid", userIds.toString()));
				}
			}
			logger.info("云之家createToDo is ok , url is:" + info.getUrl());
			addCreateTODOLog(ctx.getTaskId(), userNameList);
		} catch (Exception e) {
			success = false;
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null,
						YzjToDoState.CREATE, YUNZHIJIANEW);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties,
						YzjToDoState.CREATE, YUNZHIJIANEW);
			}
		}
	}

	/**
	 * Gateway version of updateUserToDo without the older-app replay. Its DEAL and DELETE openid
	 * errors are rewrapped by the catch below as a deal error.
	 */
	public static void updateNewYzjToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState) {
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
		boolean success = true;
		try {
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, YUNZHIJIANEW);
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			if (!yzjToDoProperties.isEmpty()) {
				for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
					JSONObject result;
					if (YUNZHIJIANEW.equals(yzjToDoProperty.getType())) {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, yzjToDoProperty, null, todoState);
						result = sendHttpRequest(yzjBodyData, todoState.getNumber());
					} else {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState,
								yzjToDoProperty.getType());
						result = sendHttpRequest(yzjToDoProperty, yzjBodyData, todoState,
								yzjToDoProperty.getType());
					}
					if (failNew(result, todoState)) {
						throw new KDException(WFErrorCode.httpRequestWrongResponse(),
								new Object[] { result == null ? DOPOSTRESULTISNULL : result.toJSONString() });
					}
					userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
				}
				logger.info(String.format("[%s-%s]更新云之家待办状态成功", info.getTaskId(), RequestContext.get().getTraceId()));
				if (!userIds.isEmpty()) {
					if (YzjToDoState.DEAL == todoState) {
						throw new WFMessageServiceException(new KDBizException(ResManager.loadKDString("待办变已办失败，用户没有openID。",
								YUNZHIJIACOMMONUTIL7, "bos-wf-engine", new Object[0])), WFErrorCode.yzjdealTodoError(), String.format(
										ResManager.loadKDString("待办变已办失败，用户%s缺少openId。", "YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]),
										userIds.toString()));
					} else {
						throw new WFMessageServiceException(new KDBizException(ResManager.loadKDString("删除待办失败，用户没有openID。",
								"YunzhijiaCommonUtil_10", "bos-wf-engine", new Object[0])), WFErrorCode.yzjdeleteTodoError(),String.format(
										ResManager.loadKDString("用户%s缺少openID，删除待办失败。", "YunzhijiaCommonUtil_11", "bos-wf-engine", new Object[0]),
										userIds.toString()));
					}
				}
			}
		} catch (Exception e) {
			success = false;
			throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState,
						YUNZHIJIANEW);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState,
						YUNZHIJIANEW);
			}
		}
	}

	public static void deleteProcess(Long processInstanceId, String type, String entityNumber) {
		if (!WfConfigurationUtil.isEnabled(YUNZHIJIANEW)) {
			return;
		}
		if (YUNZHIJIANEW.equals(type)) {
			try {

				// 删除待办属性表
				YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(processInstanceId);
				JSONObject bodyData = new JSONObject();
				bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
				// flowId is sent as a one-element array holding the entity number.
				bodyData.put(FLOWID, new String[] { entityNumber });
				logger.info(BODYDATAIS + bodyData.toString());
				JSONObject result = sendHttpRequest(bodyData, "deleteprocess");
				if (fail(result)) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),
							new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
				}
			} catch (Exception e) {
				throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
			}
		}
	}

	/**
	 * 流程结束通知，流程将不再接受操作指令
	 * 
	 * @param processInstanceId
	 * @param type
	 * @param entityNumber
	 */
	public static void completeProcess(Long processInstanceId, String type, String entityNumber) {
		// Same sequence as deleteProcess, posting to the finish path instead.
		if (!WfConfigurationUtil.isEnabled(YUNZHIJIANEW)) { return; }
		if (YUNZHIJIANEW.equals(type)) {
			try {
				// 删除待办属性表
				YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(processInstanceId);
				JSONObject bodyData = new JSONObject();
				bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
				bodyData.put(FLOWID, new String[] { entityNumber });
				logger.info(BODYDATAIS + bodyData.toString());
				JSONObject result = sendHttpRequest(bodyData, "completeprocess");
				if (fail(result)) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),
							new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
				}
			} catch (Exception e) {
				throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
			}
		}
	}

	@Deprecated
	public static boolean isNeeedReeset(Long taskId) {
		// True only when the process instance's current element is a UserTask and the task's own
		// definition node is the first node according to BpmnModelUtil; requires an active command
		// context.
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		FlowElement currentElement = task.getProcessInstance().getCurrentFlowElement();
		if (currentElement instanceof UserTask) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
					task.getProcessInstanceId());
			UserTask userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
			return BpmnModelUtil.isFirstNodeByModel(userTask);
		}
		return false;
	}

	// 重置流程接入状态
	public static void resetNewYzj(String processInstanceId) {
		// Unlike deleteProcess, flowId carries the process instance id, and failures are wrapped
		// in WFException.
		try {
			JSONObject bodyData = new JSONObject();
			bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
			bodyData.put(FLOWID, new String[] { processInstanceId });
			logger.info(BODYDATAIS + bodyData.toString());
			JSONObject result = sendHttpRequest(bodyData, "reset");
			if (fail(result)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
			}
		} catch (Exception e) {
			throw new WFException(e.getMessage(), e);
		}
	}

	@Deprecated
	public static void copySendYunzhijiaUp(MessageInfo messageInfo, MessageContext ctx) {

		// Users without an openid are skipped, so they receive no copy and no error is raised.
		List<String> openIds = new ArrayList<String>();
		List<MessageUser> messageUsers = YunzhijiaToDoUtil.getMessageUsers(messageInfo.getUserIds());

		for (MessageUser messageUser : messageUsers) {
			if (WfUtils.isNotEmpty(messageUser.getOpenId())) {
				openIds.add(messageUser.getOpenId());
			}
		}

		int len = messageUsers.size();

		for (int i = 0; i < len; i++) {
			MessageUser user = messageUsers.get(i);
		}
		copySendYunzhijiaUp(messageInfo, openIds);
	}
	
	public static void copySendYunzhijiaUp(MessageInfo messageInfo, List<String> openIds) {
		try {
			// The originating MessageContext travels as a JSON string in the "messageContext"
			// param and must be present.
			MessageContext ctx = SerializationUtils.fromJsonString(
					(String) messageInfo.getParams().get("messageContext"), MessageContext.class);
			// Falls back to the historic task, so copies can still be sent after the task is
			// finished.
			DynamicObject taskDynobj = getTask(ctx.getTaskId());
			JSONObject bodyData = new JSONObject();
			String appId = WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null);
			// 花苞（网页）
			bodyData.put("webLink", MessageServiceUtil.getReplacedUrl(messageInfo.getContentUrl(), YUNZHIJIANEW));
			// 花苞（移动）
			bodyData.put("mobileLink", messageInfo.getMobContentUrl());
			// 花苞流程网页跳转链接
			String flowLink = YunzhijiaToDoUtil.getMyInitiatedUrl(taskDynobj.getLong("processinstanceid"), appId);
			// 替换流程链接域名
			String replacedUrl = MessageServiceUtil.getReplacedUrl(flowLink, YUNZHIJIANEW);
			bodyData.put("webFlowLink", replacedUrl);
			// 花苞流程移动跳转链接
			bodyData.put("mobileFlowLink", replacedUrl);

			// 应用标识
			bodyData.put(APPID, appId);

			// 抄送人信息
			JSONArray copyArray = new JSONArray();
			// Each recipient gets its own bizId, the message id joined with the openid, so a later
			// read mark can address it.
			for (String openId : openIds) {
				JSONObject json = new JSONObject();
				json.put("bizId", messageInfo.getId() + openId);
				json.put("copyTo", openId);
				copyArray.add(json);
			}
			bodyData.put("copy", copyArray);

			// 流程编码
			bodyData.put("typeId", ctx.getEntityNumber());
			// 紧急度
			bodyData.put("urgency", YunzhijiaToDoUtil.getTransformUrgency(taskDynobj.getInt("priority")));
			bodyData.put(FLOWID, String.valueOf(ctx.getBusinessKey()));
			// 待办标题
			bodyData.put("title", messageInfo.getTitle());
			// 单据编号
			bodyData.put("serialNo", taskDynobj.get("billno"));
			// 流程主要信息
			bodyData.put("field",
					YunzhijiaToDoUtil.getMainFieldValue(ctx.getEntityNumber(), ctx.getBusinessKey(),
							(String) messageInfo.getParams().get("lang")));

			// 创建人
			List<Long> list = new ArrayList<Long>(1);
			Long creatorId = taskDynobj.getLong("starterid");
			list.add(creatorId);
			List<MessageUser> createUser = YunzhijiaToDoUtil.getMessageUsers(list);
			// Without a creator openid the whole copy is skipped and only logged; no exception is
			// raised.
			if (createUser.isEmpty() || StringUtils.isBlank(createUser.get(0).getOpenId())) {
				logger.info(String.format("用户[%s]数据库中缺少openid", new Object[] { creatorId }));
				return;
			}
			String creatorOpenId = createUser.get(0).getOpenId();
			bodyData.put("creator", creatorOpenId);
			bodyData.put("creatorOrgId", YunzhijiaToDoUtil.getYzjOrgIdByUserId(creatorId));
			// 时效
			double expireTime = YunzhijiaToDoUtil.getTaskExpireTime(taskDynobj.getDate("createdate"),
					taskDynobj.getDate("duedate"));
			// A positive expiry is rounded up in 60000 units, so 90000 gives 1.5 and then 2. Zero
			// or negative leaves ttl out.
			if (expireTime > 0) {
				bodyData.put("ttlType", "standard");
				bodyData.put("ttl", Integer.valueOf((int) Math.ceil(expireTime / 60000)));
			}
			// 当前节点key
			bodyData.put("activityId", taskDynobj.get("taskdefinitionkey"));
			// 当前节点名称
			bodyData.put("activityName", messageInfo.getParams().get("activityName"));

			JSONObject result = sendHttpRequest(bodyData, "copysend");
			if (fail(result)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
			}
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
		}
	}

	/**
	 * Prefers the active task; throws when neither an active nor a historic task exists for the
	 * id.
	 */
	private static DynamicObject getTask(Long taskId) {
		WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
		TaskEntity task = (TaskEntity) service.getTaskService().getTask(taskId);
		DynamicObject taskDynobj = null;
		if (null == task) {
			HistoricTaskInstanceEntityImpl hisTask = (HistoricTaskInstanceEntityImpl) service.getTaskService()
					.getHistoricTask(taskId);
			if (null == hisTask) {
				throw new WFMessageServiceException(null, WFErrorCode.emptyErrorCode(), "task is null");
			}
			taskDynobj = hisTask.getDynamicObject();
		} else {
			taskDynobj = task.getDynamicObject();
		}
		return taskDynobj;
	}

	/**
	 * Only runs when the "yunzhijiaup" channel is enabled. All failures are logged and never
	 * propagate to the caller.
	 */
	public static void setCopyMsgRead(Object[] msgIds) {
		if (WfConfigurationUtil.isEnabled(YUNZHIJIANEW)) {
			logger.info("云之家标记抄送已读 copysend : " + Arrays.toString(msgIds));
			try {
				JSONObject bodyData = new JSONObject();
				bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
				bodyData.put("bizId", msgIds);
				logger.info(BODYDATAIS + bodyData.toString());
				JSONObject result = sendHttpRequest(bodyData, "copysendfinish");
				// 已标记为已读
				if (fail(result)
						&& (result == null || !String.valueOf(result.get("errorCode")).equals("1301002"))) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),
							new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
				}
			} catch (Exception e) {
				logger.info("云之家标记抄送已读失败 ： " + e.getMessage());
			}
		}
	}
	
	/**
	 * Builds a notify-center body for the given openids. The tag is "alarm" for alarm and warning
	 * messages and "notify" for anything else. Any failure is rethrown with the full stack trace
	 * text.
	 */
	public static void sendMessageToNoticeCenter(String eid, List<String> userOpenIds, MessageInfo message, String type) {
		try {
			logger.info("云之家发送消息到通知中心的移动端链接是：" + message.getMobContentUrl());
			JSONObject bodyData = new JSONObject();
			String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
			bodyData.put(APPID, appId);
			bodyData.put("sourceId", message.getId());
			// The title is the public account name in the message's language, falling back as
			// getPubaccName describes.
			bodyData.put("title", getPubaccName(message.getParams().get("lang"), type));
			if (StringUtils.isNotBlank(message.getMobContentUrl())) {
				bodyData.put("url", message.getMobContentUrl());
			}
			bodyData.put("headImg", WfConfigurationUtil.getPubAppIcon(type, FLOWASSIST, null));
			bodyData.put("content", message.getContent());
			bodyData.put("itemtitle", message.getTitle());
			JSONArray params = new JSONArray();
			for (String openId : userOpenIds) {
				JSONObject someOneAndTheStatus = new JSONObject();
				someOneAndTheStatus.put("openId", openId);
				params.add(someOneAndTheStatus);
			}
			bodyData.put("params", params);
			bodyData.put("sync", true);
			String tagId;
			if ("alarm".equals(message.getType()) || "warning".equals(message.getType())) {
				tagId = "alarm";
			} else {
				tagId = "notify";
			}
			bodyData.put("tagId", tagId);
			bodyData.put("todoType", Integer.valueOf(0));

			JSONObject result = new JSONObject();
			if (YUNZHIJIANEW.equals(type)) {
				result = sendHttpRequest(bodyData, STR_SENDMESSAGETONOTIFYCENTER);
			}
			if (fail(result)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.httpRequestWrongResponse(),
					new Object[] { WfUtils.getExceptionStacktrace(e) });
		}
	}

	/**
	 * Marks one user's message as read and dealt, without deleting it, using the light-app
	 * credentials.
	 */
	public static void dealMessage(String userOpenId, MessageInfo message, String type) {

		try {
			JSONObject bodyData = new JSONObject();
			String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
			bodyData.put("sourcetype", appId);
			bodyData.put("sourceitemid", message.getId());

			JSONArray userOpenIdArray = new JSONArray();
			userOpenIdArray.add(userOpenId);
			bodyData.put("openids", userOpenIdArray);

			JSONObject actiontype = new JSONObject();
			actiontype.put("read", 1);
			actiontype.put("deal", 1);
			actiontype.put("delete", 0);
			bodyData.put("actiontype", actiontype);
			bodyData.put("sync", true);

			JSONObject result = new JSONObject();
			if (YUNZHIJIANEW.equals(type)) {
				result = sendHttpRequest(bodyData, STR_SENDMESSAGETONOTIFYCENTER);
			}

			result = sendHttpRequest(bodyData, "dealMessage");
			if (fail(result)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						new Object[] { result != null ? result.toJSONString() : RESULTISNULL });
			}
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.emptyErrorCode(), e.getMessage());
		}

	}

	/**
	 * 修饰（内容、标题、待办标题）
	 * 
	 * @param info
	 * @param map
	 * @param type
	 * @param messageContext
	 */
	public static void wrapContent(ToDoInfo info, Map<String, Object> map, String type,
			Map<String, Object> messageContext) {
		// Does nothing for an empty map. Otherwise the map must hold a boolean under isTemplate,
		// because the cast unboxes it and a missing value would throw.
		if (!map.isEmpty()) {
			boolean isTemplate = (boolean) map.get(ISTEMPLATE);
			if (isTemplate) {
				LocaleString toDoTitle = new LocaleString();
				if (null == map.get(TODOTITLE)) {
					// 获取公众号名称
					String flowassist = getPubaccName(info.getParams().get("lang"), type);
					if (WfUtils.isNotEmpty(flowassist)) {
						toDoTitle = (LocaleString) WfUtils.getMultiLangValue(flowassist);
						info.setToDoTitle(toDoTitle);
					}
				}
			} else {
				// For non-templates, entityname and subject are JSON strings of LocaleString. They
				// become the prefixed title and the content.
				if (!messageContext.isEmpty()) {
					Object entityName = messageContext.get(ENTITYNAME);
					if (entityName != null) {
						LocaleString title = rebuildTitle(
								SerializationUtils.fromJsonString((String) entityName, LocaleString.class));
						if (WfUtils.isNotEmpty(title)) {
							info.setToDoTitle(title);
						}
					}

					Object subject = messageContext.get(SUBJECT);
					if (subject != null) {
						info.setToDoContent(
								SerializationUtils.fromJsonString((String) subject, LocaleString.class));
					}
				}
			}
		}
	}

	/**
	 * The configured name is either plain text, used as is, or JSON mapping languages to names.
	 * For {"zh_CN":"A","GLang":"B"} with lang "en_US", no entry matches, so the "GLang" value "B"
	 * is returned. An unset name yields "".
	 */
	private static String getPubaccName(Object lang, String type) {
		String pubAppName = "";
		String pan = WfConfigurationUtil.getPubAppName(type, FLOWASSIST, null);
		if (WfUtils.isNotEmpty(pan)) {
			if (WfUtils.isJSONFormat(pan)) {
				JSONObject name = JSONObject.parseObject(pan);
				// 获取 params的lang值
				if (lang != null && WfUtils.isNotEmpty((String) lang)
						&& WfUtils.isNotEmpty(name.getString((String) lang))) {
					pubAppName = name.getString((String) lang);
				}

				if (WfUtils.isEmpty(pubAppName)) {
					pubAppName = name.getString("GLang");
				}
			} else {
				pubAppName = pan;
			}
		}
		return pubAppName;
	}

	/**
	 * Prefixes every language entry with that language's prompt text, so if the prompt for zh_CN
	 * is "请处理:" and the name is "X", the title becomes "请处理:X". An empty input yields an empty
	 * LocaleString.
	 */
	public static LocaleString rebuildTitle(LocaleString entityName) {
		LocaleString title = new LocaleString();
		if (WfUtils.isNotEmpty(entityName)) {
			ILocaleString titlePrefix = WfUtils.getPromptWordLocaleString("请处理:", "YunzhijiaServiceHandler_13",
					"bos-wf-engine");
			for (String key : entityName.keySet()) {
				title.setItem(key, WfUtils.getEmptyStringValue(titlePrefix, key) + entityName.get(key));
			}
		}
		return title;
	}

}
