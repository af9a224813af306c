/*
 * Builds, sends the data for, and records to-do items pushed to an external to-do service, for
 * both the older light-app channel and the "yunzhijiaup" channel. transformToDo turns a workflow
 * to-do into one YzjToDoProperty per recipient: it reuses rows saved in the msg_yzjtodo entity,
 * and for new users it reads channel configuration and user open ids. buildYzjBodyData and
 * buildYzjNewBodyData turn those properties into JSON request bodies for create, deal, delete,
 * check and template-init actions. updateYzjTodoState then writes the send outcome back to
 * msg_yzjtodo, so a later call for the same task and users finds the stored rows. The rebuild
 * methods split one message or to-do into copies grouped by each recipient's language before any
 * of this runs.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoResult;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class YunzhijiaToDoUtil {

	private static Log logger = LogFactory.getLog(YunzhijiaToDoUtil.class);

	/**
	 * 配置云之家待办状态对象结构
	 */

	private static final String MSGYZJTODO = "msg_yzjtodo";
	/**
	 * Column names of the msg_yzjtodo state entity; the same names are used when loading, updating
	 * and building rows, so a rename must change every use at once.
	 */
	private static final String TASKID = "taskid";
	private static final String USERID = "userid";
	private static final String MSGSTATE = "msgstate";
	private static final String MODIFYDATE = "modifydate";
	private static final String MSGRESULT = "msgresult";

	private static final String TITLE = "title";
	/**
	 * Param key under which the rebuild methods store the localized activity name, later read into
	 * the "activityName" body field.
	 */
	private static final String ACTIVITYNAME = "activityName";

	/**
	 * Query-string fragments appended after a URL that already has a "?" part, which is why each
	 * starts with "&".
	 */
	private static final String ACCOUNTIDPART = "&accountId=";
	private static final String APPIDPART = "&appId=";
	private static final String ISQUICKAGREE = "isquickagree";
	private static final String VALUE = "value";

	/**
	 * Returns one property per recipient who has a stored state row or an open id. Recipients
	 * without either are silently dropped, because getMessageUsers skips users with a blank open
	 * id.
	 */
	public static List<YzjToDoProperty> transformToDo(MessageContext ctx, ToDoInfo todoInfo, YzjToDoState state, String type) {
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<YzjToDoProperty>();
		// The stored row carries the full endpoint configuration, so rows rebuilt from it keep the
		// URLs and secrets that were saved with the row, not the current configuration.
		String selectFields = "id, userid, username, openid, type, eid, ecosecret, appid, appsecret, authurl, createurl, checkurl, dealurl";
		DynamicObject[] yzjTodoStates = null;
		// clone userid list
		List<Long> userIds = cloneUserList(todoInfo.getUserIds());
		// 读取出已记录的待办，按记录重新构造
		QFilter f1 = new QFilter(TASKID, "=", todoInfo.getTaskId());
		// Filters on the caller's list, not the copy, so every requested user's stored row is
		// found.
		QFilter f2 = new QFilter(USERID, "in", todoInfo.getUserIds());
		yzjTodoStates = BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[] { f1, f2 });

		if (yzjTodoStates != null && yzjTodoStates.length != 0) {
			for (DynamicObject yzjtodoState : yzjTodoStates) {
				// Uses the type saved on the row, not the type argument, so an existing to-do
				// keeps the channel it was created under.
				YzjToDoProperty yzjTodoProperty = buildYzjToDoProperty(ctx, todoInfo, null, yzjtodoState.getString("type"), state, yzjtodoState);
				yzjToDoProperties.add(yzjTodoProperty);
				// Long.valueOf makes this remove(Object) rather than remove(int index). For
				// example, with userid "42" it removes the element 42 and not the element at
				// position 42.
				userIds.remove(Long.valueOf(yzjtodoState.getString(USERID)));
			}
		}

		// 未记录过的用户
		if (userIds.size() != 0) {
			// Only users with no stored row reach here; they are resolved to open ids and built
			// from live configuration.
			List<YzjToDoProperty> otherYzjToDoProperties = wrapYzjToDo(ctx, todoInfo, userIds, null, state, type);
			if (otherYzjToDoProperties.size() != 0) {
				yzjToDoProperties.addAll(otherYzjToDoProperties);
			}
		}

		return yzjToDoProperties;
	}

	/**
	 * Two kinds of source can be given: user ids that are not yet in the state table, which get
	 * fresh properties from configuration, and stored rows to retry, which are rebuilt as saved.
	 * Either list may be null or empty; the result then holds only the other kind.
	 */
	private static List<YzjToDoProperty> wrapYzjToDo(MessageContext ctx, ToDoInfo todoInfo, List<Long> userNotTable, List<DynamicObject> canRetryTodoList, YzjToDoState state, String type) {

		List<YzjToDoProperty> yzjTodoProperties = new ArrayList<YzjToDoProperty>();

		if (userNotTable != null && userNotTable.size() != 0) {
			// Users without an open id are already filtered out, so the result can be shorter than
			// userNotTable.
			List<MessageUser> messageUsers = getMessageUsers(userNotTable);
			for (int i = 0; i < messageUsers.size(); i++) {
				// build yzj todo property;
				yzjTodoProperties.add(buildYzjToDoProperty(ctx, todoInfo, messageUsers.get(i), type, state, null));
			}
		}

		if (canRetryTodoList != null && canRetryTodoList.size() != 0) {
			for (DynamicObject retryTodoState : canRetryTodoList) {
				yzjTodoProperties.add(buildYzjToDoProperty(ctx, todoInfo, null, type, state, retryTodoState));
			}
		}
		return yzjTodoProperties;
	}

	/**
	 * Exactly one of messageUser and retryTodoState is expected to be non-null. With a user, the
	 * endpoints come from channel configuration for the given type; otherwise every field except
	 * task and process instance ids is copied from the stored row, including its id, so saving it
	 * updates that row.
	 */
	private static YzjToDoProperty buildYzjToDoProperty(MessageContext ctx, ToDoInfo todoInfo, MessageUser messageUser, String type, YzjToDoState todoState, DynamicObject retryTodoState) {
		YzjToDoProperty yzjTodo = new YzjToDoProperty();
		if (messageUser != null) {
			yzjTodo.setUserid(String.valueOf(messageUser.getUserId()));
			yzjTodo.setUserName(messageUser.getUserName());
			yzjTodo.setOpenId(messageUser.getOpenId());
			yzjTodo.setTaskId(String.valueOf(todoInfo.getTaskId()));
			yzjTodo.setProcinstid(String.valueOf(ctx.getProcessInstanceId()));
			yzjTodo.setType(type);
			// The plain "yunzhijia" type stores empty eid and eco secret; every other type reads
			// them from its channel configuration.
			if ("yunzhijia".equals(type)) {
				yzjTodo.setEid("");
				yzjTodo.setEcoSecret("");
			} else {
				yzjTodo.setEid(WfConfigurationUtil.getEcoMainEid(type, "flowassist", null));
				yzjTodo.setEcoSecret(WfConfigurationUtil.getEcoSecret(type, "flowassist", null));
			}

			yzjTodo.setAuthUrl(WfConfigurationUtil.getAuthURL(type, "flowassist", null));
			yzjTodo.setAppId(WfConfigurationUtil.getLightAppId(type, "flowassist", null));
			yzjTodo.setCheckUrl(WfConfigurationUtil.getCheckTodoUrl(type, "flowassist", null));
			yzjTodo.setHandleUrl(WfConfigurationUtil.getHandleTodoUrl(type, "flowassist", null));
			yzjTodo.setAppSecret(WfConfigurationUtil.getLightAppSecret(type, "flowassist", null));
			yzjTodo.setCreateUrl(WfConfigurationUtil.getGenerateTodoUrl(type, "flowassist", null));

		} else {
			// Setting the id from the row is what lets a later save overwrite the existing state
			// row instead of inserting a duplicate.
			yzjTodo.setId(retryTodoState.getLong("id"));
			yzjTodo.setUserid(retryTodoState.getString(USERID));
			// username is a localized field; only the value for the current locale is kept on the
			// property.
			yzjTodo.setUserName(retryTodoState.getLocaleString("username").getLocaleValue());
			yzjTodo.setOpenId(retryTodoState.getString("openid"));
			yzjTodo.setTaskId(String.valueOf(todoInfo.getTaskId()));
			yzjTodo.setProcinstid(String.valueOf(ctx.getProcessInstanceId()));
			yzjTodo.setType(retryTodoState.getString("type"));
			yzjTodo.setEcoSecret(retryTodoState.getString("ecosecret"));
			yzjTodo.setEid(retryTodoState.getString("eid"));
			yzjTodo.setAppId(retryTodoState.getString("appid"));
			yzjTodo.setAppSecret(retryTodoState.getString("appsecret"));
			yzjTodo.setAuthUrl(retryTodoState.getString("authurl"));
			yzjTodo.setCreateUrl(retryTodoState.getString("createurl"));
			yzjTodo.setCheckUrl(retryTodoState.getString("checkurl"));
			yzjTodo.setHandleUrl(retryTodoState.getString("dealurl"));
		}
		return yzjTodo;
	}

	/**
	 * Resolves the display title for the to-do from the channel's configured app name. The value
	 * is either plain text, used as is, or a JSON object keyed by language. In that case the
	 * "lang" param picks the entry, with the "GLang" entry as fallback. Returns an empty string
	 * when nothing is configured.
	 */
	private static String getPubaccName(ToDoInfo todoInfo, String type) {
		String pubAppName = "";
		String pan = WfConfigurationUtil.getPubAppName(type, "flowassist", null);
		if (WfUtils.isNotEmpty(pan)) {
			// 判断应用名称的格式是否为JSON，否则直接作为名称
			if (WfUtils.isJSONFormat(pan)) {
				JSONObject name = JSONObject.parseObject(pan);
				// 如果指定了语言则按照该语言取，否则按照默认
				if (todoInfo.getParams().containsKey("lang")) {
					String lang = (String) todoInfo.getParams().get("lang");
					if (WfUtils.isNotEmpty(name.getString(lang))) {
						pubAppName = name.getString(lang);
					}
				}
				// Runs both when no lang param exists and when the requested language has no name,
				// so either case falls back to the default entry.
				if (WfUtils.isEmpty(pubAppName)) {
					pubAppName = name.getString("GLang");// 获取默认语言的名称
				}
			} else {
				pubAppName = pan;
			}
		}
		return pubAppName;
	}

	/**
	 * Only CREATE, DEAL, DELETE and CHECK fill the body; any other state returns an empty JSON
	 * object. For CREATE all recipients go in one request through opendIds, while DEAL, DELETE and
	 * CHECK address only the single open id stored on yzjToDoProperty.
	 */
	public static JSONObject buildYzjBodyData(ToDoInfo todoInfo, YzjToDoProperty yzjToDoProperty, List<String> opendIds, YzjToDoState state, String type) {

		JSONObject bodyData = new JSONObject();
		if (YzjToDoState.CREATE == state) {
			bodyData.put("appId", yzjToDoProperty.getAppId());
			bodyData.put("sourceId", yzjToDoProperty.getTaskId());
			// The channel's app name is used as the to-do title; the task's own title goes into
			// "itemtitle" below.
			bodyData.put(TITLE, YunzhijiaToDoUtil.getPubaccName(todoInfo, type));
			bodyData.put("url", todoInfo.getUrl());
			bodyData.put("headImg", WfConfigurationUtil.getPubAppIcon(type, "flowassist", null));

			Map<String, Object> todoInfoParams = todoInfo.getParams();
			// An absent isBizTask param counts as false; a present value must be a Boolean or the
			// cast fails.
			boolean isBizTask = todoInfoParams.get("isBizTask") == null ? false : (boolean) todoInfoParams.get("isBizTask");

			// The quick-approve link is added only when all three hold: not a business task, quick
			// approval allowed for this channel and task, and the to-do kind wants one (see
			// isNeedPassUrl).
			if (!isBizTask && isQuickApprove(todoInfo, type) && isNeedPassUrl(todoInfo)) {
				String domain = UrlService.getDomainContextUrl();
				StringBuilder purl = new StringBuilder(domain);
				// Adds a separator only when the domain lacks a trailing slash. For example, a
				// domain ending in "/ierp" becomes ".../ierp/kapi/..." and one ending in "/ierp/"
				// is not doubled.
				if (!domain.trim().endsWith("/")) {
					purl.append("/");
				}
				purl.append("kapi/app/wf/batchAgreeTask?accountId=");
				purl.append(RequestContext.get().getAccountId());

				String url = MessageServiceUtil.wrapSystemDomain(purl.toString(), type);
				logger.debug("taskId=" + todoInfo.getTaskId() + " yunzhijia fast deal todo passUrl=" + url);

				bodyData.put("passUrl", url);
			}
			bodyData.put("senderId", null);
			bodyData.put("itemtitle", todoInfo.getTitle());
			bodyData.put("content", todoInfo.getContent());

			// A single status object is shared by every entry in params; each recipient starts
			// with the same read and done flags.
			JSONObject status = new JSONObject();
			status.put("READ", Integer.valueOf(0));
			status.put("DO", Integer.valueOf(0));

			JSONArray params = new JSONArray();
			// params 可以是多个openId关联一个status
			for (String openId : opendIds) {
				JSONObject someOneAndTheStatus = new JSONObject();
				someOneAndTheStatus.put("openId", openId);
				someOneAndTheStatus.put("status", status);
				params.add(someOneAndTheStatus);
			}
			bodyData.put("params", params);

			bodyData.put("sync", Boolean.valueOf(true));
		} else if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
			// Deal and delete reuse the app id and task id sent at creation as the source
			// identifiers, so the service can match the earlier item.
			bodyData.put("sourcetype", yzjToDoProperty.getAppId());
			bodyData.put("sourceitemid", yzjToDoProperty.getTaskId());
			// for delete one openid is ok
			bodyData.put("openids", turnToJSONArray(yzjToDoProperty.getOpenId()));

			JSONObject actiontype = new JSONObject();
			// Deal marks the item read and handled without deleting it; delete sends only its own
			// delete flag.
			if (YzjToDoState.DEAL == state) {
				actiontype.put("read", Integer.valueOf(1));
				actiontype.put("deal", Integer.valueOf(1));
				actiontype.put("delete", Integer.valueOf(0));
			} else {
				actiontype.put("delete", Integer.valueOf(2));
			}
			bodyData.put("actiontype", actiontype);
			bodyData.put("sync", Boolean.valueOf(true));

		} else if (YzjToDoState.CHECK == state) {
			// A check request asks about one recipient, so it sends a single openId string rather
			// than an array.
			bodyData.put("sourcetype", yzjToDoProperty.getAppId());
			bodyData.put("sourceitemid", yzjToDoProperty.getTaskId());
			bodyData.put("openId", yzjToDoProperty.getOpenId());
		}

		return bodyData;
	}

	/***
	 * 是否需要快捷审批的链接
	 * 
	 * @param info
	 * @return
	 */
	public static boolean isNeedPassUrl(final ToDoInfo info) {
		// Defaults to true; either a coordinate-type to-do or a "UserTask" category turns the link
		// off, and empty values leave the default.
		boolean needPassUrl = true;
		if (WfUtils.isNotEmpty(info.getTodoType())) {
			if (info.getTodoType().equals(MessageTypeEnum.COORDINATE.getNumber())) {
				needPassUrl = false;
			}
		}
		if (WfUtils.isNotEmpty(info.getCategory())) {
			if (info.getCategory().equals("UserTask")) {
				needPassUrl = false;
			}
		}
		return needPassUrl;
	}

	/**
	 * Wraps a single open id in a JSON array, since deal and delete bodies expect a list of open
	 * ids.
	 */
	private static JSONArray turnToJSONArray(String userOpenId) {
		JSONArray array = new JSONArray();
		array.add(userOpenId);
		return array;
	}

	/**
	 * 保存待办状态表单 第一个参数 成功待办列表 第二个参数 失败待办列表
	 *
	 * @param successTodoProperties
	 * @param failTodoProperties
	 */
	public static void updateYzjTodoState(Long pId, ToDoInfo todoInfo, List<YzjToDoProperty> successTodoProperties, List<YzjToDoProperty> failTodoProperties, YzjToDoState state, String type) {
		// Success is all-or-nothing here: any non-empty success list counts as success for every
		// stored row updated below, whatever the failure list holds.
		boolean success = successTodoProperties != null && !successTodoProperties.isEmpty();
		// 创建：有成功的待办时保存成功和失败的待办
		// 处理/检查：根据taskId和userId查询已记录的待办，有则更新待办状态和结果，没有则新加
		// 删除：成功则删除记录，失败则更新或新加记录
		if (YzjToDoState.CREATE == state) {
			// A create with no successes saves nothing, so failed creates leave no row behind, and
			// the next transformToDo builds them fresh again.
			if (success) {
				saveYzjTodoState(pId, todoInfo.getTaskId(), successTodoProperties, failTodoProperties, state, type);
			}
		} else if (YzjToDoState.DEAL == state || YzjToDoState.CHECK == state) {
			// 修改待办状态
			QFilter f1 = new QFilter(TASKID, "=", todoInfo.getTaskId());
			QFilter f2 = new QFilter(USERID, "in", todoInfo.getUserIds());
			DynamicObject[] todoStates;
			String selectFields = "id, userid, msgstate, msgresult, retries, modifydate";
			todoStates = BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[] { f1, f2 });
			// With no stored rows, new rows are inserted from both lists, each marked with its own
			// result.
			if (todoStates == null || todoStates.length == 0) {
				// add todo state
				saveYzjTodoState(pId, todoInfo.getTaskId(), successTodoProperties, failTodoProperties, state, type);
			} else {
				for (DynamicObject todoState : todoStates) {
					// Every matching row gets the same state and result; the per-user split
					// between the success and failure lists is not applied to existing rows.
					todoState.set(MSGSTATE, state.getNumber());
					todoState.set(MODIFYDATE, new Date());
					if (success) {
						todoState.set(MSGRESULT, YzjToDoResult.SUCCESS.getNumber());
					} else {
						todoState.set(MSGRESULT, YzjToDoResult.FAIL.getNumber());
					}
				}
				SaveServiceHelper.save(todoStates);
			}
			// Logged for both deal and check, not only for create.
			logger.debug("save yunzhijia create todo state is ok");
		} else if (YzjToDoState.DELETE == state) {
			QFilter f1 = new QFilter(TASKID, "=", todoInfo.getTaskId());
			QFilter f2 = new QFilter(USERID, "in", todoInfo.getUserIds());
			DynamicObject[] yzjTodoStates;
			String selectFields = "id, userid, msgstate, msgresult, retries, modifydate";
			yzjTodoStates = BusinessDataServiceHelper.load(MSGYZJTODO, selectFields, new QFilter[] { f1, f2 });
			List<Long> deleteSuccessIds = new ArrayList<Long>();
			List<DynamicObject> failDeleteTodo = new ArrayList<DynamicObject>();
			// Nothing stored and a successful delete means there is nothing left to record; only a
			// failed delete leaves a row so it can be found again later.
			if (yzjTodoStates == null || yzjTodoStates.length == 0) {
				// if no message and the delete is fail
				if (!success) {
					saveYzjTodoState(pId, todoInfo.getTaskId(), null, failTodoProperties, state, type);
				}
			} else {
				for (DynamicObject todoState : yzjTodoStates) {
					// A successful delete removes the rows by id. A failed one keeps them with
					// state DELETE and result FAIL.
					if (success) {
						deleteSuccessIds.add(Long.valueOf(todoState.getLong("id")));
					} else {
						todoState.set(MSGSTATE, state.getNumber());
						todoState.set(MSGRESULT, YzjToDoResult.FAIL.getNumber());
						todoState.set(MODIFYDATE, new Date());
						failDeleteTodo.add(todoState);
					}
				}
			}

			if (deleteSuccessIds.size() > 0) {
				DeleteServiceHelper.delete(MSGYZJTODO, new QFilter[] { new QFilter("id", "in", deleteSuccessIds) });
				logger.debug("delete yzj todo state is success");
			}
			if (failDeleteTodo.size() != 0) {
				SaveServiceHelper.save(failDeleteTodo.toArray(new DynamicObject[0]));
				logger.debug("update yzj delete todo state is success");
			}
		}
	}

	/**
	 * Builds one row per property, successes first and then failures, and saves them in one call.
	 * With both lists null or empty it saves an empty array.
	 */
	private static void saveYzjTodoState(Long pId, Long taskId, List<YzjToDoProperty> successTodoProperties, List<YzjToDoProperty> failTodoProperties, YzjToDoState todoState, String type) {
		List<DynamicObject> dynamicList = new ArrayList<DynamicObject>();
		if (successTodoProperties != null && successTodoProperties.size() > 0) {
			for (int i = 0; i < successTodoProperties.size(); i++) {
				YzjToDoProperty successTodo = successTodoProperties.get(i);
				dynamicList.add(buildYzjTodoState(pId, taskId, successTodo, todoState, type, YzjToDoResult.SUCCESS));
			}
		}
		if (failTodoProperties != null && failTodoProperties.size() > 0) {
			for (int j = 0; j < failTodoProperties.size(); j++) {
				YzjToDoProperty errorTodo = failTodoProperties.get(j);
				dynamicList.add(buildYzjTodoState(pId, taskId, errorTodo, todoState, type, YzjToDoResult.FAIL));
			}
		}
		SaveServiceHelper.save(dynamicList.toArray(new DynamicObject[0]));
	}

	private static DynamicObject buildYzjTodoState(Long pId, Long tId, YzjToDoProperty todo, YzjToDoState todoState, String type, YzjToDoResult result) {
		DynamicObject yzjtodoState = ORM.create().newDynamicObject(MSGYZJTODO);
		// Properties built from live configuration carry no id, while retried ones carry the
		// stored row's id, so the save either inserts or overwrites.
		yzjtodoState.set("id", todo.getId());
		yzjtodoState.set(USERID, todo.getUserid());

		ILocaleString username = new LocaleString();
		username.setLocaleValue(todo.getUserName());
		yzjtodoState.set("username", username);
		yzjtodoState.set("openid", todo.getOpenId());
		// The type argument is written, not the property's own type, so a retried row takes the
		// caller's type.
		yzjtodoState.set("type", type);
		// A blank eco secret is stored as a single space and a blank eid as "0", so these columns
		// never receive an empty value.
		yzjtodoState.set("ecosecret", StringUtils.isBlank(todo.getEcoSecret()) ? " " : todo.getEcoSecret());
		yzjtodoState.set("eid", StringUtils.isBlank(todo.getEid()) ? "0" : todo.getEid());
		yzjtodoState.set("appid", todo.getAppId());
		yzjtodoState.set("appsecret", todo.getAppSecret());
		yzjtodoState.set("authurl", todo.getAuthUrl());
		yzjtodoState.set("createurl", todo.getCreateUrl());
		yzjtodoState.set("checkurl", todo.getCheckUrl());
		yzjtodoState.set("dealurl", todo.getHandleUrl());
		yzjtodoState.set(TASKID, todo.getTaskId());
		yzjtodoState.set("procinstid", todo.getProcinstid());
		yzjtodoState.set(MSGSTATE, todoState.getNumber());
		yzjtodoState.set(MSGRESULT, result.getNumber());
		// Every save through this path resets the retry counter to 0 and stamps both create and
		// modify dates with now.
		yzjtodoState.set("retries", Integer.valueOf(0));
		yzjtodoState.set("createdate", new Date());
		yzjtodoState.set(MODIFYDATE, new Date());

		return yzjtodoState;
	}

	/**
	 * Loads bos_user rows by id and keeps only users whose useropenid is not blank; each becomes a
	 * MessageUser with id, open id, current-locale name and eid. Unknown ids and users without an
	 * open id are left out, so the result can be shorter than the input.
	 */
	public static List<MessageUser> getMessageUsers(List<Long> userIdList) {
		List<MessageUser> users = new ArrayList<>();

		if (userIdList.isEmpty()) {
			return users;
		}

		QFilter[] filters = { new QFilter("id", "in", userIdList) };
		DynamicObject[] UserObjects = BusinessDataServiceHelper.load("bos_user", "id, useropenid, eid, name", filters);

		if (UserObjects == null || UserObjects.length == 0) {
			return users;
		}

		for (DynamicObject userObj : UserObjects) {
			if (StringUtils.isNotBlank(userObj.getString("useropenid"))) {
				MessageUser mu = new MessageUser(Long.valueOf(userObj.getLong("id")), userObj.getString("useropenid"), userObj.getLocaleString("name").getLocaleValue(), userObj.getString("eid"));
				users.add(mu);
			}
		}
		return users;
	}

	/**
	 * Removes only rows of this process instance whose last state is CHECK with result SUCCESS;
	 * rows in any other state or with a failed result stay.
	 */
	public static void deleteYzjTodoStateByProcessInstanceId(Long processInstanceId) {
		QFilter f1 = new QFilter("procinstid", "=", processInstanceId);
		QFilter f2 = new QFilter(MSGSTATE, "=", YzjToDoState.CHECK.getNumber()).and(MSGRESULT, "=", YzjToDoResult.SUCCESS.getNumber());
		DeleteServiceHelper.delete(MSGYZJTODO, new QFilter[] { f1, f2 });
	}

	/**
	 * Returns a new mutable list, empty for null or empty input, so callers can remove entries
	 * freely.
	 */
	protected static List<Long> cloneUserList(List<Long> uIds) {
		List<Long> userIds = new ArrayList<Long>();
		if (uIds == null || uIds.size() == 0) {
			return userIds;
		} else {
			for (Long u : uIds) {
				userIds.add(u);
			}
			return userIds;
		}
	}

	/**
	 * 根据国际化信息构造多条消息<br>
	 */
	public static List<MessageInfo> rebuildMessage(MessageInfo message) {
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		List<Long> userIds = message.getUserIds();
		if (userIds == null || userIds.size() == 0) {
			messages.add(message);
			if (WfUtils.isEmpty(message.getContent())) {
				ILocaleString messageContent = message.getMessageContent();
				message.setContent(getData(messageContent, Lang.get().toString()));
			}
			return messages;
		}
		Map<String, List<Long>> userLangs = getUserLangs(userIds);
		// Iteration order follows the HashMap from getUserLangs, so the order of the returned
		// messages is not fixed.
		for (Map.Entry<String, List<Long>> entry : userLangs.entrySet()) {
			String key = entry.getKey();
			List<Long> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				MessageInfo messageInfo = message.copy();
				ILocaleString title = message.getMessageTitle();
				messageInfo.setTitle(getData(title, key));
				ILocaleString content = message.getMessageContent();
				messageInfo.setContent(getData(content, key));
				logger.info(String.format("rebuildMessage_content:[%s], lang:[%s], userIds:[%s]", WfUtils.mapToString(content), key, values));
				messageInfo.setUserIds(values);
				messageInfo.getParams().put("lang", key);
				messages.add(messageInfo);
			}
		}
		return messages;
	}

	/**
	 * 查询所有参与人的对应到用户语言Map中<br>
	 */
	public static Map<String, List<Long>> getUserLangs(List<Long> userIds) {
		Map<String, List<Long>> userLangs = new HashMap<String, List<Long>>();
		for (Long userId : userIds) {
			String lang = "";
			try {
				EnabledLang enabledLang = InteServiceHelper.getUserLang(userId);
				lang = enabledLang.getNumber();
				if (WfUtils.isEmpty(lang)) {
					lang = Lang.defaultLang().toString();
				}
			} catch (Exception e) {
				lang = Lang.defaultLang().toString();
			}
			if (userLangs.containsKey(lang)) {
				List<Long> langUserIds = userLangs.get(lang);
				langUserIds.add(userId);
			} else {
				List<Long> langUserIds = new ArrayList<Long>();
				langUserIds.add(userId);
				userLangs.put(lang, langUserIds);
			}
		}
		return userLangs;
	}

	/**
	 * 生成新的消息<br>
	 * 
	 * @param model
	 * @return
	 */
	public static List<ToDoInfo> rebuildToDoInfo(ToDoInfo model) {
		// Unlike rebuildMessage there is no empty-list shortcut; no users yields an empty list,
		// and null user ids would fail in getUserLangs.
		Map<String, List<Long>> userLangs = YunzhijiaToDoUtil.getUserLangs(model.getUserIds());
		List<ToDoInfo> toDoInfos = new ArrayList<ToDoInfo>();

		for (Map.Entry<String, List<Long>> entry : userLangs.entrySet()) {
			String key = entry.getKey();
			List<Long> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				// Title and content are read from the copy's locale strings, so each copy resolves
				// its own language through getData's fallback chain.
				ToDoInfo toDoInfo = model.copy();
				ILocaleString title = toDoInfo.getToDoTitle();
				toDoInfo.setTitle(getData(title, key));
				ILocaleString content = toDoInfo.getToDoContent();
				toDoInfo.setContent(getData(content, key));
				toDoInfo.setUserIds(values);
				toDoInfo.getParams().put("lang", key);
				toDoInfos.add(toDoInfo);
			}
		}
		return toDoInfos;
	}

	/**
	 * 拼接新轻应用需要的信息
	 * 
	 * @param model
	 * @return
	 */
	public static List<ToDoInfo> rebuildNewYzjToDoInfo(ToDoInfo model) {
		// Same language split as rebuildToDoInfo, but title and activity name come from the task
		// entity itself. This needs an active command context, and the task is loaded once and
		// shared by all copies.
		Map<String, List<Long>> userLangs = YunzhijiaToDoUtil.getUserLangs(model.getUserIds());
		Long taskId = model.getTaskId();
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		List<ToDoInfo> toDoInfos = new ArrayList<ToDoInfo>();
		for (Map.Entry<String, List<Long>> entry : userLangs.entrySet()) {
			String key = entry.getKey();
			List<Long> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				ToDoInfo toDoInfo = model.copy();
				// LocaleString构造待办标题
				ILocaleString procTitle = task.getSubject();
				// getYzjData falls back to the default item, while getData falls back to any
				// non-empty value.
				toDoInfo.setTitle(getYzjData(procTitle, key));
				ILocaleString name = task.getName();
				toDoInfo.getParams().put(ACTIVITYNAME, getYzjData(name, key));
				toDoInfo.setUserIds(values);
				toDoInfo.getParams().put("lang", key);
				toDoInfos.add(toDoInfo);
			}
		}
		return toDoInfos;
	}

	/**
	 * Builds bodies for the "yunzhijiaup" channel. INIT registers a template for the task's bill
	 * type, CREATE creates one to-do per open id, and DEAL or DELETE address one recipient by
	 * bizId. Any other state returns an empty object. This needs an active command context to load
	 * the task.
	 */
	public static JSONObject buildYzjNewBodyData(ToDoInfo todoInfo, YzjToDoProperty todoProperty, List<String> userOpenIdList, YzjToDoState state) {

		JSONObject bodyData = new JSONObject();
		// 任务id
		Long taskId = todoInfo.getTaskId();
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
		String appName = WfConfigurationUtil.getLightAppName("yunzhijiaup", "flowassist", null);
		if (YzjToDoState.INIT == state) {
			MessageUser yzjTplCreator = YunzhijiaToDoUtil.getYzjTplCreator(task);
			// Template registration needs a creator open id; without one the method returns null
			// instead of a body, and callers must handle that.
			if (yzjTplCreator == null) {
				logger.info(String.format("用户[%s]数据库中缺少openid", task.getProcessInstance().getCreatorId()));
				return null;
			}
			StringBuilder webUrl = new StringBuilder();
			// Web and mobile template links point to the bill's desktop and mobile forms. They
			// carry app and account ids and are rewritten by getReplacedUrl for the channel.
			webUrl.append(UrlService.getDomainContextUrl()).append("/index.html?formId=");
			webUrl.append(task.getEntityNumber()).append(APPIDPART).append(appId).append(ACCOUNTIDPART).append(RequestContext.get().getAccountId());

			StringBuilder mobileUrl = new StringBuilder();
			mobileUrl.append(UrlService.getDomainContextUrl()).append("/mobile.html?form=");
			mobileUrl.append(getMobEntityNumber(task.getEntityNumber())).append(APPIDPART).append(appId).append(ACCOUNTIDPART).append(RequestContext.get().getAccountId());

			// Template texts use the creator's default language, not a recipient's, since one
			// template serves all recipients.
			String lang = WfMultiLangUtils.getUserDefaultLang(yzjTplCreator.getUserId());
			bodyData.put("buid", "");
			bodyData.put("creator", yzjTplCreator.getOpenId());
			bodyData.put("typeId", task.getEntityNumber());
			bodyData.put("typeName", getCurrentLangValue(task.getEntityName(), lang));
			bodyData.put("appId", appId);
			bodyData.put("appName", appName);
			bodyData.put("webUrl", MessageServiceUtil.getReplacedUrl(webUrl.toString(), "yunzhijiaup"));
			bodyData.put("mobileUrl", MessageServiceUtil.getReplacedUrl(mobileUrl.toString(), "yunzhijiaup"));
			// 模板对应的主要字段
			bodyData.put("field", getMainField(task.getEntityNumber(), lang));
			// 描述
			if (!task.isBizTask() && WfUtils.isNotEmpty(task.getProcessInstance().getDescription())) {
				bodyData.put("description", getCurrentLangValue(task.getProcessInstance().getDescription(), lang));
			}

		} else if (YzjToDoState.CREATE == state) {
			// Both links are built with the same call, so web and mobile flow links are identical.
			String webFlowLink = getMyInitiatedUrl(task.getProcessInstanceId(), appId);
			String mobileFlowLink = getMyInitiatedUrl(task.getProcessInstanceId(), appId);
			// 待办Web
			bodyData.put("webLink", todoInfo.getUrl());
			// 待办Mobile
			bodyData.put("mobileLink", todoInfo.getUrl());
			// 流程pcUrl 【流程】应用动态webUrl
			bodyData.put("webFlowLink", MessageServiceUtil.getReplacedUrl(webFlowLink, "yunzhijiaup"));
			// 流程手机Url【流程】应用动态mobileUrl
			bodyData.put("mobileFlowLink", MessageServiceUtil.getReplacedUrl(mobileFlowLink, "yunzhijiaup"));

			bodyData.put("appId", appId);
			JSONArray todoArray = new JSONArray();
			for (String openId : userOpenIdList) {
				JSONObject someOneAndTheStatus = new JSONObject();
				someOneAndTheStatus.put("approver", openId);
				// bizId is string concatenation of task id and open id; for example, task 1001 and
				// open id "u9" give "1001u9". Deal and delete rebuild the same string below, so
				// the two formats must stay in step.
				someOneAndTheStatus.put("bizId", taskId + openId);
				someOneAndTheStatus.put("messageMode", "MODE_MESSAGE");
				// 待办标题
				someOneAndTheStatus.put("messageContent", todoInfo.getTitle());
				todoArray.add(someOneAndTheStatus);
			}
			bodyData.put("todo", todoArray);
			// 模板类型
			bodyData.put("typeId", task.getEntityNumber());
			// Maps the workflow priority to the service's urgency scale; see getTransformUrgency.
			bodyData.put("urgency", Integer.valueOf(getTransformUrgency(task.getPriority())));
			if (isNeedPassUrl(todoInfo) && isQuickApprove(todoInfo, "yunzhijiaup")) {
				String domain = UrlService.getDomainContextUrl();
				StringBuilder purl = new StringBuilder(domain);
				if (!domain.trim().endsWith("/")) {
					purl.append("/");
				}
				purl.append("kapi/app/wf/batchAgreeTask?accountId=");
				purl.append(RequestContext.get().getAccountId());
				String replacedUrl = MessageServiceUtil.getReplacedUrl(purl.toString(), "yunzhijiaup");
				logger.info("taskId=" + todoInfo.getTaskId() + " yunzhijia fast deal todo passUrl=" + replacedUrl);
				bodyData.put("processUrl", replacedUrl);
			}
			bodyData.put("flowId", String.valueOf(task.getBusinessKey()));
			bodyData.put(TITLE, todoInfo.getTitle());
			bodyData.put("serialNo", task.getBillNo());
			// Relies on the "businessKey" and "lang" params set earlier, for example by the
			// rebuild methods; a missing or non-numeric businessKey fails inside
			// getMainFieldValue.
			bodyData.put("field", getMainFieldValue(task.getEntityNumber(), (String) todoInfo.getParams().get("businessKey"), (String) todoInfo.getParams().get("lang")));

			// Business tasks have no process-instance creator in this code path, so their starter
			// is used.
			Long creatorId = task.isBizTask() ? task.getStarterId() : task.getProcessInstance().getCreatorId();
			if (WfUtils.isNotEmpty(creatorId)) {
				List<Long> list = new ArrayList<Long>(1);
				list.add(creatorId);
				List<MessageUser> messageUsers = getMessageUsers(list);
				if (!messageUsers.isEmpty()) {
					String creatorOpenId = messageUsers.get(0).getOpenId();
					bodyData.put("creator", creatorOpenId);
				}
				Object yzjOrgIdByUserId = getYzjOrgIdByUserId(creatorId);
				if (StringUtils.isNotBlank(yzjOrgIdByUserId)) {
					bodyData.put("creatorOrgId", yzjOrgIdByUserId);
				}
			}

			// 审批时限，单位分钟
			double expireTime = getTaskExpireTime(task.getCreateDate(), task.getDueDate());
			if (expireTime > 0) {
				bodyData.put("ttlType", "standard");
				bodyData.put("ttl", Integer.valueOf((int) Math.ceil(expireTime / (1000 * 60))));
			}

			bodyData.put("activityId", task.getTaskDefinitionKey());
			bodyData.put("activityName", todoInfo.getParams().get(ACTIVITYNAME));

		} else if (YzjToDoState.DEAL == state || YzjToDoState.DELETE == state) {
			bodyData.put("appId", todoProperty.getAppId());
			List<String> bizIds = new ArrayList<String>(1);
			// Must equal the bizId built at creation: task id followed by the stored open id.
			bizIds.add(taskId + todoProperty.getOpenId());
			bodyData.put("bizId", bizIds.toArray());
		}
		logger.debug("body data is :" + bodyData.toString());
		return bodyData;
	}

	/**
	 * 获取任务过期时间
	 * 
	 * @param createDate
	 * @param dueDate
	 * @return
	 */
	public static long getTaskExpireTime(Date createDate, Date dueDate) {
		if (dueDate == null) {
			return 0L;
		}
		return dueDate.getTime() - createDate.getTime();
	}

	/**
	 * 通过业务模板id获取该业务单据主要字段的值
	 * 
	 * @param entityNumber
	 * @param businessKey
	 * @param lang
	 * @return
	 */
	public static JSONArray getMainFieldValue(String entityNumber, String businessKey, String lang) {
		String mainField = null;
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext != null) {
			BillSubjectModelEntity billSubject = commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
			if (billSubject != null) {
				mainField = billSubject.getMainField();
			}
		} else {
			DynamicObject dyObj = QueryServiceHelper.queryOne("wf_billsubjectmodel", "mainfield", new QFilter[] { new QFilter("entitynumber", "=", entityNumber) });
			if (dyObj != null) {// 非服务端获取主字段
				try {
					mainField = dyObj.getString(ManagementConstants.MAINFIELD);
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
		}

		JSONArray fieldsArr = new JSONArray();
		if (mainField != null && WfUtils.isNotEmpty(mainField)) {
			if (mainField.startsWith(",")) {
				mainField = mainField.substring(1, mainField.length() - 1);
			}
			String[] mainfield = mainField.split(",");
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Map<String, IDataEntityProperty> fields = entityType.getAllFields();
			// businessKey is the bill's primary key and must parse as a long.
			QFilter f1 = new QFilter("id", "=", Long.valueOf(businessKey));

			DynamicObject[] dyobj = BusinessDataServiceHelper.load(entityNumber, mainField.toString(), new QFilter[] { f1 });
			int len = mainfield.length;
			for (int i = 0; i < len; i++) {
				// 过滤掉申请日期字段
				if (fields.get(mainfield[i]) != null && !ResManager.loadKDString("申请日期", "YunzhijiaToDoUtil_0", "bos-wf-engine", new Object[0]).equals(getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang))) {
					// Blank field values are omitted rather than sent empty.
					if (StringUtils.isNotBlank(dyobj[0].get(mainfield[i]))) {
						JSONObject fieldObj = new JSONObject();
						fieldObj.put("name", getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang));
						// 对于有时间字段，需要做转换
						String value = String.valueOf(getFieldValue(fields.get(mainfield[i]), dyobj[0].get(mainfield[i])));
						// Values longer than 180 characters are cut to their first 180 characters.
						fieldObj.put("value", value.length() > 180 ? value.substring(0, 180) : value);
						fieldsArr.add(fieldObj);
					}
				}
			}
		}
		return fieldsArr;
	}

	/**
	 * Formats date-time fields as text: region type 1 gives "yyyy-MM-dd" and any other gives
	 * "yyyy-MM-dd HH:mm:ss". Non-date properties, and values that fail to format, are returned
	 * unchanged.
	 */
	private static Object getFieldValue(IDataEntityProperty property, Object value) {
		if (property instanceof DateTimeProp) {
			try {
				DateTimeProp p = (DateTimeProp) property;
				// New formatter instances per call, since SimpleDateFormat is not thread-safe.
				SimpleDateFormat shortDate = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat longDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if (p.getRegionType() == 1) {// 如果是短日期
					value = shortDate.format(value);
				} else {
					value = longDate.format(value);
				}
			} catch (Exception e) {
				logger.info("yunzhijiaup getFieldValue() format date error");
			}
		}
		return value;
	}

	/**
	 * 云之家，轻应用通过用户id，取该人的云之家组织机构id
	 * 
	 * @param userId
	 * @return
	 */
	public static Object getYzjOrgIdByUserId(Long userId) {
		StringBuilder sql = new StringBuilder();
		sql.append("select c.fid fid, c.fyzjorgid fyzjorgid from t_sec_userposition a inner join t_org_org c on a.fdptid = c.fid where a.fid = ? and a.fispartjob = '0';");
		// try-with-resources closes the DataSet even when conversion throws.
		try (DataSet ds = DB.queryDataSet("YunzhijiaToDoUtil.getYzjOrgIdByUserId", DBRoute.basedata, sql.toString(), new Object[] { userId });) {
			DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(ds);
			if (collection.isEmpty()) {
				return null;
			}
			return collection.get(0).getString("fyzjorgid");
		}
	}

	/**
	 * 转换工作流的紧急程度到第三方支持的紧急优先级，未识别的优先级返回1
	 * 
	 * @params:priority 工作流紧急程度
	 */
	public static int getTransformUrgency(int priority) {
		int urgencyLevel = 0;
		switch (priority) {
		case 0:
			urgencyLevel = 1;
			break;
		case 60:
			urgencyLevel = 3;
			break;
		case 100:
			urgencyLevel = 5;
			break;
		// 确保的出的结果一定大于0 默认是1
		default:
			urgencyLevel = 1;
		}
		return urgencyLevel;
	}

	/**
	 * 通过业务模板id获取的本地数据库表单该业务类型的主要字段
	 * 
	 * @param entityNumber
	 * @param lang
	 * @return
	 */
	private static JSONArray getMainField(String entityNumber, String lang) {
		BillSubjectModelEntity billSubject = Context.getCommandContext().getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
		JSONArray fieldsArr = new JSONArray();
		if (StringUtils.isNotBlank(billSubject)) {
			String mainField = billSubject.getMainField();

			if (WfUtils.isNotEmpty(mainField)) {
				String[] mainfield = mainField.split(",");
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				Map<String, IDataEntityProperty> fields = entityType.getAllFields();
				int len = mainfield.length;
				for (int i = 0; i < len; i++) {
					if (fields.get(mainfield[i]) != null) {
						JSONObject fieldObj = new JSONObject();
						fieldObj.put("title", getCurrentLangValue(fields.get(mainfield[i]).getDisplayName(), lang));
						fieldsArr.add(fieldObj);
					}
				}
			}
		}
		return fieldsArr;
	}

	/**
	 * Tries the process creator, for non-business tasks, and the task starter. It returns the
	 * first user from the lookup that has an open id, or null when neither has one.
	 */
	private static MessageUser getYzjTplCreator(TaskEntity taskEntity) {
		// 默认查询流程发起人
		List<Long> userIdList = new ArrayList<Long>(2);
		if (!taskEntity.isBizTask()) {
			userIdList.add(taskEntity.getProcessInstance().getCreatorId());
		}
		userIdList.add(taskEntity.getStarterId());

		List<MessageUser> messageUsers = getMessageUsers(userIdList);
		int len = messageUsers.size();
		for (int i = 0; i < len; i++) {
			if (messageUsers.get(i).getOpenId() != null) {
				return messageUsers.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the entry for lang, or the default item when that entry is empty.
	 */
	private static String getCurrentLangValue(ILocaleString value, String lang) {
		if (WfUtils.isEmpty(value.getItem(lang))) {
			return value.getDefaultItem();
		}
		return value.getItem(lang);
	}

	/**
	 * 给第三方的轻应用链接加上域名 <br>
	 * 
	 * @param url
	 * @return
	 */
	public static String editYzjupUrlWithDomain(String url) {
		String domainName = WfConfigurationUtil.getDomainName("yunzhijiaup", "flowassist", null);
		if (StringUtils.isBlank(domainName)) {
			logger.info("YunzhijiaToDoUtil：the domainname of yunzhijiaup is null");
			return url;
		}
		StringBuilder sb = new StringBuilder();
		// 域名必须带https
		if (!domainName.startsWith("https://")) {
			sb.append("https://");
		}
		sb.append(domainName);
		sb.append(url);
		return sb.toString();
	}

	/**
	 * Splits a message by recipient language like rebuildMessage, but takes the title and activity
	 * name from the task's stored "subject" and "name" locale strings. Each falls back to the
	 * default item when the language has no entry.
	 */
	public static List<MessageInfo> rebuildNewYzjMessage(MessageInfo message, DynamicObject taskDynobj) {
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		List<Long> userIds = message.getUserIds();

		if (userIds == null || userIds.isEmpty()) {
			messages.add(message);
			return messages;
		}

		Map<String, List<Long>> userLangs = getUserLangs(userIds);
		for (Map.Entry<String, List<Long>> entry : userLangs.entrySet()) {
			String key = entry.getKey();
			List<Long> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				MessageInfo messageInfo = message.copy();
				// 构造基于locale的国际化标题
				ILocaleString procTitle = taskDynobj.getLocaleString("subject");
				if (WfUtils.isNotEmpty(procTitle)) {
					// This also sets the original message's locale title, so the caller's object
					// is changed as a side effect, once per language group.
					message.setMessageTitle(procTitle);
					if (WfUtils.isNotEmpty(procTitle.get(key))) {
						messageInfo.setTitle(procTitle.get(key));
					} else {
						messageInfo.setTitle(procTitle.getDefaultItem());
					}
				}
				ILocaleString name = taskDynobj.getLocaleString("name");
				if (!WfUtils.isEmpty(name)) {
					if (!WfUtils.isEmpty(name.get(key))) {
						messageInfo.putParam(ACTIVITYNAME, name.get(key));
					} else {
						messageInfo.putParam(ACTIVITYNAME, name.getDefaultItem());
					}
				}

				messageInfo.getParams().put("lang", key);
				messageInfo.setUserIds(values);
				messages.add(messageInfo);
			}
		}
		return messages;
	}

	// 是否允许快捷审批
	private final static boolean isQuickApprove(ToDoInfo todoInfo, String type) {

		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(type);
		// Without a registered channel there is no config to consult, so quick approval is
		// refused.
		if (msgChannelInfo == null) {
			logger.info("it's impossiable!");
			return false;
		}
		boolean isQuickApprove = true;
		String config = msgChannelInfo.getConfig();
		if (StringUtils.isNotBlank(config) && config.contains("quicklyagreeconfig")) {
			JSONObject configJson = JSONObject.parseObject(config.trim());
			JSONObject quickAgreeJson = configJson.getJSONObject("quicklyagreeconfig");
			String quickRule = quickAgreeJson.getString("quickrule");
			// 全部禁用；部分禁用
			if ("alldisable".equals(quickRule)) {
				isQuickApprove = false;
			} else if ("partdisable".equals(quickRule)) {
				// 部分禁用时取不支持快捷审批的业务类型entityNumber列表
				Object billDisabled = quickAgreeJson.get("billdisable");
				if (StringUtils.isNotBlank(billDisabled)) {
					Long taskId = todoInfo.getTaskId();
					// Only the partial rule needs the task's bill type, so only this branch
					// requires an active command context.
					TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
					isQuickApprove = isBillDisabled(billDisabled, task.getEntityNumber());
				}
			}
		} else {
			Object quicklyAgree = MessageServiceUtil.getConfigCenterProperty("message", "msg.yzj.quicklyAgree");
			if (StringUtils.isNotBlank(quicklyAgree)) {
				isQuickApprove = Boolean.parseBoolean((String) quicklyAgree);
			}
		}

		if (isQuickApprove && todoInfo.getParams() != null) {
			Map<String, Object> params = todoInfo.getParams();
			// A missing param keeps approval on; a present param must be a Boolean and decides the
			// result.
			isQuickApprove = params.get(ISQUICKAGREE) == null || (params.get(ISQUICKAGREE) != null && (boolean) params.get(ISQUICKAGREE));
		}

		return isQuickApprove;
	}

	/**
	 * 不支持的业务类型
	 * 
	 * @param billDisabled
	 * @param entityNumber
	 * @return
	 */
	private static boolean isBillDisabled(Object billDisabled, String entityNumber) {
		String[] billArr = billDisabled.toString().split(",");
		int len = billArr.length;
		for (int i = 0; i < len; i++) {
			if (entityNumber.equals(billArr[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取应用的移动端的number
	 * 
	 * @param entityNumber
	 * @return
	 */
	public final static String getMobEntityNumber(String entityNumber) {

		// 从表单元数据中读取移动端表单标识，失败时使用默认后缀
		DesignFormMeta designMeta = (DesignFormMeta) BusinessDataReader.read(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), OrmUtils.getDataEntityType(DesignFormMeta.class), false);
		String content = designMeta.getDataXml();
		SAXReader reader = SAXReader.createDefault();
		Reader strReader = new StringReader(content);
		try {
			Document doc = reader.read(strReader);
			Node selectSingleNode = doc.selectSingleNode("/FormMetadata/Items/BillFormAp/MobMeta/FormMetadata/Key");
			if (selectSingleNode != null) {
				return selectSingleNode.getStringValue();
			}
		} catch (Exception e) {
			logger.info("get mobil's entityNumber is error, errorinfo is :" + e.getMessage());
		}
		// Reached both when the XML has no mobile key and when parsing fails. For example,
		// "abc_bill" gives "abc_bill_mob".
		return entityNumber + "_mob";
	}

	/**
	 * Builds the "my initiated" page link for the process instance, adding the app id and an open
	 * type of 100, and then rewrites one type value in the query.
	 */
	protected static String getMyInitiatedUrl(Long processInstanceId, String appId) {
		StringBuilder sb = new StringBuilder();
		sb.append(MessageServiceUtil.buildWebPageUrlForMyApplyed(processInstanceId));
		sb.append(APPIDPART).append(appId);
		sb.append("&opentype=100");
		return sb.toString().replace("type=dynApply", "type=dynnApply");
	}

	/**
	 * 获取云之家修改openDevice属性的配置值
	 * <p>
	 * 
	 * @return
	 */
	public static boolean isYzjOpenDevicePropCanChange() {
		boolean yzjDevicePropCanChange = false;
		try {
			QFilter qs = new QFilter("key", "=", "msg.yzj.OpenDevicePropCanChange");
			Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter", VALUE, new QFilter[] { qs });
			if (ret != null && ret.size() > 0) {
				Set<Map.Entry<Object, DynamicObject>> entrySet = ret.entrySet();
				for (Map.Entry<Object, DynamicObject> entry : entrySet) {
					DynamicObject t = entry.getValue();
					yzjDevicePropCanChange = t.getBoolean(VALUE);
				}
			}

		} catch (Exception e) {
			logger.info("IsYzjOpenDevicePropCanChange function has exception:" + e.getMessage());
		}
		return yzjDevicePropCanChange;
	}

	/**
	 * Resolves text for one language with a wider fallback than getYzjData. The order is the
	 * requested key, then "commonlang", then the object's toString for LocaleString or
	 * OrmLocaleValue, and then the first non-empty value of any language. An empty or null locale
	 * string gives "".
	 */
	public static String getData(ILocaleString value, String key) {
		String returnData = "";
		if (!WfUtils.isEmpty(value)) {
			returnData = value.get(key);
			// 指定语言无值时取commonlang
			if (WfUtils.isEmpty(returnData)) {
				returnData = value.get("commonlang");
				if (WfUtils.isEmpty(returnData)) {
					if (value instanceof LocaleString)
						returnData = ((LocaleString) value).toString();
					else if (value instanceof OrmLocaleValue)
						returnData = ((OrmLocaleValue) value).toString();
					// 仍为空时取任一语言的值
					if (WfUtils.isEmpty(returnData)) {
						Collection<String> vs = value.values();
						for (String v : vs) {
							if (WfUtils.isNotEmpty(v)) {
								returnData = v;
								break;// 返回第一个非空数据
							}
						}
					}
				}
			}
		}
		return returnData;
	}

	/**
	 * Fallback order is the requested key, then "commonlang", then the default item. It returns ""
	 * for an empty locale string and may return an empty value when none of the three is set.
	 */
	public static String getYzjData(ILocaleString value, String key) {
		String returnData = "";
		if (!WfUtils.isEmpty(value)) {
			returnData = value.get(key);
			// 指定语言无值时取commonlang，再取默认值
			if (WfUtils.isEmpty(returnData)) {
				returnData = value.get("commonlang");
				if (WfUtils.isEmpty(returnData)) {
					returnData = value.getDefaultItem();
				}
			}
		}
		return returnData;
	}

}
