package kd.bos.workflow.engine.msg.util.welink;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.AccessTokenUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;

/**
 * Holds no instance state; everything shared between calls lives in the msg_welinktodo rows and
 * the cached welink channel config.
 */
public class WeLinkCommonUtil {

    private static Log logger = LogFactory.getLog(WeLinkCommonUtil.class);

    private static final String MSGWELINKTODO = "msg_welinktodo";
    // welinkTodoState的重试上限
    private static final int STANDARDRETRY = 5;
    /**
     * Field names of msg_welinktodo; the wl-prefixed keys are the names read from the channel's
     * mobile app config and written into the taskDesc JSON for deal and delete requests.
     */
    private static final String TASKID = "taskid";
    private static final String USERID = "userid";
    private static final String STATE = "state";
    private static final String RESULT = "result";
    private static final String FALSE = "false";
    private static final String RETRIES = "retries";
    private static final String OPENID = "openid";
    private static final String APPID = "appid";
    private static final String APPSECRET = "appsecret";
    private static final String CORPID = "corpid";
    private static final String WLCORPID = "wlcorpid";
    private static final String WLAPPID = "wlappid";
    private static final String WLAPPSECRET = "wlappsecret";
    private static final String APPNAME = "appname";
    private static final String WLAPPNAME = "wlappname";
    private static final String PROCINSTID = "procinstid";
    /**
     * Columns loaded by updateWelinkTodoState; state, result, retries and modifydate are included
     * because they are written back before saving.
     */
    private static final String SELECTFIELDS = "id, userid, openid, state, result, retries, modifydate";
    private static final String MODIFYDATE = "modifydate";

