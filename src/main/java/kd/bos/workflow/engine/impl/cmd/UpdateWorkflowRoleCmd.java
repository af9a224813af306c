/*
 * Synchronizes a batch of workflow role definitions into stored role records, creating roles whose
 * number is new and extending those that already exist. The command first gathers every role
 * number and every referenced organization, user and position id, then loads the existing roles
 * and that base data in bulk into maps that the per-role loop and updateRoleEntry only read from.
 * Each role is handled on its own: a failure adds a message to errorInfo and the loop moves on,
 * while a success is followed by a change-log record describing the entries added. The result is
 * false with the joined messages if any role failed, otherwise true.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.log.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;

/**
 * Runs inside a CommandContext, which supplies the role and change-log entity managers used during
 * execute.
 */
public class UpdateWorkflowRoleCmd implements Command<WorkflowRoleResult> {
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Input batch read only by execute; it and each role's entry list are iterated directly, so
     * they are expected to be non-null.
     */
    public List<WorkflowRole> roles;
    /**
     * Builds the duplicate-check key for an entry; "%1s" only sets a minimum width, so org 10,
     * function type 20, user 30 gives "org=10functiontype=20user=30", and a null id prints as
     * "null".
     */
    private static final String FORMATSTRING = "org=%1sfunctiontype=%2suser=%3s";
    private static final String FUNCTIONTYPE = "functiontype";
    private static final String NUMBER = "number";
    private static final String USER_ID = "user_id";
    private static final String ORG_ID = "org_id";
    /**
     * Entry column used instead of USER_ID when the role type equals APPROVALPOSITION.
     */
    private static final String POSITION_ID = "approvalPosition_id";
    private static final String APPROVALPOSITION = "approvalposition";
    private static final String USER = "user";
    private static final String ORG = "org";
    private static final String INCLUDADMINSUB = "includadminsub";
    private static final String PARAM = "param";
    /**
     * Flag serialized into each entry's PARAM JSON, recording whether the entry's organization is
     * administrative.
     */
    private static final String ISADMINORG = "isAdminOrg";

    public UpdateWorkflowRoleCmd(List<WorkflowRole> roles) {
        this.roles = roles;
    }

    @Override
    public WorkflowRoleResult execute(CommandContext commandContext) {

        WorkflowRoleResult result = new WorkflowRoleResult();
        RoleEntityManager roleEntityManager = commandContext.getRoleEntityManager();

        // Collects ids across all roles so that users, positions and organizations are each loaded
        // with a single IN query rather than once per entry.
        List<String> numberList = new ArrayList<>(roles.size());
        Set<Long> orgSet = new HashSet<>(roles.size());
        Set<Long> userSet = new HashSet<>(roles.size());
        Set<Long> positionSet = new HashSet<>(roles.size());
        for (WorkflowRole role : roles) {
            numberList.add(role.getNumber());
            for (WorkflowRoleEntry entry : role.getRoleEntry()) {
                orgSet.add(entry.getOrg());
                userSet.add(entry.getUser());
                positionSet.add(entry.getApprovalPosition());
            }
        }

        /* 查询可能存在的数据 */
        List<RoleEntity> roleEntity = roleEntityManager
                .findByQueryFilters(new QFilter[]{new QFilter(NUMBER, "in", numberList)});
        // Maps role number to its stored entity; new roles are added at the end of the loop, so a
        // number repeated later in the same batch takes the update path.
        Map<String, RoleEntity> roleEntityMap = new HashMap<>(roles.size());
        for (RoleEntity entiy : roleEntity) {
            roleEntityMap.put(entiy.getNumber(), entiy);
        }

        Map<Long, DynamicObject> userMap = new HashMap<>(userSet.size());
        // The query is skipped when no ids were collected, leaving the map empty and every name
        // lookup falling back to the raw id.
        if (!userSet.isEmpty()) {
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name",
                    new QFilter[]{new QFilter("id", "in", userSet)});
            for (DynamicObject user : users) {
                userMap.put(user.getLong("id"), user);
            }
        }

