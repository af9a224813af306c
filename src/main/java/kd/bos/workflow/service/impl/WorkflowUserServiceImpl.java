/*
 * Resolves workflow participants for a user by org relation: the direct superior, or the
 * superior's superior, of a user in a given org. getPerson checks the query type and dispatches to
 * getSuperior or getIndirectSuperior, then drops any "break" user ids from the result. getSuperior
 * reads the user's job rows from UserServiceHelper.getPosition and picks a superior from the main
 * or part-time department, falling back to department managers depending on WfConfigurationUtil
 * switches. Alongside the ids, each chosen person's job in the reference org is stored in the
 * current CommandContext position cache. Steps are also traced into RunTimeLog blocks, which are
 * opened and closed in nested pairs.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.service.WorkflowUserService;

public class WorkflowUserServiceImpl implements WorkflowUserService {


    private static Log log = LogFactory.getLog(WorkflowUserServiceImpl.class);

    /**
     * Keys read from the maps returned by UserServiceHelper.getPosition: the user row carries ID
     * and ENTRYENTITY, and each ENTRYENTITY row carries DPT, ISPARTJOB, SUPERIOR and ISINCHARGE;
     * ID and NAME are also read from the department object.
     */
    private static final String ID = "id";
    private static final String DPT = "dpt";
    private static final String ISPARTJOB = "ispartjob";
    private static final String SUPERIOR = "superior";
    private static final String ISINCHARGE = "isincharge";

    private static final String ENTRYENTITY = "entryentity";

    private static final String NAME = "name";

    @Override
    public List<Long> getPerson(PersonQueryParam personQueryParam) {

        // A null parameter is rejected with an exception, while a null query type below returns an
        // empty list and reports the reason through setErrorMsg.
        if (personQueryParam == null) {
            throw new KDBizException(ResManager.loadKDString("获取人员信息的参数不能为空", "WorkflowUserServiceImpl_0", "bos-wf-engine", new Object[0]));
        }
        PersonQueryType queryType = personQueryParam.getQueryType();
        log.debug(String.format("PersonQueryParam orgId[%s] userId[%s] queryType[%s] isQuerySuperior[%s]",
                    personQueryParam.getOrgId(),personQueryParam.getUserId(),queryType,
                    personQueryParam.isQuerySuperior()));
        String resultMsg = "";
        List<Long> resultList = new ArrayList();
        if (queryType == null) {
            resultMsg = ResManager.loadKDString("查询类型不能为空", "WorkflowUserServiceImpl_1", "bos-wf-engine", new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            return resultList;
        }
        try {

            // Only the two superior types are handled; any other query type leaves resultList
            // empty and returns it after the logging below.
            switch (queryType) {
                case MANAGER_OF_SUPERIOR:
                    resultList = getSuperior(personQueryParam);
                    break;
                case MANAGER_OF_INDIRECT_SUPERIOR:
                    resultList = getIndirectSuperior(personQueryParam);
                    break;
            }

        } finally {
            // The finally block logs the outcome even if a lookup throws, so every call leaves a
            // debug trace of its type and result.
            if (StringUtils.isNotBlank(resultMsg)) {
                log.debug(String.format("getPerson[%s] error info[%s]", queryType, resultMsg));
            }

            int count = resultList.size();
            if (count == 0) {
                log.debug(String.format("getPerson[%s] count[0]", queryType));
            } else {
                // Ids are joined with a leading comma that substring(1) drops, e.g. ids [5, 9]
                // build ",5,9" and log "5,9"; this branch runs only when count is non-zero, so
                // substring(1) always has a comma to drop.
                StringBuilder idStr = new StringBuilder();
                for (Long id : resultList) {
                    idStr.append(',').append(String.valueOf(id));
                }
                log.debug(String.format("getPerson[%s] count[%s] userId[%s] ",queryType, count, idStr.toString().substring(1)));
            }
        }

        personQueryParam.setErrorMsg(resultMsg);
        // Break users are removed after the lookup; removeAll drops every occurrence, so result
        // [3, 8, 3] with break ids [3] becomes [8].
        List<Long> breakUserIds = personQueryParam.getBreakUserIds();
        if(Utils.isListNotEmpty(breakUserIds)){
            resultList.removeAll(breakUserIds);
        }
        return resultList;
    }

    /**
     * 获取直接上级：优先取主职部门上级（按配置），否则取当前兼职部门或主职部门的上级，
     * 上级为空时按配置取部门主管
     *
     * @param personQueryParam
     * @return
     */
    private List<Long> getSuperior(PersonQueryParam personQueryParam) {
        List<Long> ret = new ArrayList<Long>();

        String resultMsg = "";

        long orgId = personQueryParam.getOrgId();
        long userId = personQueryParam.getUserId();

        // An org id of 0 means no org was given, so the user's main org is used instead; if that
        // is also 0 there is nothing to resolve against.
        if (orgId == 0) {
            orgId = UserServiceHelper.getUserMainOrgId(userId);
        }
        if (orgId == 0) {
            resultMsg = ResManager.loadKDString("未设置组织ID参数并且该人员未设置主职部门", "WorkflowUserServiceImpl_2", "bos-wf-engine", new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            return ret;
        }

        // Opens the outer trace block for this lookup; every path that reaches the end closes it
        // with the PARTICIPANTRELEATION_15 summary.
        RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_5.getDesc(),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org"),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user")));

        List<Long> userIds = new ArrayList<Long>();
        userIds.add(userId);
        // getPosition takes a list, so the single user is wrapped; it returns one map per user
        // with that user's job rows under ENTRYENTITY.
        List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(userIds);

        if (WfUtils.isEmptyForCollection(userPositions)) {
            resultMsg = ResManager.loadKDString("岗位信息为空", "WorkflowUserServiceImpl_3", "bos-wf-engine", new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            return ret;
        }

        Map<String, Object> mainDeptInfo = null;
        Map<String, Object> partJobDeptInfo = null;
        // Scans every job row: a non-part-time row becomes mainDeptInfo (a later one replaces an
        // earlier one), and a part-time row counts only if its department id equals orgId, so the
        // part-time info is always tied to the requested org.
        for (Map<String, Object> positions : userPositions) {
            if (null == positions.get(ENTRYENTITY)) {
                // A user map without job rows gets its own trace block, opened and closed at once,
                // and is otherwise skipped.
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_7.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user")));
                RunTimeLog.get().endBlock();
                continue;
            }
            List<Map<String, Object>> objectList = (List<Map<String, Object>>) positions.get(ENTRYENTITY);

            if (WfUtils.isNotEmptyForCollection(objectList)) {
                for (Map<String, Object> m : objectList) {
                    if (null == m.get(DPT)) {
                        continue;
                    }
                    DynamicObject dept = (DynamicObject) m.get(DPT);
                    if (!(boolean) m.get(ISPARTJOB)) {//主部门
                        mainDeptInfo = new HashMap<String, Object>();
                        mainDeptInfo.put(ID, dept.get(ID));
                        mainDeptInfo.put(SUPERIOR, m.get(SUPERIOR));
                        mainDeptInfo.put(ISINCHARGE, m.get(ISINCHARGE));
                        mainDeptInfo.put(NAME,dept.get(NAME));
                    } else {
                        //判断是否是当前的兼职部门
                        if (orgId == (long) dept.get(ID)) {
                            partJobDeptInfo = new HashMap<String, Object>();
                            partJobDeptInfo.put(ID, dept.get(ID));
                            partJobDeptInfo.put(SUPERIOR, m.get(SUPERIOR));
                            partJobDeptInfo.put(ISINCHARGE, m.get(ISINCHARGE));
                            partJobDeptInfo.put(NAME,dept.get(NAME));
                        }
                    }
                }
            }
        }

        // When the config prefers the main department and the main department has a superior, that
        // superior wins even if a part-time job in orgId exists. This branch closes two trace
        // blocks: the one opened just here and the outer one from the start of the method.
        if (WfConfigurationUtil.isDeptPrincipalPrefer() && null != mainDeptInfo && null != mainDeptInfo.get(SUPERIOR)) {
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_8.getDesc(),
                    RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                    mainDeptInfo.get(NAME)));
            DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
            Long superiorId = (Long) superior.get(ID);
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_6.getDesc(),
                    WfUtils.isEmpty(superiorId) ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(Collections.singletonList(superiorId),"user")));
            ret.add(superiorId);
            // Caches the superior's job within orgId and its subordinate orgs, so later steps can
            // show which position the superior holds there.
            getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_15.getDesc(),
                    RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId),"user"),
                    RunTimeLog.get().collectAndSubstitution(ret,"user")));
            return ret;
        }

        // Without the preference, a part-time job in orgId comes first; only when there is none
        // does the main department decide.
        if (null != partJobDeptInfo) {
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_9.getDesc(),
                    RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId),"user"),
                    partJobDeptInfo.get(NAME),partJobDeptInfo.get(NAME)));
            if (null != partJobDeptInfo.get(SUPERIOR)) {

                RunTimeLog.get().addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_10.getDesc());

                DynamicObject partJobSuperior = (DynamicObject) partJobDeptInfo.get(SUPERIOR);
                ret.add((Long) partJobSuperior.get(ID));

                getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
            }
            // 兼职部门上级为空时，按配置取兼职部门主管
            else if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
                // ret is replaced, not extended, by the department's managers; the ones chosen get
                // their positions cached inside getManagersByDept.
                ret = getManagersByDept(partJobDeptInfo);
                RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_11.getDesc(),
                        CollectionUtil.isEmpty(ret) ?
                                ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(ret,"user")));
            }else{
                // No superior and the manager fallback is off, so ret stays empty and only the
                // reason is logged.
                RunTimeLog.get().addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_26.getDesc());
            }

            RunTimeLog.get().endBlock();

        } else {
            // When neither a matching part-time job nor a main job was found, no inner block is
            // opened and ret stays empty.
            if (null != mainDeptInfo) {
                RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTRELEATION_12.getDesc());
                if (null != mainDeptInfo.get(SUPERIOR)) {

                    RunTimeLog.get().addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_13.getDesc());

                    DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
                    Long superiorId = (Long) superior.get(ID);
                    ret.add(superiorId);

                    getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);

                    RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_6.getDesc(),
                            WfUtils.isEmpty(superiorId)?ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(Collections.singletonList(superiorId),"user")));

                    // 主职部门上级为空，按配置取部门主管
                } else if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
                    RunTimeLog.get().addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_14.getDesc());
                    // Same manager fallback as for the part-time department, but it uses the main
                    // department's id and ISINCHARGE flag.
                    ret = getManagersByDept(mainDeptInfo);
                    RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_21.getDesc(),
                            CollectionUtil.isEmpty(ret) ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(ret,"user")));
                }else {
                    RunTimeLog.get().addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_20.getDesc());
                }

                RunTimeLog.get().endBlock();
            }
        }

        // Closes the outer block from the start of the method with the final result, written as
        // the NULL text when ret is empty.
        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_15.getDesc(),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId),"user"),
                CollectionUtil.isEmpty(ret) ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(ret,"user")));
        return ret;
    }

    /**
     * 根据参与人设置的参照组织，确定各人员在参照组织及其下级组织中的职位，并放入上下文缓存
     *
     * @param userIds
     * @param referenceOrg
     */
    private void getDownwardPositionByUserIdAndReferenceOrg(List<Long> userIds, long referenceOrg) {

        // Works on the given list in place as input only; the results go to the CommandContext
        // position cache, not to the list.
        log.debug("进入了指定人员的处理，根据参与人设置的参照组织进行处理");
        CommandContext commandContext = Context.getCommandContext();

        // 获取参照组织及其所有下级组织
        List<Long> orgIds = new ArrayList<Long>();
        orgIds.add(referenceOrg);
        // Gets the reference org and all its subordinate orgs in view "01"; an empty answer means
        // no job can be matched, so nothing is cached.
        List<Long> referOrgAllSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);

        if (referOrgAllSubordinateOrgs == null || referOrgAllSubordinateOrgs.isEmpty()) {
            log.debug(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s。所以直接返回，不放入commandcontext处理",
                    referenceOrg, 0, null));
            return;
        }
        log.debug(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s",
                referenceOrg, referOrgAllSubordinateOrgs.size(),
                referOrgAllSubordinateOrgs.toString()));
        // Maps userId to a map of departmentId to job name, filled by getAllUserPosition and then
        // trimmed to the reference org tree.
        Map<Long, Map<Long, ILocaleString>> userDptPositionMap = new HashMap<Long, Map<Long, ILocaleString>>();
        // 获取所有人员的部门信息,并放入map中 (userId, (dptId, positionName))
        getAllUserPosition(userIds,userDptPositionMap);

        // 删除在目标组织之外的组织关系
        deleteOutOfTargetOrg(referOrgAllSubordinateOrgs, userDptPositionMap);

        // 逐个人员确定参照组织下的职位
        for (Long userId : userIds) {
            Map<Long, ILocaleString> userDptPosition = userDptPositionMap.get(userId);
            // Users with no job row in the reference org tree are skipped and get no cache entry.
            if (userDptPosition == null || userDptPosition.isEmpty()) {
                log.debug(userId + "的与参照组织相关的部门为空，继续循环其他人");
                continue;
            }
            // With exactly one department left, its job is taken directly, and the department's
            // name is loaded from bos_org by id for the cache entry.
            if (userDptPosition.size() == 1) {
                Entry<Long, ILocaleString> userDptPositionOne = userDptPosition.entrySet().iterator().next();
                QFilter filter = new QFilter("id", "=", userDptPositionOne.getKey());
                QFilter[] filters = new QFilter[] {filter};
                DynamicObject orgNameDynamicObject =
                    BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
                ILocaleString orgName = orgNameDynamicObject.getLocaleString(NAME);
                log.debug("一个职位根据参照组织剔除后只剩一个的部门为：" + orgName);
                // 放入缓存
                ParticipantPositionEntity participantPositionEntity =
                    new ParticipantPositionEntity(userId, userDptPositionOne.getValue(), "relation", orgName);
                commandContext.putUserPosoitionCache(participantPositionEntity);
                log.debug(String.format("%s的与参照组织相关的部门为1个，将职位%s放入commandcontext，继续循环其他人",
                        userId, userDptPositionOne.getValue()));
                continue;
            }
            // Several departments remain, so their ids are copied into a list for getOrgIdList,
            // which picks the topmost among them.
            List<Long> userDptIds = new ArrayList<Long>(userDptPosition.size());
            Set<Long> dptIdSet = userDptPosition.keySet();
            for (Long dptId : dptIdSet) {
                userDptIds.add(dptId);
            }
            log.debug(String.format("%s的与参照组织相关的部门为%s个,将%s进行层级处理",
                    userId, userDptPosition.size(), userDptIds.toString()));

            // 获取每个组织的层级，并筛选出顶级，获取多个组织中的顶级组织
            List<Long> orgIdList = ParticipantExpressionParsing.getParticipantExpressionParsing().getOrgIdList(userDptIds);
            // Only a single top org is decisive; when several top orgs come back, or none, this
            // user gets no cache entry.
            if ((orgIdList != null && orgIdList.size() == 1)) {
                Long orgId = orgIdList.get(0);
                ILocaleString userPosition = userDptPosition.get(orgId);

                QFilter filter = new QFilter("id", "=", orgId);
                QFilter[] filters = new QFilter[] {filter};
                DynamicObject orgNameDynamicObject =
                    BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
                ILocaleString orgName = orgNameDynamicObject.getLocaleString(NAME);

                log.debug("多个职位根据参照组织剔除后只剩一个的部门为："+orgName);

                // 放入缓存
                ParticipantPositionEntity participantPositionEntity =
                    new ParticipantPositionEntity(userId, userPosition, "relation", orgName);
                commandContext.putUserPosoitionCache(participantPositionEntity);
                log.debug(String.format("层级处理后，%s的最上层组织只有一个，取%s组织的职位%s",
                        userId, orgId, userPosition.toString()));
            }
        }
    }

    /**
     * 删除在目标组织之外的组织关系
     * @param referOrgAllSubordinateOrgs 参照组织及下级组织
     * @param userDptPositionMap 用户所有部门职位
     */
    protected void deleteOutOfTargetOrg(List<Long> referOrgAllSubordinateOrgs,
                                        Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
        // Trims each user's inner map in place, e.g. {10: A, 30: C} with reference tree [10, 20]
        // becomes {10: A}.
        Set<Entry<Long, Map<Long, ILocaleString>>> userDptPositionMapEntrySet = userDptPositionMap.entrySet();
        for (Entry<Long, Map<Long, ILocaleString>> entry : userDptPositionMapEntrySet) {
            Map<Long, ILocaleString> dptPosition = entry.getValue();
            Iterator<Entry<Long, ILocaleString>> dptPositionMapIter = dptPosition.entrySet().iterator();
            // Removal goes through the iterator, since removing from the map while looping over
            // its entry set would throw ConcurrentModificationException.
            while (dptPositionMapIter.hasNext()) {
                Entry<Long, ILocaleString> dptPositionEntry = dptPositionMapIter.next();
                Long dptId = dptPositionEntry.getKey();
                if (!referOrgAllSubordinateOrgs.contains(dptId)) {// 如果部门不在参照组织中，删除
                    dptPositionMapIter.remove();
                }
            }
            // Users whose maps end up empty stay in the outer map; the caller treats an empty map
            // like a missing one.
            log.debug(String.format("删除无关组织后，人员%s剩余的职位部门map为：%s",
                    entry.getKey(), dptPosition.toString()));
        }
    }

    /**
     * 获取所有人员的部门信息,并放入map中 (userId, (dptId, positionName))
     * @param userIds            用户Id
     * @param userDptPositionMap 放入的map
     */
    protected void getAllUserPosition(List<Long> userIds,
                                 Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
        List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
        log.debug(String.format("拿到所有人的职位信息，人员分别为%s", userIds.toString()));
        // Users whose job rows are null or empty get no entry at all, which the caller handles as
        // a null lookup.
        for (Map<String, Object> userPositionMap : userPositionList) {
            List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userPositionMap.get(ENTRYENTITY);
            if (entryentityRows == null || entryentityRows.isEmpty()) {
                log.debug("entryentityRows is null");
                continue;
            }
            // If one user has two rows in the same department, the later row's job overwrites the
            // earlier one, since the department id is the key.
            Map<Long, ILocaleString> dptPositionMap = new HashMap<Long, ILocaleString>(entryentityRows.size());
            for (Map<String, Object> entryentityRow : entryentityRows) {
                // Rows without a department are skipped, as in getSuperior.
                DynamicObject dptDynamicObject = (DynamicObject)entryentityRow.get(DPT);
                if (dptDynamicObject == null) {
                    continue;
                }
                Long userDptId = dptDynamicObject.getLong(ID);
                dptPositionMap.put(userDptId, (ILocaleString)entryentityRow.get("position"));
            }
            Long userId = (Long)userPositionMap.get(ID);
            userDptPositionMap.put(userId, dptPositionMap);
            log.debug(String.format("参与人%s的所有部门职位关系为：%s",
                    userId, userDptPositionMap.toString()));
        }
    }


    /**
     * 根据部门信息获取该部门的主管；若本人是该部门负责人且部门不是根组织，则取上级组织的主管
     *
     * @param deptInfo
     * @return
     */
    private List<Long> getManagersByDept(Map<String, Object> deptInfo) {
        List<Long> ret = new ArrayList<Long>();
        Object isInCharge;
        // The department id is read first, because both the own-department and the
        // parent-department paths need it.
        long orgId = (long)deptInfo.get(ID);
        // A user who heads the department would otherwise be sent to themselves, so the managers
        // of the parent org are used instead, unless the department is the root org.
        if (null != (isInCharge = deptInfo.get(ISINCHARGE)) && ((boolean) isInCharge)) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (WfUtils.isNotEmpty(rootOrgId) && rootOrgId != orgId) {
                // Only the first superior org returned for view "01" is used; if there is none, an
                // empty list is returned and nothing is cached.
                List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
                if (WfUtils.isNotEmptyForCollection(parentIds)) {
                    long parentId = parentIds.get(0);
                    ret = UserServiceHelper.getManagersOfOrg(parentId);
                    putRetPositionToCache(ret, parentId);
                }
                return ret;
            }
        }
        // The usual case, also taken for the root org: the managers of the department itself,
        // whose positions are cached against that department.
        ret = UserServiceHelper.getManagersOfOrg(orgId);
        putRetPositionToCache(ret, orgId);
        return ret;
    }

    /**
     * 将人员在指定组织下的任职职位放入上下文缓存
     *
     * @param ret
     * @param orgId
     */
    private void putRetPositionToCache(List<Long> ret, long orgId) {
        log.debug("未指定人员处理，根据关系计算的人员，同理得职位。参照组织为："+orgId);
        CommandContext commandContext = Context.getCommandContext();
        // Loads the job rows of every returned manager so their job in orgId can be cached; with
        // an empty ret nothing is cached.
        List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(ret);
        log.debug(String.format("得到%s个人的职位，人员分别为：%s；人员职位信息为：%s",
                ret.size(), ret.toString(), userPositionList.toString()));
        for (Map<String, Object> userPositionMap : userPositionList) {
            Long userId = (Long)userPositionMap.get(ID);
            List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>)userPositionMap.get(ENTRYENTITY);
            log.debug(String.format("%s的任职信息为%s", userId, entryentityRows));
            for (Map<String, Object> entryentityRow : entryentityRows) {
                DynamicObject dptDynamicObject = (DynamicObject)entryentityRow.get(DPT);
                if (dptDynamicObject == null) {
                    continue;
                }
                // Departments are matched by their masterid, not by id as in getAllUserPosition,
                // so an org passed in by id must equal the masterid to match.
                long dptId = dptDynamicObject.getLong("masterid");
                if (dptId == orgId) {
                    ILocaleString userPosition = (ILocaleString)entryentityRow.get("position");
                    ILocaleString dptName = dptDynamicObject.getLocaleString(NAME);
                    log.debug("未指定上级，部门名称为："+dptName);
                    ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, userPosition,"relation", dptName);
                    commandContext.putUserPosoitionCache(participantPositionEntity);
                    log.debug(String.format("%s在参照组织下有任职信息为：%s",
                            userId, userPosition.toString()));
                    // Only the first matching job row per user is cached; later rows in the same
                    // org are ignored.
                    break;
                }
            }
        }
    }

    /**
     * 间接上级
     *
     * @param personQueryParam
     * @return
     */
    private List<Long> getIndirectSuperior(PersonQueryParam personQueryParam) {
        List<Long> ret = new ArrayList<Long>();
        RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTRELEATION_16.getDesc());
        // The original user id is kept for the final trace, because setUserId below overwrites the
        // parameter's user.
        Long orginUser = personQueryParam.getUserId();
        // 获取上级
        List<Long> superiorList = getSuperior(personQueryParam);
        // 过滤上级状态
        List<Long> enableUsers = WfUtils.filterEnableUsers(superiorList);
        RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_17.getDesc(),
                RunTimeLog.get().collectAndSubstitution(superiorList,"user"),
                RunTimeLog.get().collectAndSubstitution(enableUsers,"user")));
        if (WfUtils.isNotEmptyForCollection(enableUsers)) {
            RunTimeLog.get().createBlock();
            for (Long superiorId : enableUsers) {

                RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_22.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(superiorId),"user")));
                // Reuses the same parameter for each superior, so orgId stays the same and the
                // caller's parameter keeps the last superior's id after the loop.
                personQueryParam.setUserId(superiorId);
                List<Long> superiods = getSuperior(personQueryParam);
                // Results are appended in order without removing repeats, so two superiors who
                // share a superior give that id twice.
                ret.addAll(superiods);

                RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_23.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(superiorId),"user"),
                        RunTimeLog.get().collectAndSubstitution(superiods,"user")));
            }

            RunTimeLog.get().endBlock();
        }

        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_18.getDesc(),
            RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orginUser),"user"),
                RunTimeLog.get().collectAndSubstitution(ret,"user")));
        return ret;
    }
}