    /**
     * 根据待办类型进行转换待办具体内容
     *
     * @param ctx
     * @param todoInfo
     * @param todoType
     * @return
     */
    public static List<WeLinkTodoInfo> transformTodo(MessageContext ctx, ToDoInfo todoInfo, WeLinkTodoType todoType) {

        List<WeLinkTodoInfo> weLinkTodoList = new ArrayList<WeLinkTodoInfo>();
        // The create branch only picks up failed create rows with retries below STANDARDRETRY, so
        // counts 0 to 4 are eligible for another attempt.
        if (todoType == WeLinkTodoType.CREATE) {
            // 创建待办
            QFilter f1 = new QFilter(WeLinkCommonUtil.TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(WeLinkCommonUtil.USERID, QCP.in, todoInfo.getUserIds());
            QFilter f3 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, todoType.getNumber());
            QFilter f4 = new QFilter(WeLinkCommonUtil.RESULT, QCP.equals, FALSE)
                    .and(WeLinkCommonUtil.RETRIES, QCP.less_than, WeLinkCommonUtil.STANDARDRETRY);
            DynamicObject[] todoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                    "id, userid, openid, result, retries", new QFilter[] { f1, f2, f3, f4 });
            if (todoStates == null || todoStates.length == 0) {
                // 依然需要创造一个
                weLinkTodoList = wrapWeLinkTodo(ctx, todoInfo, todoInfo.getUserIds(), null, todoType);
            }
            else {
                // 需要判断人员或者是否需要更新数据
                List<Long> userIdsNotInTable = todoInfo.getUserIds();
                List<DynamicObject> canRetryTodoState = new ArrayList<DynamicObject>();
                for (DynamicObject todoState : todoStates) {
                    userIdsNotInTable.remove(todoState.getLong(WeLinkCommonUtil.USERID));
                    if (!todoState.getBoolean(WeLinkCommonUtil.RESULT)
                            && todoState.getInt(WeLinkCommonUtil.RETRIES) <= WeLinkCommonUtil.STANDARDRETRY) {
                        canRetryTodoState.add(todoState);
                    }
                }
                weLinkTodoList = wrapWeLinkTodo(ctx, todoInfo, userIdsNotInTable, canRetryTodoState, todoType);
            }
        }
        else if (todoType == WeLinkTodoType.DEAL) {
            // 待办的处理只有在创建待办成功的基础上进行，或者之前依然需要判断是否进行更新
            QFilter f1 = new QFilter(WeLinkCommonUtil.TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(WeLinkCommonUtil.USERID, QCP.in, todoInfo.getUserIds());
            QFilter f3 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, WeLinkTodoType.CREATE.getNumber())
                    .and(WeLinkCommonUtil.RESULT, QCP.equals, "true");
            QFilter f4 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, todoType.getNumber())
                    .and(WeLinkCommonUtil.RETRIES, QCP.less_equals, WeLinkCommonUtil.STANDARDRETRY);
            // userId、openId，因为之前那个可能创建成功了，也可能失败了，但重试的次数没到上限
            DynamicObject[] weLinkTodoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                    "id, userid, openid, corpid, appid, appsecret, appname", new QFilter[] { f1, f2, f3.or(f4) });
            // When no row matches, the empty list is returned and no deal is sent.
            if (weLinkTodoStates != null && weLinkTodoStates.length != 0) {
                // 创造待办
                JSONObject configData = new JSONObject();
                for (DynamicObject todoState : weLinkTodoStates) {
                    WeLinkTodoInfo weLinkTodo = new WeLinkTodoInfo();
                    // 待办类型
                    weLinkTodo.setTodoType(todoType.getNumber());
                    weLinkTodo.setTaskId(todoState.getString("id"));
                    weLinkTodo.setUserId(todoState.getString(WeLinkCommonUtil.OPENID));
                    weLinkTodo.setApplicantUserId(todoState.getString(WeLinkCommonUtil.USERID));
                    // If both app id and secret are empty, taskDesc is blank; otherwise it carries
                    // the row's stored corp and app settings as JSON under the wl keys.
                    if (StringUtils.isEmpty(todoState.getString(WeLinkCommonUtil.APPID))
                            && StringUtils.isEmpty(todoState.getString(WeLinkCommonUtil.APPSECRET))) {
                        weLinkTodo.setTaskDesc("");
                    }
                    else {
                        configData.put(WeLinkCommonUtil.WLCORPID, todoState.getString(WeLinkCommonUtil.CORPID));
                        configData.put(WeLinkCommonUtil.WLAPPID, todoState.getString(WeLinkCommonUtil.APPID));
                        configData.put(WeLinkCommonUtil.WLAPPSECRET, todoState.getString(WeLinkCommonUtil.APPSECRET));
                        configData.put(WeLinkCommonUtil.WLAPPNAME, todoState.getString(WeLinkCommonUtil.APPNAME));
                        weLinkTodo.setTaskDesc(configData.toJSONString());
                        configData.clear();
                    }
                    weLinkTodoList.add(weLinkTodo);
                }
            }
        }
        else {
            // 待办的删除只有在待办的创建成功或者是处理成功的时候才进行，或者是在之前已经删除失败了，也需要重新删除
            QFilter f1 = new QFilter(WeLinkCommonUtil.TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(WeLinkCommonUtil.USERID, QCP.in, todoInfo.getUserIds());
            QFilter f3 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, WeLinkTodoType.CREATE.getNumber())
                    .and(WeLinkCommonUtil.RESULT, QCP.equals, "true");
            QFilter f5 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, WeLinkTodoType.DEAL.getNumber());
            QFilter f4 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, todoType.getNumber())
                    .and(WeLinkCommonUtil.RETRIES, QCP.less_equals, WeLinkCommonUtil.STANDARDRETRY);
            DynamicObject[] weLinkTodoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                    "id, userid, openid, corpid, appid, appsecret, appname", new QFilter[] { f1, f2, f3.or(f5).or(f4) });
            if (weLinkTodoStates != null && weLinkTodoStates.length != 0) {
                // 创造待办
                JSONObject configData = new JSONObject();
                // Payloads are built exactly as in the deal branch, only with the delete type
                // number.
                for (DynamicObject todoState : weLinkTodoStates) {
                    WeLinkTodoInfo weLinkTodo = new WeLinkTodoInfo();
                    // 待办类型
                    weLinkTodo.setTodoType(todoType.getNumber());
                    weLinkTodo.setTaskId(todoState.getString("id"));
                    weLinkTodo.setUserId(todoState.getString(WeLinkCommonUtil.OPENID));
                    weLinkTodo.setApplicantUserId(todoState.getString(WeLinkCommonUtil.USERID));
                    if (StringUtils.isEmpty(todoState.getString(WeLinkCommonUtil.APPID))
                            && StringUtils.isEmpty(todoState.getString(WeLinkCommonUtil.APPSECRET))) {
                        weLinkTodo.setTaskDesc("");
                    }
                    else {
                        configData.put(WeLinkCommonUtil.WLCORPID, todoState.getString(WeLinkCommonUtil.CORPID));
                        configData.put(WeLinkCommonUtil.WLAPPID, todoState.getString(WeLinkCommonUtil.APPID));

                        configData.put(WeLinkCommonUtil.WLAPPSECRET, todoState.getString(WeLinkCommonUtil.APPSECRET));
                        configData.put(WeLinkCommonUtil.WLAPPNAME, todoState.getString(WeLinkCommonUtil.APPNAME));
                        weLinkTodo.setTaskDesc(configData.toJSONString());
                        configData.clear();
                    }
                    weLinkTodoList.add(weLinkTodo);
                }
            }
        }

        return weLinkTodoList;
    }

    private static List<WeLinkTodoInfo> wrapWeLinkTodo(MessageContext ctx, ToDoInfo todoInfo, List<Long> userIds,
            List<DynamicObject> canRetryTodoStateList, WeLinkTodoType todoType) {
        List<WeLinkTodoInfo> weLinkTodoList = new ArrayList<WeLinkTodoInfo>();
        // 获取人员的openid
        List<MessageUser> messageUserList = DingdingCommonUtil.getOpenIds(userIds, 4);
        // The starter's name is looked up once and shared by every payload; if no name is found,
        // the applicant name fields stay unset.
        ILocaleString userName = WfUtils.findUserName(ctx.getStartUserId());
        String startUserName = null;
        if (userName != null) {
            startUserName = userName.getLocaleValue();
        }
        if (messageUserList != null && messageUserList.size() != 0) {
            for (int i = 0; i < messageUserList.size(); i++) {
                MessageUser userIm = messageUserList.get(i);
                weLinkTodoList.add(buildWeLinkeTodo(ctx, todoInfo, todoType, userIm.getUserId(), userIm.getOpenId(),
                        startUserName));
            }
        }
        if (canRetryTodoStateList != null && canRetryTodoStateList.size() != 0) {
            for (DynamicObject canRetryTodoState : canRetryTodoStateList) {
                WeLinkTodoInfo weLinkTodo = buildWeLinkeTodo(ctx, todoInfo, todoType, canRetryTodoState.getLong(USERID),
                        canRetryTodoState.getString(OPENID), startUserName);
                weLinkTodo.setTaskId(canRetryTodoState.getString("id"));
                // todoid使用之前的
                weLinkTodoList.add(weLinkTodo);
            }
        }

        return weLinkTodoList;
    }

    private static WeLinkTodoInfo buildWeLinkeTodo(MessageContext ctx, ToDoInfo todoInfo, WeLinkTodoType todoType,
            Long userId, String openId, String startUserName) {

        WeLinkTodoInfo weLinkTodo = new WeLinkTodoInfo();
        // todo的类型
        weLinkTodo.setTodoType(todoType.getNumber());
        // taskid生成
        weLinkTodo.setTaskId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        // 标题
        weLinkTodo.setTitle(todoInfo.getTitle());
        // 待办详情
        weLinkTodo.setTaskDesc(todoInfo.getContent());
        // 待办地址
        weLinkTodo.setTaskUrl(todoInfo.getUrl());
        // 应用名称先取单据名称
        weLinkTodo.setAppName(ctx.getEntityName());
        // 申请人的id
        weLinkTodo.setApplicantUserId(String.valueOf(userId));
        // 待办推送人员的openid
        weLinkTodo.setUserId(openId);
        // The starter's name goes into the English field when the request language is en_US and
        // into the Chinese field otherwise; the other field is set to "", and a null name leaves
        // both untouched.
        if (startUserName != null) {
            if (Lang.en_US == RequestContext.get().getLang()) {
                weLinkTodo.setApplicantUserNameCn("");
                weLinkTodo.setApplicantUserNameEn(startUserName);
            }
            else {
                weLinkTodo.setApplicantUserNameCn(startUserName);
                weLinkTodo.setApplicantUserNameEn("");
            }
        }

        return weLinkTodo;

    }

    /**
     * 保存或者更新到中间表
     *
     * @param todoInfo
     * @param successWeLinkTodoList
     * @param errorWeLinkTodoList
     */
    public static void updateWelinkTodoState(Long processInstanceId, ToDoInfo todoInfo,
            List<WeLinkTodoInfo> successWeLinkTodoList, List<WeLinkTodoInfo> errorWeLinkTodoList,
            WeLinkTodoType todoType) {
        // Both lists are consumed by isExist below, so a caller that still needs them must keep
        // its own copies.
        if (successWeLinkTodoList.size() == 0 && errorWeLinkTodoList.size() == 0) {
            return;
        }
        // Create outcomes are matched against failed create rows of the same task and process
        // instance with retries below STANDARDRETRY, the same rows transformTodo offered for
        // retry.
        if (todoType == WeLinkTodoType.CREATE) {

            // 查找之前创建失败且未达到重试上限的记录
            QFilter f1 = new QFilter(WeLinkCommonUtil.TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(PROCINSTID, QCP.equals, processInstanceId);
            QFilter f3 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, todoType.getNumber());
            QFilter f4 = new QFilter(WeLinkCommonUtil.RESULT, QCP.equals, FALSE);
            QFilter f5 = new QFilter(WeLinkCommonUtil.RETRIES, QCP.less_than, WeLinkCommonUtil.STANDARDRETRY);

            DynamicObject[] todoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                    WeLinkCommonUtil.SELECTFIELDS, new QFilter[] { f1, f2, f3, f4, f5 });
            // With no such rows, every outcome is inserted as a new row.
            if (todoStates == null || todoStates.length == 0) {
                // 需要重新构造
                saveWeLinkTodoState(processInstanceId, todoInfo.getTaskId(), successWeLinkTodoList, errorWeLinkTodoList,
                        todoType);
            }
            else {
                // Each loaded row takes its outcome from the first list that has its user, and
                // that entry is removed. Example: success holds A and B, error holds C, and rows
                // exist for A and C; row A becomes successful, row C goes from retries 2 to 3, and
                // only B is left to insert.
                for (DynamicObject todoState : todoStates) {
                    todoState.set(STATE, todoType.getNumber());
                    if (isExist(todoState.getString(WeLinkCommonUtil.USERID), successWeLinkTodoList)) {
                        // 构造
                        todoState.set(RESULT, true);
                        todoState.set(MODIFYDATE, new Date());
                    }
                    else if (isExist(todoState.getString(WeLinkCommonUtil.USERID), errorWeLinkTodoList)) {
                        todoState.set(RESULT, false);
                        todoState.set(RETRIES, todoState.getInt(RETRIES) + 1);
                        todoState.set(MODIFYDATE, new Date());
                    }
                }
                SaveServiceHelper.save(todoStates);
                // Entries that matched no existing row, such as first-time users next to retried
                // ones, are inserted as new rows.
                if (successWeLinkTodoList.size() != 0 || errorWeLinkTodoList.size() != 0) {
                    saveWeLinkTodoState(processInstanceId, todoInfo.getTaskId(), successWeLinkTodoList,
                            errorWeLinkTodoList, todoType);
                }
            }
            logger.debug("save welink create todo state is ok");
        }
        else if (todoType == WeLinkTodoType.DEAL) {
            // Deal outcomes update the rows transformTodo selected for a deal; entries that match
            // no row are not stored.
            QFilter f1 = new QFilter(WeLinkCommonUtil.TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(WeLinkCommonUtil.USERID, QCP.in, todoInfo.getUserIds());
            QFilter f3 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, WeLinkTodoType.CREATE.getNumber())
                    .and(WeLinkCommonUtil.RESULT, QCP.equals, "true");
            QFilter f4 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, todoType.getNumber())
                    .and(WeLinkCommonUtil.RETRIES, QCP.less_equals, WeLinkCommonUtil.STANDARDRETRY);
            DynamicObject[] weLinkTodoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                    WeLinkCommonUtil.SELECTFIELDS, new QFilter[] { f1, f2, f3.or(f4) });
            if (weLinkTodoStates != null && weLinkTodoStates.length != 0) {
                // Every loaded row is moved to the deal state, including one whose user is in
                // neither list. Success sets the result without touching retries; failure
                // increments them.
                for (DynamicObject todoState : weLinkTodoStates) {
                    todoState.set(STATE, todoType.getNumber());
                    if (isExist(todoState.getString(WeLinkCommonUtil.USERID), successWeLinkTodoList)) {
                        todoState.set(RESULT, true);
                        todoState.set(MODIFYDATE, new Date());
                    }
                    else if (isExist(todoState.getString(WeLinkCommonUtil.USERID), errorWeLinkTodoList)) {
                        todoState.set(RESULT, false);
                        todoState.set(RETRIES, todoState.getInt(RETRIES) + 1);
                        todoState.set(MODIFYDATE, new Date());
                    }
                }
                SaveServiceHelper.save(weLinkTodoStates);
                logger.debug("deal welink todo state is ok");
            }
        }
        else if (todoType == WeLinkTodoType.DELETE) {
            // Delete outcomes are matched against the same rows transformTodo selected for
            // deletion.
            QFilter f1 = new QFilter(WeLinkCommonUtil.TASKID, QCP.equals, todoInfo.getTaskId());
            QFilter f2 = new QFilter(WeLinkCommonUtil.USERID, QCP.in, todoInfo.getUserIds());
            QFilter f3 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, WeLinkTodoType.CREATE.getNumber())
                    .and(WeLinkCommonUtil.RESULT, QCP.equals, "true");
            QFilter f5 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, WeLinkTodoType.DEAL.getNumber());
            QFilter f4 = new QFilter(WeLinkCommonUtil.STATE, QCP.equals, todoType.getNumber())
                    .and(WeLinkCommonUtil.RETRIES, QCP.less_equals, WeLinkCommonUtil.STANDARDRETRY);
            DynamicObject[] weLinkTodoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                    WeLinkCommonUtil.SELECTFIELDS,
                    new QFilter[] { f1, f2, f3.or(f5).or(f4) });
            if (weLinkTodoStates != null && weLinkTodoStates.length != 0) {
                List<Long> deleteSuccessIds = new ArrayList<Long>();
                StringBuilder deleteUserIds = new StringBuilder();
                List<DynamicObject> failDeleteTodo = new ArrayList<DynamicObject>();
                // A successful delete removes the row from the table. A failed one moves it to the
                // delete state with a false result and one more retry, so it stays selectable
                // until retries pass STANDARDRETRY. Example: a row at retries 5 fails, goes to 6,
                // and is no longer loaded.
                for (DynamicObject todoState : weLinkTodoStates) {
                    if (isExist(todoState.getString(WeLinkCommonUtil.USERID), successWeLinkTodoList)) {
                        // 删除成功的
                        deleteSuccessIds.add(todoState.getLong("id"));
                        deleteUserIds.append(todoState.getString(WeLinkCommonUtil.USERID));
                    }
                    else if (isExist(todoState.getString(WeLinkCommonUtil.USERID), errorWeLinkTodoList)) {
                        todoState.set(RESULT, false);
                        todoState.set(STATE, todoType.getNumber());
                        todoState.set(RETRIES, todoState.getInt(RETRIES) + 1);
                        todoState.set(MODIFYDATE, new Date());
                        failDeleteTodo.add(todoState);
                    }
                }
                // Successful deletions are removed by primary key in a single call.
                if (deleteSuccessIds.size() != 0) {
                    DeleteServiceHelper.delete(WeLinkCommonUtil.MSGWELINKTODO,
                            new QFilter[] { new QFilter("id", QCP.in, deleteSuccessIds) });
                    logger.debug("delete welinke todo state is ok");
                }
                // Failed deletions are saved together as one batch.
                if (failDeleteTodo.size() != 0) {
                    // 存在删除失败的
                    SaveServiceHelper.save(failDeleteTodo.toArray(new DynamicObject[0]));
                    logger.debug("delete is fail and update todoState");
                }
            }
        }
    }

    /**
     * 保存到中间表里面
     *
     * @param successWeLinkTodoList
     * @param errorWeLinkTodoList
     */
    private static void saveWeLinkTodoState(Long processInstanceId, Long taskId,
            List<WeLinkTodoInfo> successWeLinkTodoList, List<WeLinkTodoInfo> errorWeLinkTodoList,
            WeLinkTodoType todoType) {
        // Success rows are built first, then error rows; the list is sized to hold both.
        int size = successWeLinkTodoList.size() + errorWeLinkTodoList.size();
        List<DynamicObject> dynamicList = new ArrayList<DynamicObject>(size);
        for (int i = 0; i < successWeLinkTodoList.size(); i++) {
            WeLinkTodoInfo successTodo = successWeLinkTodoList.get(i);
            dynamicList.add(buildWeLinkTodoState(processInstanceId, taskId, todoType, successTodo, true));
        }
        for (int j = 0; j < errorWeLinkTodoList.size(); j++) {
            WeLinkTodoInfo errorTodo = errorWeLinkTodoList.get(j);
            dynamicList.add(buildWeLinkTodoState(processInstanceId, taskId, todoType, errorTodo, false));
        }
        SaveServiceHelper.save(dynamicList.toArray(new DynamicObject[0]));
    }

    /**
     * Compares each entry's applicantUserId with the row's user id, ignoring case, and removes the
     * first match. With duplicate entries for one user, each call consumes only one of them.
     */
    private static boolean isExist(String userId, List<WeLinkTodoInfo> weLinkTodoList) {
        boolean isExist = false;
        for (int i = 0; i < weLinkTodoList.size(); i++) {
            WeLinkTodoInfo weLinkTodoInfo = weLinkTodoList.get(i);
            // userId肯定保持一致
            if (weLinkTodoInfo.getApplicantUserId().equalsIgnoreCase(userId)) {
                isExist = true;
                // Removing while indexing is only valid because the loop breaks right after.
                weLinkTodoList.remove(weLinkTodoInfo);
                break;
            }
        }

        return isExist;
    }

    /**
     * The row's corp and app settings come from the cached welink channel, so they record the
     * configuration in use when the row is written. If the cache is missing, the config stays
     * empty and those fields are stored as null.
     */
    private static DynamicObject buildWeLinkTodoState(Long pId, Long tId, WeLinkTodoType todoType,
            WeLinkTodoInfo todo, boolean isSuccess) {
        // 获取缓存时的数据
        MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel("welink");
        JSONObject config = new JSONObject();
        if (welinkCacheInfo == null) {
            logger.debug("when save welink todostate, the welinkcache is empty");
        }
        else {
            String configData = welinkCacheInfo.getMobileappconfig();
            config = JSONObject.parseObject(configData);
        }
        DynamicObject weLinkTodoState = ORM.create().newDynamicObject(WeLinkCommonUtil.MSGWELINKTODO);
        weLinkTodoState.set("id", todo.getTaskId());
        weLinkTodoState.set(TASKID, tId);
        weLinkTodoState.set(USERID, todo.getApplicantUserId());
        weLinkTodoState.set(OPENID, todo.getUserId());
        weLinkTodoState.set(PROCINSTID, pId);
        weLinkTodoState.set(WeLinkCommonUtil.CORPID, config.getString(WLCORPID));
        weLinkTodoState.set(APPID, config.getString(WLAPPID));
        weLinkTodoState.set(APPSECRET, config.getString(WLAPPSECRET));
        weLinkTodoState.set(APPNAME, config.getString(WLAPPNAME));
        weLinkTodoState.set(STATE, todoType.getNumber());
        weLinkTodoState.set(RESULT, isSuccess);
        // New rows always start at zero retries, even failed ones. With the create filters'
        // below-five check, a failed create is retried at counts 0 to 4 and dropped once it
        // reaches 5.
        weLinkTodoState.set(RETRIES, 0);
        weLinkTodoState.set("createdate", new Date());
        weLinkTodoState.set(MODIFYDATE, new Date());
        return weLinkTodoState;
    }

    /**
     * 先删除流程实例下创建成功的welink待办，再删除中间表中该流程实例处理成功的数据以及创建失败的数据
     *
     * @param processInstanceId
     */
    public static void deleteWeLinkTodoStateByProcessInstanceId(Long processInstanceId) {

        // 添加删除流程结束的welink待办
        deleteWelinkTodoWhenProcessEnd(processInstanceId);

        // The WeLink deletes must run first, because they leave successful rows as created/true
        // and mark failures as delete/false. The purge then removes every successful row of the
        // process and failed creates, while failed deletes and failed deals remain for retry.
        QFilter f1 = new QFilter(PROCINSTID, QCP.equals, processInstanceId);
        QFilter f2 = new QFilter(WeLinkCommonUtil.RESULT, QCP.equals, "true");
        QFilter f3 = new QFilter(STATE, QCP.equals, WeLinkTodoType.CREATE.getNumber()).and(RESULT, QCP.equals, FALSE);
        DeleteServiceHelper.delete(WeLinkCommonUtil.MSGWELINKTODO, new QFilter[] { f1, f2.or(f3) });
    }

    /**
     * 添加在流程结束时删除welink待办表
     *
     * @param processInstanceId
     */
    private static void deleteWelinkTodoWhenProcessEnd(Long processInstanceId) {
        QFilter f1 = new QFilter(PROCINSTID, QCP.equals, processInstanceId);
        QFilter f2 = new QFilter(WeLinkCommonUtil.RESULT, QCP.equals, "true").and(STATE, QCP.equals,
                WeLinkTodoType.CREATE.getNumber());
        DynamicObject[] weLinkTodoStates = BusinessDataServiceHelper.load(WeLinkCommonUtil.MSGWELINKTODO,
                "id, taskid, appid, appsecret, state, result, retries, modifydate", new QFilter[] { f1, f2 });
        if (weLinkTodoStates != null && weLinkTodoStates.length != 0) {
            List<DynamicObject> failTodoStates = new ArrayList<DynamicObject>(weLinkTodoStates.length);
            List<String> kdTaskIds = new ArrayList<>();
            for (DynamicObject todoState : weLinkTodoStates) {
                // Each row has its own try, so an exception on one row only marks that row as
                // failed and the loop continues.
                try {
                    WeLinkTodoInfo weLinkTodo = new WeLinkTodoInfo();
                    weLinkTodo.setTaskId(todoState.getString("id"));
                    // 获取token
                    String accessToken = AccessTokenUtils.getAccessToken("welink", todoState.getString(APPID),
                            todoState.getString(APPSECRET), null);
                    JSONObject resJson = null;
                    // A delete counts as successful only if a token was obtained, the request
                    // returned a response, and that response has code 0.
                    if (StringUtils.isNotBlank(accessToken) && ((resJson = WeLinkHandleUtil.transmitOneHttp(accessToken,
                            weLinkTodo, null, null, WeLinkTodoType.DELETE.getNumber())) != null)
                            && resJson.getIntValue("code") == 0) {
                        kdTaskIds.add(todoState.getString(TASKID));
                    }
                    else {
                        // A failed row is switched to the delete state with a false result, so the
                        // purge that follows keeps it, and its retry count is increased.
                        todoState.set(RESULT, false);
                        todoState.set(STATE, WeLinkTodoType.DELETE.getNumber());
                        todoState.set(RETRIES, todoState.getInt(RETRIES) + 1);
                        todoState.set(MODIFYDATE, new Date());
                        failTodoStates.add(todoState);
                    }
                }
                catch (Exception e) {
                    logger.debug("when process end, have exception is:" + e.getMessage());
                    todoState.set(RESULT, false);
                    todoState.set(STATE, WeLinkTodoType.DELETE.getNumber());
                    todoState.set(RETRIES, todoState.getInt(RETRIES) + 1);
                    todoState.set(MODIFYDATE, new Date());
                    failTodoStates.add(todoState);
                }
            }
            // The WeLink-side task ids of successful deletions are only logged; those rows are
            // left unchanged for the caller's purge.
            logger.debug("when process end, have delete welink todo list:" + kdTaskIds.toString());
            // Only failed rows are saved, in one batch; if nothing failed, nothing is written.
            if (failTodoStates.size() != 0) {
                SaveServiceHelper.save(failTodoStates.toArray(new DynamicObject[0]));
            }
        }
    }

}