        Map<Long, DynamicObject> positionMap = new HashMap<>(positionSet.size());
        if (WfUtils.isNotEmptyForCollection(positionSet)) {
            DynamicObject[] positions = BusinessDataServiceHelper.load("bos_position", "id,name",
                    new QFilter[]{new QFilter("id", "in", positionSet)});
            for (DynamicObject position : positions) {
                positionMap.put(position.getLong("id"), position);
            }
        }

        Map<Long, DynamicObject> orgMap = new HashMap<>(orgSet.size());
        // Holds only administrative organizations, always mapped to TRUE, so a non-null lookup
        // serves as the membership test.
        Map<Long, Boolean> adminOrgMap = new HashMap<>(orgSet.size());
        if (!orgSet.isEmpty()) {
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name,fisadministrative",
                    new QFilter[]{new QFilter("id", "in", orgSet)});
            for (DynamicObject org : orgs) {
                orgMap.put(org.getLong("id"), org);
                if (org.getBoolean("fisadministrative")) {
                    adminOrgMap.put(org.getLong("id"), Boolean.TRUE);
                }
            }
        }

        // Accumulates one message per failed role; each message ends with a punctuation mark that
        // is replaced before the result is built.
        StringBuilder errorInfo = new StringBuilder();
        for (WorkflowRole role : roles) {

            // Change-log detail for this role: a fixed "added entries" prompt followed by one
            // segment per entry actually added.
            ILocaleString detail = new LocaleString();
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加分录：", "UpdateWorkflowRoleCmd_3",
                    "bos-wf-engine"));

            ILocaleString title = WfUtils.getPromptWordLocaleString("同步工作流角色：",
                    "UpdateWorkflowRoleCmd_4", "bos-wf-engine");

            String number = role.getNumber();
            // A KDException from any step for this role is caught below, logged and recorded as a
            // failure, and the loop continues with the next role.
            try {
                String name = role.getName();
                Long orgUnit = role.getOrgUnit();
                Long manager = role.getManager();
                String description = role.getDescription();
                String roleType = WfUtils.isNotEmpty(role.getRoleType()) ? role.getRoleType() : USER;

                RoleEntity entity = roleEntityMap.get(number);
                // Update path: fields are overwritten only when supplied, and entries are only
                // ever added, never removed or changed.
                if (entity != null) {

                    // Name uniqueness is checked only when a new name is given: another role with
                    // the same name but a different number blocks the sync.
                    if (!WfUtils.isNullObject(name)) {
                        QFilter qFilter = new QFilter("name", "=", name);
                        QFilter qFilter1 = new QFilter(NUMBER, "!=", number);
                        if (QueryServiceHelper.exists("wf_role", new QFilter[]{qFilter, qFilter1})) {
                            logger.warn(String.format("编码[%s]同步失败,失败原因:“名称”已存在，请按要求填写“名称”;", number));
                            errorInfo.append(String.format(
                                    ResManager.loadKDString("编码“%s”同步失败，失败原因：“名称”已存在，请按要求填写“名称”。",
                                            "UpdateWorkflowRoleCmd_2",
                                            "bos-wf-engine"),
                                    number));
                            // Skipping here also skips the change log, so failed roles leave no
                            // log record.
                            continue;
                        }
                        entity.setName(name);
                        // For example, name "Approvers" and number "R01" append "Approvers(R01)"
                        // to the title.
                        title = mulitLangAppendString(title, String.format("%s(%s)", name, number));
                    } else {
                        title = mulitLangAppendString(title, number);
                    }

                    // A stored role with no type is treated as a user role, matching the default
                    // applied to incoming roles.
                    String entityRoleType = Optional.ofNullable(entity.getRoleType()).orElseGet(() -> USER);
                    // Role type cannot change once a role exists, because existing entries point
                    // at either users or positions.
                    if (!roleType.equals(entityRoleType)) {
                        errorInfo.append(String.format(
                                ResManager.loadKDString("编码[%s]同步失败,失败原因[“角色类型”不允许修改];", "UpdateWorkflowRoleCmd_8",
                                        "bos-wf-engine"),
                                number));
                        continue;
                    }

                    entity.setRoleType(roleType);

                    // Null incoming values keep the stored values, so callers can send partial
                    // updates.
                    if (!WfUtils.isNullObject(orgUnit)) {
                        entity.setOrgUnit(orgUnit);
                    }
                    if (!WfUtils.isNullObject(manager)) {
                        entity.setManager(manager);
                    }
                    if (!WfUtils.isNullObject(description)) {
                        entity.setDescription(description);
                    }

                    // Passes the maps loaded above; the returned detail includes one segment per
                    // new entry.
                    detail = updateRoleEntry(entity, role.getRoleEntry(), detail, userMap, orgMap, adminOrgMap, positionMap);

                    roleEntityManager.update(entity);
                } else {

                    // Create path; the new entity is only inserted after the name check passes, so
                    // a rejected role is never stored.
                    entity = roleEntityManager.create();
                    QFilter qFilter = new QFilter("name", "=", name);
                    QFilter qFilter1 = new QFilter(NUMBER, "!=", number);
                    if (QueryServiceHelper.exists("wf_role", new QFilter[]{qFilter, qFilter1})) {
                        logger.warn(String.format("编码[%s]同步失败,失败原因:“名称”已存在，请按要求填写“名称”;", number));
                        errorInfo.append(String.format(
                                ResManager.loadKDString("编码“%s”同步失败，失败原因：“名称”已存在，请按要求填写“名称”。",
                                        "UpdateWorkflowRoleCmd_2", "bos-wf-engine"), number));
                        continue;
                    }
                    // Unlike the update path, every field is written even when null.
                    entity.setName(name);
                    if (WfUtils.isNotEmpty(name)) {
                        title = mulitLangAppendString(title, String.format("%s(%s)", name, number));
                    } else {
                        title = mulitLangAppendString(title, number);
                    }
                    entity.setNumber(number);
                    entity.setOrgUnit(orgUnit);
                    entity.setManager(manager);
                    entity.setDescription(description);
                    entity.setRoleType(roleType);

                    DynamicObjectCollection collection = entity.getRoleEntry();
                    // Starts empty, so only entries repeated within the incoming list are dropped
                    // as duplicates.
                    Set<String> set = new HashSet<>(role.getRoleEntry().size());
                    for (WorkflowRoleEntry entry : role.getRoleEntry()) {
                        Long orgId = entry.getOrg();
                        Long functionId = entry.getFunctiontype();
                        // The id stored and checked depends on the role type: the position for
                        // position roles, otherwise the user.
                        Long basicDataObjId = APPROVALPOSITION.equals(roleType) ? entry.getApprovalPosition() : entry.getUser();
                        Boolean includadminsub = entry.getIncludadminsub();

                        // An entry is added only if its key is new and it carries the id its role
                        // type needs; for example, a position role entry that has only a user id
                        // is skipped.
                        if (!set.contains(String.format(FORMATSTRING, orgId, functionId, basicDataObjId))
                                && isRoleEntryMatchRoleType(roleType, entry.getUser(), entry.getApprovalPosition())) {
                            set.add(String.format(FORMATSTRING, orgId, functionId, basicDataObjId));
                            DynamicObject item = new DynamicObject(collection.getDynamicObjectType());
                            item.set(ORG_ID, orgId);
                            item.set(FUNCTIONTYPE, functionId);
                            item.set(APPROVALPOSITION.equals(roleType) ? POSITION_ID : USER_ID, basicDataObjId);
                            Map<String, Object> params = new HashMap<>(1);

                            // Administrative organizations take the entry's include-subordinates
                            // value, defaulting to TRUE; other organizations always store FALSE.
                            if (adminOrgMap.get(orgId) != null) {
                                item.set(INCLUDADMINSUB, StringUtils.isNotBlank(includadminsub) ? includadminsub : Boolean.TRUE);
                                params.put(ISADMINORG, Boolean.TRUE);
                            } else {
                                item.set(INCLUDADMINSUB, Boolean.FALSE);
                                params.put(ISADMINORG, Boolean.FALSE);
                            }

                            // Stored as JSON such as {"isAdminOrg":true}.
                            item.set(PARAM, SerializationUtils.toJsonString(params));
                            collection.add(item);

                            // Each added entry contributes "label, name or raw id, 、, organization
                            // label, organization name or raw id, ;" to the detail.
                            detail = mulitLangAppend(detail, getAddBasedataFieldDesc(roleType));

                            DynamicObject basedataObj = getBasedataObjByRoleType(roleType, basicDataObjId, userMap, positionMap);

                            if (basedataObj != null) {
                                detail = mulitLangAppend(detail, basedataObj.getLocaleString("name"));
                                detail = mulitLangAppendString(detail, "、");
                            } else {
                                detail = mulitLangAppendString(detail, basicDataObjId + "、");
                            }
                            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批组织 ",
                                    "UpdateWorkflowRoleCmd_6", "bos-wf-engine"));
                            DynamicObject org = orgMap.get(orgId);
                            if (org != null) {
                                detail = mulitLangAppend(detail, org.getLocaleString("name"));
                                detail = mulitLangAppendString(detail, ";");
                            } else {
                                detail = mulitLangAppendString(detail, orgId + ";");
                            }
                        }
                    }
                    // Registered in the map after insert so that a later role in the batch with
                    // the same number updates this entity.
                    roleEntityManager.insert(entity);
                    roleEntityMap.put(number, entity);
                }

                // 记录日志
                try {
                    // Logging failures are caught separately and only warned about, so they never
                    // turn a successful sync into a failure.
                    BaseChangeLogsEntity log = commandContext.getBaseChangeLogsEntityManager().create();
                    log.setBaseFormId(entity.getId());
                    log.setType("role");
                    log.setOp("api");
                    // The title is cut to 230 characters and the shown detail to 1000, while the
                    // full detail is kept in its own field.
                    log.setTitle(WfUtils.subILocaleString(title, 230));
                    log.setDetail(detail);
                    log.setShowDetail(WfUtils.subILocaleString(detail, 1000));
                    // The modifier is the user of the current request, not anyone named in the
                    // role data.
                    log.setModifier(RequestContext.get().getUserId());
                    commandContext.getBaseChangeLogsEntityManager().insert(log);
                } catch (KDException e) {
                    logger.warn(String.format("编码[%1s]日志记录失败,失败原因:%2s;", number, e.toString()));
                }
            } catch (KDException e) {
                logger.warn(String.format("编码[%1s]同步失败,失败原因:%2s;", number, e.toString()));
                errorInfo.append(String.format(
                        ResManager.loadKDString("编码“%1s”同步失败，失败原因“%2s”。", "UpdateWorkflowRoleCmd_0",
                                "bos-wf-engine"),
                        number, e.getMessage()));
            }
        }
        if (errorInfo.length() != 0) {
            // Drops the final character of the last message and ends the text with a full stop
            // instead.
            errorInfo.deleteCharAt(errorInfo.length() - 1);
            errorInfo.append("。");
            result.setResult(Boolean.FALSE);
            result.setDesc(errorInfo.toString());
        } else {
            result.setResult(Boolean.TRUE);
            result.setDesc(ResManager.loadKDString("同步成功。", "UpdateWorkflowRoleCmd_1",
                    "bos-wf-engine"));
        }
        return result;
    }

    /**
     * Seeds the key set from the entries already stored on the entity, so re-sent entries are
     * skipped; it adds new ones to the entity's collection in place and returns the extended
     * detail text.
     */
    private ILocaleString updateRoleEntry(RoleEntity entity, List<WorkflowRoleEntry> list, ILocaleString detail, Map<Long, DynamicObject> userMap,
                                          Map<Long, DynamicObject> orgMap, Map<Long, Boolean> adminOrgMap, Map<Long, DynamicObject> positionMap) {
        DynamicObjectCollection collection = entity.getRoleEntry();
        Set<String> set = new HashSet<>(collection.size());
        // Uses the stored role type, which execute has already checked matches the incoming one.
        String roleType = entity.getRoleType();
        for (DynamicObject roleentry : collection) {
            // Reads the position or user column according to the role type, so keys built from
            // stored and incoming entries are comparable.
            Long basicDataObjId = APPROVALPOSITION.equals(roleType) ? roleentry.getLong(POSITION_ID)
                    : roleentry.getLong(USER_ID);
            set.add(String.format(FORMATSTRING, roleentry.getLong(ORG_ID), roleentry.getLong(FUNCTIONTYPE), basicDataObjId));
        }
        for (WorkflowRoleEntry entry : list) {
            Long orgId = entry.getOrg();
            Long functionId = entry.getFunctiontype();
            Long basicDataObjId = APPROVALPOSITION.equals(roleType) ? entry.getApprovalPosition() : entry.getUser();
            Boolean includadminsub = entry.getIncludadminsub();
            if (!set.contains(String.format(FORMATSTRING, orgId, functionId, basicDataObjId))
                    && isRoleEntryMatchRoleType(roleType, entry.getUser(), entry.getApprovalPosition())) {
                set.add(String.format(FORMATSTRING, orgId, functionId, basicDataObjId));
                DynamicObject item = new DynamicObject(collection.getDynamicObjectType());
                item.set(ORG_ID, orgId);
                item.set(FUNCTIONTYPE, functionId);
                item.set(APPROVALPOSITION.equals(roleType) ? POSITION_ID : USER_ID, basicDataObjId);
                Map<String, Object> params = new HashMap<>(1);
                if (adminOrgMap.get(orgId) != null) {
                    item.set(INCLUDADMINSUB, StringUtils.isNotBlank(includadminsub) ? includadminsub : Boolean.TRUE);
                    params.put(ISADMINORG, Boolean.TRUE);
                } else {
                    item.set(INCLUDADMINSUB, Boolean.FALSE);
                    params.put(ISADMINORG, Boolean.FALSE);
                }
                item.set(PARAM, SerializationUtils.toJsonString(params));
                collection.add(item);

                detail = mulitLangAppend(detail, getAddBasedataFieldDesc(roleType));

                DynamicObject basicDataObj = getBasedataObjByRoleType(roleType, basicDataObjId, userMap, positionMap);

                if (basicDataObj != null) {
                    detail = mulitLangAppend(detail, basicDataObj.getLocaleString("name"));
                    detail = mulitLangAppendString(detail, "、");
                } else {
                    detail = mulitLangAppendString(detail, basicDataObjId + "、");
                }
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批组织 ",
                        "UpdateWorkflowRoleCmd_6", "bos-wf-engine"));
                DynamicObject org = orgMap.get(orgId);
                if (org != null) {
                    detail = mulitLangAppend(detail, org.getLocaleString("name"));
                    detail = mulitLangAppendString(detail, ";");
                } else {
                    detail = mulitLangAppendString(detail, orgId + ";");
                }
            }
        }
        return detail;
    }

    /**
     * Joins the two multi-language strings with no separator between them.
     */
    private static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
        return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
    }

    /**
     * Appends the same plain text to each supported language, treating a missing or empty value as
     * ""; it modifies lString in place and returns that same object.
     */
    private static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? ""
                    : lString.getItem(l);
            lString.setItem(l, itemStr + string);
        }
        return lString;
    }

    /**
     * Chooses the entry label for the detail text: position wording for position roles, staff
     * wording for every other type.
     */
    private ILocaleString getAddBasedataFieldDesc(String roleType) {
        return (APPROVALPOSITION.equals(roleType)) ? ResManager.getLocaleString(" 审批岗位 ",
                "UpdateWorkflowRoleCmd_7", "bos-wf-engine") :
                ResManager.getLocaleString(" 审批人员 ", "UpdateWorkflowRoleCmd_5",
                        "bos-wf-engine");
    }

    /**
     * True only when the role type is one of the two known values and the matching id is
     * non-empty; any other role type rejects every entry.
     */
    private boolean isRoleEntryMatchRoleType(String roleType, Long userId, Long positionId) {
        return (APPROVALPOSITION.equals(roleType) && WfUtils.isNotEmpty(positionId)) ||
                (USER.equals(roleType) && WfUtils.isNotEmpty(userId));
    }

    /**
     * Returns null when the id was not loaded, and callers then log the raw id instead of a name.
     */
    private DynamicObject getBasedataObjByRoleType(String roleType, Long basicDataObjId, Map<Long, DynamicObject> userMap, Map<Long, DynamicObject> positionMap) {
        return (APPROVALPOSITION.equals(roleType)) ? positionMap.get(basicDataObjId) :
                userMap.get(basicDataObjId);
    }
}
