/*
 * Resolves the user ids of a workflow role participant. getUsers reads the participant's role,
 * business-org field and dimension settings, turns the bill's org and dimension values into ids,
 * and returns the users of the role entries that match them. Org matching goes through
 * getMatchedEntryRoles, which compares each entry's org via match and retries up the org's
 * superiors when nothing matches; isDimensionMatched then checks each entry's dimensions against
 * the values collected from the bill. doExtract turns a matched entry into enabled user ids,
 * falling back to a designated person or a superior when none are enabled. Every step writes
 * nested blocks into the shared RunTimeLog, and getUsers stores the "dimenDesc" transient variable
 * there before the dimension checks read it.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class RoleParticipantParser {
    /**
     * Property and entity names read from the wf_role object and its role entries; they are fixed
     * values and form no per-call state.
     */
    private final String WF_ROLE = "wf_role";
    private final String WF_ROLE_ORGUNIT = "orgunit";
    private final String WF_ROLE_ROLEENTRY = "roleentry";
    private final String ROLEENTRY_USER = "user";
    private final String ROLEENTRY_ALTERNATETYPE = "alternatetype";
    private final String ALTERNATETYPE_ITEM_SUPERIOR = "superior";
    private final String ALTERNATETYPE_ITEM_DESIGNATEDPERSON = "designatedPerson";
    private final String ROLEENTRY_ALTERNATEUSER = "alternateuser";
    private final String ROLEENTRY_ORG = "org";
    private final String WF_ROLE_APPROVALPOSITION = "approvalposition";
    private final String INCLUDADMINSUB = "includadminsub";
    /**
     * Scene keys accepted by getParaseDescByScene to pick a log template for ordinary or
     * approval-position roles.
     */
    private final String SCENE_2 = "scene2";
    private final String SCENE_9 = "scene9";
    private final String SCENE_8 = "scene8";
    private final String SCENE_3 = "scene3";
    private final String SCENE_16 = "scene16";
    private final String ROLETYPE = "roletype";
    protected static Log logger = LogFactory.getLog(RoleParticipantParser.class);
    /**
     * Built eagerly when the class loads; the instance holds only constant fields, so the parse
     * state of one call lives in locals and in RunTimeLog.
     */
    private static RoleParticipantParser uniqueInstance = new RoleParticipantParser();
    public static final String SUPERIOR = "superior";

    /**
     * The private constructor leaves getInstance as the only way to reach the parser.
     */
    private RoleParticipantParser() {
    }

    protected static RoleParticipantParser getInstance() {
        return uniqueInstance;
    }

    /**
     * Returns the matched user ids in the order they were found, without removing duplicates, so a
     * user reached through two orgs or two entries appears twice. A null pme gives an empty list.
     * An unloadable role or a role without an org unit also gives an empty list, and those early
     * returns skip the closing log block and the final debug line. Any exception raised inside,
     * including the one for a missing role id, is rethrown as a participant parse error carrying
     * only the message.
     */
    protected List<Long> getUsers(ParticipantModelEntity pme, VariableScope variableScope, String businessKey) {
        String entityNumber = WfUtils.getEntityNumberFromVariableScope(variableScope);
        List<Long> userIds = new ArrayList(3);
        if (null == pme) {
            return userIds;
        } else {
            logger.debug(String.format("RoleParticipantParser.getUsers [%s-%s-%s]", pme.getId(), entityNumber, businessKey));

            try {
                String businessOrg = pme.getBusinessOrgField();
                Long roleId = pme.getRoleId();
                String dimensionField = pme.getDimensionField();
                logger.debug(String.format("RoleParticipantParser.getUsers dimensionField[%s]", dimensionField));
                // The KDException raised here is caught by the outer catch below and rewrapped, so
                // callers see the participant parse error code instead.
                if (WfUtils.isEmpty(roleId)) {
                    throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{ResManager.loadKDString("该角色参与人【角色】未设置。", "RoleParticipantParser_2", "bos-wf-engine", new Object[0])});
                } else {
                    // Maps a dimension's entity number to the ids taken from the bill, held as
                    // strings so isDimensionMatched can compare them with entry values read by
                    // getString.
                    Map<String, List<String>> dimensionMap = new HashMap(3);
                    if (WfUtils.isNotEmpty(dimensionField)) {
                        // dimensionField is a JSON map whose keys are ignored; each value is a
                        // JSON object carrying showName and entityNumber, and it is also passed
                        // whole to FilterDimemsionsUtils to produce the ids.
                        Map<String, Object> map = SerializationUtils.fromJsonString(dimensionField, Map.class);
                        StringBuilder dimensionDesc = new StringBuilder();
                        Iterator valueIterator = map.values().iterator();

                        while (valueIterator.hasNext()) {
                            Object value = valueIterator.next();
                            JSONObject obj = JSONObject.parseObject(value.toString());
                            dimensionDesc.append(obj.get("showName")).append(",");
                            // Two values with the same entityNumber overwrite each other, and the
                            // later one in iteration order is kept.
                            dimensionMap.put((String) obj.get("entityNumber"), this.toStringList(FilterDimemsionsUtils.parseOptionObjectData(value.toString(), businessKey, entityNumber, variableScope)));
                        }

                        // Drops the trailing separator, so show names "Dept" and "Project" are
                        // stored as "Dept,Project" for the dimension log messages.
                        if (dimensionDesc.length() > 0) {
                            RunTimeLog.get().setTransientVariable("dimenDesc", dimensionDesc.deleteCharAt(dimensionDesc.length() - 1).toString());
                        }
                    }

                    DynamicObject role = null;

                    // A failed load is only logged; role stays null and the method then returns
                    // the empty list.
                    try {
                        role = BusinessDataServiceHelper.loadSingle(roleId, WF_ROLE);
                    } catch (Exception e) {
                        String msg = String.format(ResManager.loadKDString("工作流角色“%1$s”不存在，异常信息：%2$s。", "RoleParticipantParser_6", "bos-wf-engine", new Object[0]), roleId, e.getMessage());
                        logger.debug(msg);
                    }

                    if (role == null) {
                        return userIds;
                    } else {
                        DynamicObject rootOrg = (DynamicObject) role.get(WF_ROLE_ORGUNIT);
                        if (rootOrg == null) {
                            return userIds;
                        } else {
                            // roleOrgId is only checked for null further down and never compared
                            // with an entry's org.
                            Long roleOrgId = rootOrg.getLong("id");
                            String roleDimension = (String) role.get(ManagementConstants.ROLEDIMENSION);
                            // When the role has no dimension setting, org filtering stays on and
                            // rdList stays empty, so entries are matched by org alone.
                            Boolean isOrgFieldEnable = Boolean.TRUE;
                            List<RoleDimension> rdList = new ArrayList(4);
                            if (WfUtils.isNotEmpty(roleDimension)) {
                                Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
                                isOrgFieldEnable = (Boolean) Optional.ofNullable(dimensionInfos.get("isOrgFieldEnable")).orElseGet(() -> {
                                    return Boolean.TRUE;
                                });
                                rdList = (List) dimensionInfos.get("dimensions");
                            }

                            logger.debug(String.format("RoleParticipantParser.getUsers businessOrg[%s]", businessOrg));
                            // businessOrg can take three forms: a JSON option object, an entry
                            // field with the "ENTRY_" prefix, or a plain header field name. Only
                            // the JSON form carries the dimension list and map into matching; the
                            // other two pass empty ones, so their entries pass the dimension check
                            // unconditionally.
                            if (isOrgFieldEnable && !WfUtils.isEmpty(businessOrg)) {
                                if (WfUtils.isJSONObject(businessOrg)) {
                                    Map<String, Object> businessOrgMap = (Map) JSON.parse(businessOrg);
                                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_1.getDesc(), pme.getValue(), businessOrgMap.get("showName")));
                                    List<Long> collection = FilterDimemsionsUtils.parseOptionData(businessOrg, businessKey, entityNumber, variableScope);

                                    Long orgId;
                                    // The body only fetches the next org id; the update clause
                                    // then adds its users, so each org in the collection is
                                    // resolved once, after its id is read.
                                    for (Iterator orgIterator = collection.iterator(); orgIterator.hasNext(); userIds.addAll(this.parseUserId(role, roleOrgId, orgId, rdList, dimensionMap))) {
                                        orgId = (Long) orgIterator.next();
                                    }
                                } else if (businessOrg.startsWith("ENTRY_")) {
                                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_1.getDesc(), pme.getValue(), ParticipantParseProcess.NULL.getDesc()));
                                    String newBusinessOrg = ExpressionCalculatorUtil.removeFieldPrefix(businessOrg);
                                    DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, newBusinessOrg + " id ", businessKey);
                                    if (null != collection && collection.size() > 0) {
                                        Iterator entryIterator = collection.iterator();

                                        while (entryIterator.hasNext()) {
                                            DynamicObject obj = (DynamicObject) entryIterator.next();
                                            Long orgId = (Long) obj.get("id");
                                            userIds.addAll(this.parseUserId(role, roleOrgId, orgId, new ArrayList(), new HashMap()));
                                        }
                                    }
                                } else {
                                    // The header field value may be a single Long, skipped when
                                    // empty, or a List; list elements that are not Long are
                                    // ignored by the loop below.
                                    List<Object> orgIds = new ArrayList();
                                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_1.getDesc(), pme.getValue(), ParticipantParseProcess.NULL.getDesc()));
                                    Object orgIdObj = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, businessOrg);
                                    Long person;
                                    if (null != orgIdObj) {
                                        if (orgIdObj instanceof Long) {
                                            person = (Long) orgIdObj;
                                            if (WfUtils.isNotEmpty(person)) {
                                                orgIds.add(person);
                                            }
                                        } else if (orgIdObj instanceof List) {
                                            orgIds.addAll((List) orgIdObj);
                                        }
                                    }

                                    logger.debug(String.format("RoleParticipantParser.getUsers  orgIds[%s]", WfUtils.listToString(orgIds, ",")));
                                    if (WfUtils.isNotEmptyForCollection(orgIds)) {
                                        Iterator orgIdIterator = orgIds.iterator();

                                        while (orgIdIterator.hasNext()) {
                                            Object obj = orgIdIterator.next();
                                            if (obj instanceof Long) {
                                                Long orgId = (Long) obj;
                                                if (orgId != null) {
                                                    userIds.addAll(this.parseUserId(role, roleOrgId, orgId, new ArrayList(), new HashMap()));
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (WfUtils.isNotEmptyForMap(dimensionMap)) {
                                userIds.addAll(this.parseUserId(role, rdList, dimensionMap));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new KDException(WFErrorCode.participantParseError(), new Object[]{e.getMessage()});
            }

            // Closes the block opened by whichever org branch ran, summarising the collected users
            // or printing the empty marker.
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_14.getDesc(), userIds.size() > 0 ? RunTimeLog.get().collectAndSubstitution(userIds, "user") : ParticipantParseProcess.NULL.getDesc()));
            logger.debug(String.format("RoleParticipantParser.getUsers  userIds[%s]", WfUtils.listToString(userIds, ",")));
            return userIds;
        }
    }

    /**
     * Resolves one org: picks the role entries matching that org, escalating to superior orgs when
     * needed, and concatenates the enabled users extracted from each entry. roleRogId only has to
     * be non-null for matching to proceed.
     */
    private List<Long> parseUserId(DynamicObject role, Long roleRogId, Long matchRoleId, List<RoleDimension> rdList, Map<String, List<String>> dimensionMap) {
        List<Long> userIds = new ArrayList();
        String roleType = role.getString(ROLETYPE);
        List<DynamicObject> roleEntrys = this.getMatchedEntryRoles((DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY), roleRogId, matchRoleId, rdList, dimensionMap, roleType);
        if (WfUtils.isNotEmptyForCollection(roleEntrys)) {
            Iterator roleEntryIterator = roleEntrys.iterator();

            while (roleEntryIterator.hasNext()) {
                DynamicObject roleEntry = (DynamicObject) roleEntryIterator.next();
                userIds.addAll(this.doExtract(roleEntry, roleType));
            }
        }

        return userIds;
    }

    /**
     * Resolves without any org: every role entry that passes the dimension check contributes its
     * users. A role with no entries returns an empty list. Passing FALSE only selects the log
     * template used by isDimensionMatched.
     */
    private List<Long> parseUserId(DynamicObject role, List<RoleDimension> rdList, Map<String, List<String>> dimensionMap) {
        List<Long> userIds = new ArrayList();
        String roleType = role.getString(ROLETYPE);
        DynamicObjectCollection roleEntrys = (DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY);
        if (WfUtils.isEmptyForCollection(roleEntrys)) {
            return userIds;
        } else {
            roleEntrys.forEach((r) -> {
                if (this.isDimensionMatched(r, rdList, dimensionMap, roleType, Boolean.FALSE)) {
                    userIds.addAll(this.doExtract(r, roleType));
                }

            });
            return userIds;
        }
    }

    /**
     * Converts ids with String.valueOf so they compare equal to the string values stored on role
     * entries; a null element becomes the text "null".
     */
    private List<String> toStringList(List<Object> dimensionLongList) {
        List<String> dimensionStringList = new ArrayList(dimensionLongList.size());
        Iterator dimensionIterator = dimensionLongList.iterator();

        while (dimensionIterator.hasNext()) {
            Object dimension = dimensionIterator.next();
            dimensionStringList.add(String.valueOf(dimension));
        }

        return dimensionStringList;
    }

    /**
     * Collects the enabled users from the entry's core field, chosen by role type, and caches each
     * one's role position for the command context. When no enabled user is found, the entry's
     * alternate type decides the fallback: a designated person, or the manager of the superior of
     * the first configured user.
     */
    private List<Long> doExtract(DynamicObject roleentry, String roleType) {
        List<Long> userIds = new ArrayList(3);
        List<DynamicObject> userObjs = WfRoleDimensionUtil.getUserFromRoleEntryCoreFieldByRoleType(roleentry, roleType);
        RunTimeLog.get().createBlock();
        String roleEntryName = this.getRoleEntryNameByRoleType(roleentry, roleType);
        if (WfUtils.isNotEmptyForCollection(userObjs)) {
            // The entry's position and its org name are cached per user so later steps can show
            // where the user was taken from; approval-position roles skip this caching.
            DynamicObject userPosition = (DynamicObject) roleentry.get("userposition");
            ILocaleString position = userPosition != null ? userPosition.getLocaleString("position") : new LocaleString();
            ILocaleString orgName = userPosition != null ? userPosition.getLocaleString("org.name") : new LocaleString();
            userObjs.forEach((user) -> {
                // Disabled users are dropped; if all are disabled, userIds stays empty and the
                // fallback below applies.
                if (user.getBoolean("enable")) {
                    Long userId = user.getLong("id");
                    if (userPosition != null && !WF_ROLE_APPROVALPOSITION.equals(roleType)) {
                        ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, position, "role", orgName);
                        Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
                    }

                    userIds.add(userId);
                }

            });
            // This endBlock closes the block opened at the start of the method only when the entry
            // had users.
            String str = this.getParaseDescByScene(roleType, SCENE_16);
            RunTimeLog.get().endBlock(String.format(str, roleEntryName, RunTimeLog.get().collectAndSubstitution(userIds, "user")));
        }

        if (WfUtils.isNotEmptyForCollection(userIds)) {
            return userIds;
        } else {
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_15.getDesc(), roleEntryName));
            String alternateType = roleentry.getString(ROLEENTRY_ALTERNATETYPE);
            if (ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(alternateType)) {
                RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_17.getDesc());
                DynamicObject alternateuser = (DynamicObject) roleentry.get(ROLEENTRY_ALTERNATEUSER);
                if (alternateuser != null) {
                    // Passing null as the original user means only the designated-person branch of
                    // calculateAlternateUser can add anyone.
                    userIds.addAll(this.calculateAlternateUser(alternateType, (Long) null, alternateuser.getLong("id")));
                }

                RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_18.getDesc(), RunTimeLog.get().collectAndSubstitution(userIds, "user")));
            }

            // The superior fallback needs configured users that were all disabled; the first one's
            // id is used, and getPerson writes the found managers into userIds directly.
            if (ALTERNATETYPE_ITEM_SUPERIOR.equals(alternateType) && WfUtils.isNotEmptyForCollection(userObjs)) {
                RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_19.getDesc());
                UserServiceHelper.getPerson(0L, userObjs.get(0).getLong("id"), PersonQueryType.MANAGER_OF_SUPERIOR, userIds);
            }

            return userIds;
        }
    }

    /**
     * Reads the approval position for approval-position roles and the user otherwise, returning
     * the empty marker when that object or its name is missing.
     */
    private String getRoleEntryNameByRoleType(DynamicObject roleentry, String roleType) {
        DynamicObject coreObj;
        if (WF_ROLE_APPROVALPOSITION.equals(roleType)) {
            coreObj = roleentry.getDynamicObject("approvalposition");
        } else {
            coreObj = roleentry.getDynamicObject(ROLEENTRY_USER);
        }

        if (coreObj == null) {
            return ParticipantParseProcess.NULL.getDesc();
        } else {
            ILocaleString name = coreObj.getLocaleString("name");
            return WfUtils.isNotEmpty(name) ? name.toString() : ParticipantParseProcess.NULL.getDesc();
        }
    }

    /**
     * Returns the entries whose org equals org and whose dimensions match. When none match, it
     * keeps only the entries allowed to apply to subordinate orgs and repeats the search for each
     * superior org, recursing so each superior can escalate further. The first superior, in the
     * order returned, that yields entries wins. Any null argument gives an empty list.
     */
    private List<DynamicObject> getMatchedEntryRoles(DynamicObjectCollection entryRoles, Long rootOrg, Long org, List<RoleDimension> rdList, Map<String, List<String>> dimensionMap, String roleType) {
        if (entryRoles != null && rootOrg != null && org != null) {
            logger.debug(String.format("RoleParticipantParser.getMatchedEntryRoles params [%s]", org));
            List<DynamicObject> target = this.match(entryRoles, org, rdList, dimensionMap, roleType);
            if (!target.isEmpty()) {
                return target;
            } else {
                // When no entry qualifies for escalation, the empty direct match is returned
                // without querying superior orgs.
                DynamicObjectCollection afterFiterRoles = this.getAfterFilterRoles(entryRoles);
                if (afterFiterRoles.isEmpty()) {
                    return target;
                } else {
                    List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(org);
                    // The escalation is logged only when the first superior is a real org and not
                    // 0.
                    if (superiorOrgs.size() > 0 && superiorOrgs.get(0) != 0L) {
                        RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_11.getDesc(), RunTimeLog.get().collectAndSubstitution(Collections.singletonList(org), "org"), RunTimeLog.get().collectAndSubstitution(superiorOrgs, "org")));
                        RunTimeLog.get().endBlock();
                    }

                    Iterator superiorIterator = superiorOrgs.iterator();

                    while (superiorIterator.hasNext()) {
                        Long newOrg = (Long) superiorIterator.next();
                        // An id of 0 is skipped rather than searched; for example, with superiors
                        // [0, 300] and an entry for org 300, only 300 is searched and it matches
                        // directly.
                        if (newOrg == 0L) {
                            continue;
                        }

                        // The recursion works on the filtered entries, so escalation never brings
                        // back an entry that was excluded from subordinate matching.
                        target = this.getMatchedEntryRoles(afterFiterRoles, rootOrg, newOrg, rdList, dimensionMap, roleType);
                        if (!target.isEmpty()) {
                            break;
                        }
                    }

                    return target;
                }
            }
        } else {
            return new ArrayList();
        }
    }

    // Once the include-admin-subordinates repair is complete, only entries flagged with it are searched in superior orgs.
    private DynamicObjectCollection getAfterFilterRoles(DynamicObjectCollection entryRoles) {
        if (!WfConfigurationUtil.isRepairWorkflowRoleIncludeAdminSubComplete()) {
            return entryRoles;
        } else {
            DynamicObjectCollection afterFiterRoles = new DynamicObjectCollection();
            entryRoles.forEach((entryRole) -> {
                if (entryRole.getBoolean(INCLUDADMINSUB)) {
                    afterFiterRoles.add(entryRole);
                }

            });
            return afterFiterRoles;
        }
    }

    /**
     * Keeps the entries whose org id equals orgId and that pass the dimension check, logging each
     * entry bound to another org and then the names of the kept entries. Null entries or a null
     * orgId give an empty list without logging.
     */
    private List<DynamicObject> match(DynamicObjectCollection roleentrys, Long orgId, List<RoleDimension> rdList, Map<String, List<String>> dimensionMap, String roleType) {
        List<DynamicObject> resultRoles = new ArrayList();
        if (roleentrys != null && orgId != null) {
            StringBuilder userName = new StringBuilder();
            String str = this.getParaseDescByScene(roleType, SCENE_2);
            RunTimeLog.get().createBlock(String.format(str, RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org")));
            Iterator roleIterator = roleentrys.iterator();

            while (roleIterator.hasNext()) {
                DynamicObject role = (DynamicObject) roleIterator.next();
                DynamicObject org = role.getDynamicObject(ROLEENTRY_ORG);
                // Entries without an org are skipped silently and never match.
                if (org != null) {
                    DynamicObject obj = WfRoleDimensionUtil.getRoleEntryRoleEntryCoreObjByRoleType(role, roleType);
                    if (orgId.equals(org.getLong("id"))) {
                        if (this.isDimensionMatched(role, rdList, dimensionMap, roleType, Boolean.TRUE)) {
                            // An entry whose core object is missing is listed under the empty
                            // marker rather than dropped.
                            userName.append(obj == null ? ParticipantParseProcess.NULL.getDesc() : obj.get("name").toString()).append(",");
                            resultRoles.add(role);
                        }
                    } else {
                        String scene8 = this.getParaseDescByScene(roleType, SCENE_8);
                        RunTimeLog.get().createBlock(String.format(scene8, obj == null ? ParticipantParseProcess.NULL.getDesc() : obj.get("name"), RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org")));
                        RunTimeLog.get().endBlock();
                    }
                }
            }

            String scene9 = this.getParaseDescByScene(roleType, SCENE_9);
            // Removes the trailing comma from the kept names, or prints the empty marker when none
            // were kept.
            RunTimeLog.get().endBlock(String.format(scene9, userName.length() > 0 ? userName.deleteCharAt(userName.length() - 1) : ParticipantParseProcess.NULL.getDesc()));
            return resultRoles;
        } else {
            return resultRoles;
        }
    }

    /**
     * Returns TRUE when the role has no dimensions or when every dimension either is left blank on
     * the entry or holds a value found in the bill's ids for that entity. A single mismatch
     * returns FALSE at once. Entities not present in dimensionMap never reject an entry.
     * hasOrgFilter only chooses which log template opens the block.
     */
    private Boolean isDimensionMatched(DynamicObject tmpRole, List<RoleDimension> rdList, Map<String, List<String>> dimensionMap, String roleType, Boolean hasOrgFilter) {
        String name = this.getRoleEntryNameByRoleType(tmpRole, roleType);
        if (rdList != null && rdList.size() != 0) {
            Iterator dimensionIterator;
            RoleDimension rd;
            char dimensionIndex;
            if (hasOrgFilter) {
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_4.getDesc(), name, RunTimeLog.get().getTransientVariable("dimenDesc") == null ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().getTransientVariable("dimenDesc")));
            } else {
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_27.getDesc(), name, RunTimeLog.get().getTransientVariable("dimenDesc") == null ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().getTransientVariable("dimenDesc")));
            }

            for (dimensionIterator = rdList.iterator(); dimensionIterator.hasNext(); ) {
                rd = (RoleDimension) dimensionIterator.next();
                RunTimeLog.get().createBlock();
                String index = rd.getIndex();
                // Only the last character of the index names the companion properties; an index
                // ending in 3 reads numberdimension3 and mulilangdimension3.
                dimensionIndex = index.charAt(index.length() - 1);
                String entityNumber = rd.getEntityNumber();
                DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                // A dimension whose entity metadata cannot be found stops the whole parse with an
                // error instead of being skipped.
                if (WfUtils.isNullObject(dynObject)) {
                    throw new WFEngineException(String.format(ResManager.loadKDString("number为“%s”的元数据不存在，请联系管理员调整维度设置。", "RoleParticipantParser_7", "bos-wf-engine", new Object[0]), rd.getEntityNumber()));
                }

                BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
                String numberProperty = basedataEntityTaype.getNumberProperty();
                String obj = tmpRole.getString(index);
                String dimensionNumber = tmpRole.getString("numberdimension" + dimensionIndex);
                // An entry that stores neither an id nor a number for this dimension puts no limit
                // on it and passes this step.
                if (WfUtils.isEmptyString(obj) && WfUtils.isEmptyString(dimensionNumber)) {
                    RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_5.getDesc(), name));
                } else {
                    // Resolve the dimension id from its number when only the number is stored.
                    if (WfUtils.isEmpty(obj) && WfUtils.isNotEmpty(dimensionNumber)) {
                        // When only a number is stored, the id is looked up through the entity's
                        // number property; if nothing is found, obj keeps its empty value and the
                        // comparison below runs on that value.
                        DynamicObject objectType = BusinessDataServiceHelper.loadSingle(entityNumber, "id", new QFilter[]{new QFilter(numberProperty, "=", dimensionNumber)});
                        if (!WfUtils.isNullObject(objectType)) {
                            obj = objectType.get("id").toString();
                        }
                    }

                    // The id is compared as a string against the bill's ids, so the map values
                    // must come from toStringList.
                    if (dimensionMap.containsKey(entityNumber) && !((List) dimensionMap.get(entityNumber)).contains(obj)) {
                        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_7.getDesc(), name, tmpRole.get("mulilangdimension" + dimensionIndex).toString()));
                        // A second endBlock is needed because the return skips the closing call
                        // after the loop, which would otherwise end the outer block.
                        RunTimeLog.get().endBlock();
                        return Boolean.FALSE;
                    }

                    RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_6.getDesc(), name, tmpRole.get("mulilangdimension" + dimensionIndex).toString()));
                }
            }

            RunTimeLog.get().endBlock();
            return Boolean.TRUE;
        } else {
            String str = this.getParaseDescByScene(roleType, SCENE_3);
            RunTimeLog.get().createBlock(String.format(str, name));
            RunTimeLog.get().endBlock();
            return Boolean.TRUE;
        }
    }

    /**
     * Resolves an alternate approver: the superior type returns the users found by
     * getUsersBySuperior for originalUserId, and the designated-person type returns
     * designatedPerson. A blank type, or a type whose id argument is null, gives an empty list.
     * The whole call runs inside its own log block.
     */
    private List<Long> calculateAlternateUser(String alternatetype, Long originalUserId, Long designatedPerson) {
        RunTimeLog.get().createBlock();
        List<Long> userIds = new ArrayList();
        if (WfUtils.isEmpty(alternatetype)) {
            RunTimeLog.get().endBlock(ParticipantParseProcess.DIMEMSIONSCALCULATOR_19.getDesc());
            return userIds;
        } else {
            List superiors;
            if (ALTERNATETYPE_ITEM_SUPERIOR.equals(alternatetype) && originalUserId != null) {
                RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_19.getDesc());
                superiors = UserServiceHelper.getUsersBySuperior(originalUserId);
                RunTimeLog.get().addlnLog(String.format(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_20.getDesc(), RunTimeLog.get().collectAndSubstitution(superiors, "user"))));
                if (superiors != null) {
                    userIds.addAll(superiors);
                }
            } else if (ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(alternatetype) && designatedPerson != null) {
                RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_17.getDesc());
                userIds.add(designatedPerson);
                RunTimeLog.get().addlnLog(String.format(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_21.getDesc(), RunTimeLog.get().collectAndSubstitution(Collections.singletonList(designatedPerson), "user"))));
            }

            RunTimeLog.get().endBlock();
            return userIds;
        }
    }

    /**
     * Picks the approval-position template for roles of that type and the ordinary template for
     * every other type; an unknown scene gives the empty string, which then formats to empty text.
     */
    private String getParaseDescByScene(String roleType, String scene) {
        switch (scene) {
            case SCENE_2:
                return WF_ROLE_APPROVALPOSITION.equals(roleType) ? ParticipantParseProcess.DIMEMSIONSCALCULATOR_22.getDesc() : ParticipantParseProcess.DIMEMSIONSCALCULATOR_2.getDesc();
            case SCENE_9:
                return WF_ROLE_APPROVALPOSITION.equals(roleType) ? ParticipantParseProcess.DIMEMSIONSCALCULATOR_23.getDesc() : ParticipantParseProcess.DIMEMSIONSCALCULATOR_9.getDesc();
            case SCENE_8:
                return WF_ROLE_APPROVALPOSITION.equals(roleType) ? ParticipantParseProcess.DIMEMSIONSCALCULATOR_24.getDesc() : ParticipantParseProcess.DIMEMSIONSCALCULATOR_8.getDesc();
            case SCENE_3:
                return WF_ROLE_APPROVALPOSITION.equals(roleType) ? ParticipantParseProcess.DIMEMSIONSCALCULATOR_25.getDesc() : ParticipantParseProcess.DIMEMSIONSCALCULATOR_3.getDesc();
            case SCENE_16:
                return WF_ROLE_APPROVALPOSITION.equals(roleType) ? ParticipantParseProcess.DIMEMSIONSCALCULATOR_26.getDesc() : ParticipantParseProcess.DIMEMSIONSCALCULATOR_16.getDesc();
            default:
                return "";
        }
    }
}
