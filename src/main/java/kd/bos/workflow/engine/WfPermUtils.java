package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * 权限判断工具类
 *
 */
public class WfPermUtils {
    private static Log logger = LogFactory.getLog(WfPermUtils.class);

    /**
     * Permission item identifiers passed to PermissionServiceHelper.checkPermission; treat them as
     * opaque keys that must match the permission configuration.
     */
    private static final String EVENT = "2UUANFAEM+C1";
    private static final String ADDSIGN = "2UUAHJMC6=0A";
    private static final String PROCESSRELATIONPERSON = "49I1LZY4HGA2";
    /**
     * Version tags compared case-insensitively in isNeedCheckApiPer; any other value, null
     * included, keeps checking switched on.
     */
    public static final String APIV1 = "api_v1";
    public static final String APIV2 = "api_v2";
    public static final String ALWAYS = "always";
    private static final String FORMATSTRING_TWO = "%s,%s";
    /**
     * Expands to "taskid,userid", the select list shared by the participant and identity-link
     * queries below.
     */
    private static final String TASTID_USERID = String.format(FORMATSTRING_TWO, "taskid", "userid");

    /**
     * More opaque permission item keys, used by the call-activity and try-trigger checks near the
     * end of the class.
     */
    private static final String PERMID_COMPLETECALLACTIVITY = "4A6/FWC0ODBY";
    //中断流程
    private static final String PERMID_ABANDONPROCESS = "4A6/U06R/2FL";
    //尝试触发流程功能
    private static final String PERMID_TRYTRIGGERPROCESS = "4A6+Z9K1=2F0";
    //是否有打回之后回退到调用节点所在的流程重新走的权限
    private static final String PERMID_GETNEXTNODEWHENREJECTTOPARENT = "4A6/NU=Y5V2/";

    /**
     * Only static helpers are offered, so no instances are made.
     */
    private WfPermUtils() {
    }

    /**
     * Returns true unconditionally, whoever the current user is.
     */
    @Deprecated
    public static boolean isOperateByAdmin() {
        return true;
    }

    /**
     * Gate pattern used by most checks here: skip checking when the api version has it disabled,
     * otherwise pass workflow admins first and ask the permission service only for others. The
     * user is always the one in RequestContext, not a caller-supplied id; this one checks
     * wf_participant with item 018JWO8RKN3U.
     */
    public static boolean hasTaskHandlerPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_participant", "018JWO8RKN3U");
        }
    }

    /**
     * Same gate as hasTaskHandlerPerm, checking the query item 47150e89000000ac on wf_participant
     * instead of the handling item.
     */
    public static boolean hasToHandlerTaskQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_participant", "47150e89000000ac");
        }
    }

    /**
     * Same gate, pairing wf_msg_receiver with the 018JWO8RKN3U item that hasTaskHandlerPerm uses
     * on wf_participant.
     */
    public static boolean hasMessageHandlerPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_msg_receiver", "018JWO8RKN3U");
        }
    }

    /**
     * Query-item check on wf_msg_receiver; the overload taking a userId adds an organisation
     * check.
     */
    public static boolean hasMessageQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_msg_receiver", "47150e89000000ac");
        }
    }

    /**
     * Query-item check on wf_hicomment through the shared gate.
     */
    public static boolean hasHandlerTaskQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_hicomment", "47150e89000000ac");
        }
    }

    /**
     * Query-item check on wf_execution; same result as hasExecutionQueryPerm, which asks for the
     * same entity and item.
     */
    public static boolean hasToHandlerProcessQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", "47150e89000000ac");
        }
    }

    /**
     * Query-item check on wf_hiprocinst through the shared gate.
     */
    public static boolean hasHandlerProcessQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_hiprocinst", "47150e89000000ac");
        }
    }

    /**
     * Query-item check on wf_processdefinition through the shared gate.
     */
    public static boolean hasProcessQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_processdefinition", "47150e89000000ac");
        }
    }

    /**
     * Query-item check on wf_execution, identical in effect to hasToHandlerProcessQueryPerm.
     */
    public static boolean hasExecutionQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", "47150e89000000ac");
        }
    }

    /**
     * 流程废弃权限
     */
    public static boolean hasProcessAbandonPerm(String apiVersion) {
        // Shared gate with item /8M3RG6213GO on wf_execution.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", "/8M3RG6213GO");
        }
    }

    /**
     * 流程跳转权限
     */
    public static boolean hasProcessJumpPerm(String apiVersion) {
        // Shared gate with item /8M3P61RNHXZ on wf_execution.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", "/8M3P61RNHXZ");
        }
    }

    /**
     * 加签权限
     */
    public static boolean hasProcessAddSignPerm(String apiVersion) {
        // Shared gate with the ADDSIGN item on wf_execution.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution", ADDSIGN);
        }
    }

    /**
     * 挂起流程实例权限
     */
    public static boolean hasProcessSuspendPerm(String apiVersion) {
        // Shared gate with item 0YS1GTBP53D6 on wf_execution.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", "0YS1GTBP53D6");
        }
    }

    /**
     * 撤销挂起流程实例权限
     */
    public static boolean hasProcessRevokeSuspendPerm(String apiVersion) {
        // Shared gate with item /8M3MNJNJZE5 on wf_execution.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", "/8M3MNJNJZE5");
        }
    }

    /**
     * 启用流程定义权限
     */
    public static boolean hasProcessEnablePerm(String apiVersion) {
        // Enable and disable use different items on wf_processdefinition, so a user may hold one
        // without the other.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_processdefinition", "4730fc5d000000ac");
        }
    }

    /**
     * 禁用流程定义权限
     */
    public static boolean hasProcessDisablePerm(String apiVersion) {
        // Shared gate with item 47160c2b000000ac on wf_processdefinition.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_processdefinition", "47160c2b000000ac");
        }
    }

    /**
     * 修改流程角色权限
     */
    public static boolean hasUpdateFlowRolesPerm(String apiVersion) {
        // Shared gate on wf_role with item 4715a0df000000ac, the same item
        // canUpdateDelegateSetting accepts on wf_delegatesetting.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_role", "4715a0df000000ac");
        }
    }

    /**
     * 触发开始事件权限
     */
    public static boolean hasTrigEventPerm(String apiVersion) {
        // Shared gate with the EVENT item, checked on evt_job rather than a wf_ entity.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "evt_job", EVENT);
        }
    }

    /**
     * 判断用户多条数据权限是否包括当前用户所在的任意组织
     */
    public static boolean hasUserPermOrg(final Long userId, final String entityNumber, final String permItemId) {
        // When the organisation check is disabled by configuration the method returns true at once
        // without asking the permission service.
        if (!WfConfigurationUtil.disableCheckApiOrgPer()) {
            // Organisations come from the current request user's permission on the entity and
            // item, while membership below is tested for the userId argument, so the two users can
            // differ.
            HasPermOrgResult hasPermOrgResult  = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "01", "a479ec06000000ac", entityNumber, permItemId);
            // No result from the permission service counts as no permission.
            if (hasPermOrgResult == null) {
                return false;
            }
            // Permission over all organisations passes without any membership lookups.
            if (hasPermOrgResult.hasAllOrgPerm()) {
                return true;
            }
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            // A null or empty organisation list can match nothing, so it fails here instead of
            // looping.
            if (WfUtils.isEmptyForCollection(permOrgs)) {
                return false;
            }
            // Stops at the first organisation userId belongs to; if none match, control falls
            // through to the final false.
            for (Long org : permOrgs) {
                if (UserServiceHelper.isUserBelongTo(userId, org)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Organisation-aware overload: admins pass outright; others need the query item on
     * wf_hiprocinst and an organisation containing userId, and the && skips the organisation
     * lookup when the item is missing.
     */
    public static boolean hasHandlerProcessQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_hiprocinst",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_hiprocinst", "47150e89000000ac"));
        }
    }

    /**
     * Organisation-aware query check for wf_participant, same short-circuit order as above.
     */
    public static boolean hasToHandlerTaskQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_participant",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_participant", "47150e89000000ac"));
        }
    }

    /**
     * Organisation-aware query check for wf_msg_receiver.
     */
    public static boolean hasMessageQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_msg_receiver",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_msg_receiver", "47150e89000000ac"));
        }
    }

    /**
     * Organisation-aware query check for wf_hicomment.
     */
    public static boolean hasHandlerTaskQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_hicomment",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_hicomment", "47150e89000000ac"));
        }
    }

    /**
     * Organisation-aware query check for wf_processdefinition.
     */
    public static boolean hasProcessQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_processdefinition",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_processdefinition", "47150e89000000ac"));
        }
    }

    /**
     * Organisation-aware query check for wf_execution; same result as the two-argument
     * hasExecutionQueryPerm.
     */
    public static boolean hasToHandlerProcessQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_execution", "47150e89000000ac"));
        }
    }

    /**
     * Organisation-aware query check for wf_execution.
     */
    public static boolean hasExecutionQueryPerm(final String apiVersion, final Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
                    "47150e89000000ac") && hasUserPermOrg(userId, "wf_execution", "47150e89000000ac"));
        }
    }

    /**
     * True when wf_hiparticipant has any row for this task and user, whatever its type or end
     * time.
     */
    public static boolean isTaskHiparticipant(Long taskId, Long userId) {
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", userId);
        return QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] {q1, q2});
    }

    /**
     * Adds a type filter to the participant lookup, so the user must be linked to the task in that
     * role.
     */
    public static boolean isTaskParticipantByType(Long taskId, Long userId, String type) {
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", userId);
        QFilter q3 = new QFilter("type", "=", type);
        return QueryServiceHelper.exists("wf_participant", new QFilter[] {q1, q2, q3});
    }

    /**
     * Matches current participants in wf_participant rather than the history table.
     */
    public static boolean isTaskParticipant(Long taskId, Long userId) {
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", userId);
        return QueryServiceHelper.exists("wf_participant", new QFilter[] {q1, q2});
    }

    /**
     * True only when the number of matching rows equals the number of ids, e.g. three ids need
     * three rows. An empty list fails, and duplicate ids or several rows per task shift the count.
     */
    public static boolean isTaskParticipant(List<Long> taskIds, Long userId) {
        QFilter q1 = new QFilter("taskid", "in", taskIds);
        QFilter q2 = new QFilter("userid", "=", userId);
        DynamicObjectCollection col = QueryServiceHelper.query("wf_participant", TASTID_USERID, new QFilter[] {q1, q2});
        return (col != null && !col.isEmpty()) && taskIds.size() == col.size();
    }

    /**
     * Same count rule as the list form of isTaskParticipant, with the type filter narrowing the
     * rows counted.
     */
    public static boolean isTaskParticipantByType(List<Long> taskIds, Long userId, String type) {
        QFilter q1 = new QFilter("taskid", "in", taskIds);
        QFilter q2 = new QFilter("userid", "=", userId);
        QFilter q3 = new QFilter("type", "=", type);
        DynamicObjectCollection col = QueryServiceHelper.query("wf_participant", TASTID_USERID, new QFilter[] {q1, q2, q3});
        return col != null && !col.isEmpty() && taskIds.size() == col.size();
    }

    /**
     * History version of the count rule: passes only when matching wf_hiparticipant rows equal the
     * id count.
     */
    public static boolean isTaskHiparticipant(List<Long> taskIds, Long userId) {
        QFilter q1 = new QFilter("taskId", "in", taskIds);
        QFilter q2 = new QFilter("userId", "=", userId);
        DynamicObjectCollection col = QueryServiceHelper.query("wf_hiparticipant", TASTID_USERID, new QFilter[] {q1, q2});
        return (col != null && !col.isEmpty()) && taskIds.size() == col.size();
    }

    /**
     * Every task must list userId among its related people; a task with no people fails. An empty
     * taskIds list skips the loop and returns true.
     */
    public static boolean isTaskRelationship(List<Long> taskIds, Long userId) {
        Map<Long, Set<Long>> allUserId = collectAllPerson(taskIds);
        for (Long task : taskIds) {
            if (CollectionUtils.isEmpty(allUserId.get(task))) {
                return false;
            }
            if (!allUserId.get(task).contains(userId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds, per task id, the union of users from four sources: starter and assignee on the
     * history task, user ids on history identity links, and owner and assignee on handle-log rows.
     * Later queries add to the sets earlier ones created.
     */
    private static Map<Long, Set<Long>> collectAllPerson(List<Long> taskIds) {
        Map<Long, Set<Long>> ret = new HashMap<>();
        QFilter q1 = new QFilter("id", "in", taskIds);
        DynamicObjectCollection col = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(), "id,starterid",
            new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "id", "starterid");

        q1 = new QFilter("id", "in", taskIds);
        col = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(), "id,assigneeid", new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "id", "assigneeid");

        q1 = new QFilter("taskId", "in", taskIds);
        col = QueryServiceHelper.query(EntityNumberConstant.getHiIdentityLinkEntityNumber(), TASTID_USERID, new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "taskId", "userid");

        q1 = new QFilter("taskId", "in", taskIds);
        col = QueryServiceHelper.query("wf_taskhandlelog", "taskid,ownerid,assigneeid", new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "taskId", "ownerid", "assigneeid");
        return ret;
    }

    /**
     * Map form: groups rows by the key field and adds each non-empty user field value to that
     * task's set. Existing sets are reused, so repeated calls merge rather than overwrite.
     */
    private static void singleCollectionUserIds(Map<Long, Set<Long>> ret, DynamicObjectCollection col, String key, String... userFields) {
        if (col != null && !col.isEmpty()) {
            for (DynamicObject op : col) {
                Long taskid = op.getLong(key);
                Set<Long> t = ret.get(taskid);
                // The first row for a task creates its set; put below stores it, and is harmless
                // for a set already in the map.
                if (t == null) {
                    t = new HashSet<>();
                }
                for (String p : userFields) {
                    Long tmp = op.getLong(p);
                    if (WfUtils.isNotEmpty(tmp)) {
                        t.add(tmp);
                    }
                }
                ret.put(taskid, t);
            }
        }
    }

    /**
     * Despite the name, checks the process instance: true when wf_hiprocinst has that id with
     * startuserid equal to userId.
     */
    public static boolean isTaskStarter(Long processInsId, Long userId) {
        QFilter q1 = new QFilter("id", "=", processInsId);
        QFilter q2 = new QFilter("startuserid", "=", userId);
        return QueryServiceHelper.exists("wf_hiprocinst", new QFilter[] {q1, q2});
    }

    /**
     * Coordination rows are matched on assigneeid, the user the task was sent to for coordination.
     */
    public static boolean isTaskCoordinate(Long taskId, Long userId) {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskId", "=", taskId);
        QFilter q3 = new QFilter("assigneeid", "=", userId);
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {q2, q1, q3});
    }

    /**
     * Transfer rows are matched on ownerid instead of assigneeid.
     */
    public static boolean isTaskTransfer(Long taskId, Long userId) {
        QFilter q1 = new QFilter("type", "=", "transfer");
        QFilter q2 = new QFilter("taskId", "=", taskId);
        QFilter q4 = new QFilter("ownerid", "=", userId);
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {q2, q1, q4});
    }

    /**
     * Only history participant rows with an end time set count, so a participant whose row is
     * still open does not match.
     */
    public static boolean isTaskAssignee(Long taskId, Long userId) {
        QFilter q1 = new QFilter("userId", "=", userId);
        QFilter q2 = new QFilter("taskId", "=", taskId);
        QFilter q4 = new QFilter("endtime", "is not null", null);
        return QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] {q2, q1, q4});
    }

    /**
     * 判断是否需要校验工作流开放接口权限(是否需要校验权限)
     *
     * @param apiVersion interface version
     * @return true-需要进行权限校验, false-不需要进行权限校验
     */
    public static boolean isNeedCheckApiPer(String apiVersion) {
        // equalsIgnoreCase on the constant tolerates a null apiVersion, which falls to the final
        // true like any unknown version.
        if (APIV1.equalsIgnoreCase(apiVersion)) {
            return !WfConfigurationUtil.disableCheckV1Api();
        }
        if (APIV2.equalsIgnoreCase(apiVersion)) {
            return !WfConfigurationUtil.disableCheckV2Api();
        }
        return true;
    }

    /**
     * 判断是否是流程相关人权限(流程实例相关人权限)
     *
     * @param businessKey businessKey
     * @param userId      userId
     * @return true-具有流程相关人权限, false-不具有流程相关人权限
     */
    public static boolean isRelatedPerson(String businessKey, Long userId) {
        // Related people are the start users of every history instance carrying this business key,
        // plus the task participants and handle-log owners and assignees of those instances.
        List<Long> procInstIds = new ArrayList<>(10);
        Set<Long> relatedPersons = new HashSet<>(16);
        QFilter instFilter = new QFilter("businessKey", "=", businessKey);
        DynamicObjectCollection instCols = QueryServiceHelper.query("wf_hiprocinst",
            String.format(FORMATSTRING_TWO, "processInstanceId", "startUserId"), new QFilter[] {instFilter});
        if (WfUtils.isNotEmptyForCollection(instCols)) {
            for (DynamicObject dynamicObject : instCols) {
                Long procInstId = dynamicObject.getLong("processInstanceId");
                if (WfUtils.isNotEmpty(procInstId)) {
                    procInstIds.add(procInstId);
                }
                Long startUserId = dynamicObject.getLong("startUserId");
                if (WfUtils.isNotEmpty(startUserId)) {
                    relatedPersons.add(startUserId);
                }
            }
        }
        if (WfUtils.isNotEmptyForCollection(procInstIds)) {
            relatedPersons.addAll(getTaskRelatedPersons(procInstIds));
        }

        // With nobody collected, e.g. no instance for the business key, the result is false.
        if (relatedPersons.isEmpty()) {
            return false;
        } else {
            return relatedPersons.contains(userId);
        }
    }

    /**
     * Participants come from the task service as entities and are wrapped into a collection so the
     * Set form of singleCollectionUserIds can read their userId field.
     */
    private static Set<Long> getTaskRelatedPersons(List<Long> procInstIds) {
        Set<Long> relatedPersons = new HashSet<>(16);
        QFilter filter = new QFilter("processInstanceId", "in", procInstIds);
        DynamicObjectCollection participantCols = new DynamicObjectCollection();
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        List<HistoricIdentityLinkEntity> participants = taskService.findParticipantsByProcInstIds(procInstIds, "userId");
        if (WfUtils.isNotEmptyForCollection(participants)) {
            for (HistoricIdentityLinkEntity entity : participants) {
                participantCols.add(entity.getDynamicObject());
            }
        }
        singleCollectionUserIds(relatedPersons, participantCols, "userId");

        // Handle-log rows are filtered by process instance, the filter built above, and both owner
        // and assignee are taken.
        DynamicObjectCollection handleLogCols = QueryServiceHelper.query("wf_taskhandlelog",
            String.format(FORMATSTRING_TWO, "ownerId", "assigneeid"), new QFilter[] {filter});
        singleCollectionUserIds(relatedPersons, handleLogCols, "ownerId", "assigneeid");

        return relatedPersons;
    }

    /**
     * Counts receiver rows whose message id is in the list for this user and succeeds only when
     * the count equals the list size, e.g. two ids need a count of two. Duplicate ids in the list
     * make the sizes differ.
     */
    public static boolean checkUserIsReceiver(List<Long> messageIds, Long userId) {
        boolean result = Boolean.FALSE;
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from t_wf_msgreceiver a");
        sql.append(" where a.fmessageid in (?) ");
        sql.append(" and a.freceiverid = ").append(userId);
        int count = 0;
        // Each ? becomes a placeholder list sized to messageIds, so the array passed below binds
        // one value per placeholder.
        String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(messageIds.size()));
        try (DataSet dataSet = DB.queryDataSet("checkUserIsReceiver", DBRoute.workflow, newSql, messageIds.toArray())) {
            if (!dataSet.isEmpty()) {
                // The count query yields a single row, so only the first is read.
                for (Row row : dataSet) {
                    count = row.getInteger("count");
                    break;
                }
            }
            if (count == messageIds.size()) {
                result = Boolean.TRUE;
            }
        }
        return result;
    }

    /**
     * Set form: adds non-empty values of each listed field from every row into ret, with no
     * grouping by task.
     */
    private static void singleCollectionUserIds(Set<Long> ret, DynamicObjectCollection col, String... userFields) {
        if (col != null && !col.isEmpty()) {
            for (DynamicObject op : col) {
                for (String p : userFields) {
                    Long tmp = op.getLong(p);
                    if (WfUtils.isNotEmpty(tmp)) {
                        ret.add(tmp);
                    }
                }
            }
        }
    }

    /**
     * 判断当前用户是否发起人
     */
    public static boolean isProcessStartUser(Long procInstId, Long userId) {
        // Matches the history instance's creatorid, not the startuserid used by isTaskStarter.
        QFilter q1 = new QFilter("id", "=", procInstId);
        QFilter q2 = new QFilter("creatorid", "=", userId);
        return QueryServiceHelper.exists(EntityNumberConstant.getHiProcInstEntityNumber(), new QFilter[] {q1, q2});
    }


    /**
     * True when the delegation setting with this id has userId as its assignor.
     */
    public static boolean isMyDelegateUser(Long delegateId,Long userId){
        QFilter filter1 = new QFilter("id", "=",delegateId);
        QFilter filter2 = new QFilter("assignorid", "=",userId);
        return QueryServiceHelper.exists("wf_delegatesetting", new QFilter[] {filter1, filter2});
    }

    /**
     * Unlike the list participant checks, this passes if any one of the tasks has a coordination
     * row for the user.
     */
    public static boolean isTaskCoordinates(List<Long> taskIds, Long userId) {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskId", "in", taskIds);
        QFilter q3 = new QFilter("assigneeid", "=", userId);
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {q2, q1, q3});
    }

    /**
     * 查询任务的批量操作、受控及流程类型信息，用于判断特殊场景下按钮是否可点击
     */
    public static List<Map<String, Object>> isCanClickButtonForSpecialScene(List<Long> taskIds) {
        // Returns one map per task row found, holding batchop, control and processtype; ids with
        // no row add nothing and an empty result gives an empty list.
        String selectedFields = "batchop,control,processtype";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("wf_task", selectedFields, new QFilter[] {qFilter});
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            for (DynamicObject dyObj : dynamicObjectCollection) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("batchop", dyObj.get("batchop"));
                data.put("control", dyObj.get("control"));
                data.put("processtype", dyObj.get("processtype"));
                dataList.add(data);
            }
        }
        return dataList;
    }

    /**
     * Either of two items on wf_delegatesetting is enough besides admin rights; the same two items
     * mean update on wf_role and enable on wf_processdefinition above.
     */
    public static boolean canUpdateDelegateSetting(final String apiVersion){
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || (

                    PermissionServiceHelper
                            .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_delegatesetting",
                                    "4715a0df000000ac")

                            ||
                                    PermissionServiceHelper
                            .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_delegatesetting",
                                    "4730fc5d000000ac"));
        }
    }

    /**
     * Deletion needs its own item on wf_delegatesetting; the update items do not grant it.
     */
    public static boolean canDeleteDelegateSetting(final String apiVersion){
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) ||
                       PermissionServiceHelper
                            .checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_delegatesetting",
                                    "4715e1f1000000ac");
        }
    }

    /**
     * Shared gate with the PROCESSRELATIONPERSON item on wf_execution.
     */
    public static boolean hasProcessRelationPersonPerm(final String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                    || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", PROCESSRELATIONPERSON);
        }
    }

    /**
     * Shared gate with the try-trigger item on wf_execution.
     */
    public static boolean hasProcessTryTriggerProcessPerm(final String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                    || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", PERMID_TRYTRIGGERPROCESS);
        }
    }

    /**
     * Shared gate with the call-activity completion item on wf_execution.
     */
    public static boolean hasCompleteCallActivityPerm(final String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        } else {
            return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId())
                    || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_execution", PERMID_COMPLETECALLACTIVITY);
        }
    }
}
