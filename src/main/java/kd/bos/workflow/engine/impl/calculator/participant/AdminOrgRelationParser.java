/*
 * Resolves participant user ids from reference persons through their administrative-org relation:
 * the persons themselves, superiors, indirect superiors, peers, subordinates or indirect
 * subordinates. Each public parseX method fixes the relation string. Superior and indirect
 * superior go through parseNew, which asks WorkflowUserService once per person/org pair. The
 * others go through parse, which calls UserServiceHelper.getPerson and records the outcome in the
 * runtime log. Both methods read target org ids from params under EXTRAPARAMS_ORGIDS.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.service.WorkflowUserService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AdminOrgRelationParser implements IRelationParser {
    public static final String SELF = "self";
    public static final String INDIRECT_SUPERIOR = "indirectSuperior";

    public static final String SUPERIOR = "superior";

    public static final String EQUAL = "equal";

    public static final String SUBORDINATE = "subordinate";

    public static final String INDIRECT_SUBORDINATE = "indirectSubordinate";
    protected static Log logger = LogFactory.getLog(AdminOrgRelationParser.class);

    public List<Long> parseSelf(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parse(referencePersons, businessKey, entityNumber, params, SELF);
    }

    public List<Long> parseIndirectSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parseNew(referencePersons, params, INDIRECT_SUPERIOR);
    }

    public List<Long> parseSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parseNew(referencePersons, params, SUPERIOR);
    }

    public List<Long> parseEqual(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parse(referencePersons, businessKey, entityNumber, params, EQUAL);
    }

    public List<Long> parseSubordinate(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parse(referencePersons, businessKey, entityNumber, params, SUBORDINATE);
    }

    public List<Long> parseIndirectSubordinate(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parse(referencePersons, businessKey, entityNumber, params, INDIRECT_SUBORDINATE);
    }

    /**
     * params must be non-null because it is read before any check. The method returns empty when
     * there are no reference persons, no relation or no org ids, and then writes no runtime log
     * block. Example: relation self, persons [5, 7] and org ids [1] give [5, 7] with no service
     * calls, while the same input with org ids [] gives [].
     */
    public List<Long> parse(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params, String personRelation) {
        List<Long> orgIds = new ArrayList<>();
        if (params.get(CalculatorConstants.EXTRAPARAMS_ORGIDS) != null) {
            orgIds = (List<Long>) params.get(CalculatorConstants.EXTRAPARAMS_ORGIDS);
        }
        List<Long> userIds = new ArrayList<>();
        if (referencePersons == null || WfUtils.isEmpty(personRelation) || referencePersons.isEmpty() || orgIds.isEmpty())
            return userIds;
        PersonQueryType queryType = null;
        logger.debug("RelationParticipantParser getUserIdsByPerson 参数 -- orgIds ：" + WfUtils.listToString(orgIds, ",") + "; referencePersons : " + WfUtils
                .listToString(referencePersons, ",") + "");
        if (SELF.equals(personRelation)) {
            logger.debug("personRelation is self");
            userIds.addAll(referencePersons);
        } else {
            // An unrecognised relation leaves queryType null, so no lookups run and only the log
            // block is written, with an empty result.
            switch (personRelation) {
                case INDIRECT_SUPERIOR:
                    queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
                    logger.debug("personRelation is indirectSuperior and queryType :" + queryType);
                    break;
                case SUPERIOR:
                    queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
                    logger.debug("personRelation is superior and queryType :" + queryType);
                    break;
                case EQUAL:
                    queryType = PersonQueryType.ALL_OF_EQUATIVE;
                    logger.debug("personRelation is equal and queryType :" + queryType);
                    break;
                case SUBORDINATE:
                    queryType = PersonQueryType.ALL_OF_SUBORDINATE;
                    logger.debug("personRelation is subordinate and queryType :" + queryType);
                    break;
                case INDIRECT_SUBORDINATE:
                    queryType = PersonQueryType.ALL_OF_INDIRECT_SUBORDINATE;
                    logger.debug("personRelation is indirectSubordinate and queryType :" + queryType);
                    break;
            }
            if (null != queryType) {
                // Copying into sets drops duplicate ids, so persons [5, 5] with org ids [1, 1]
                // make one lookup instead of four.
                Set<Long> orgIdSet = new HashSet<>(orgIds);
                Set<Long> referencePersonSet = new HashSet<>(referencePersons);
                for (Long orgId : orgIdSet) {
                    for (Long referencePerson : referencePersonSet) {
                        String resultForHelper = null;
                        // org id 0 stands for the reference person's own main org
                        Long queryOrgId = orgId;
                        if (orgId.longValue() == 0L) {
                            // When the config value is absent or parses as true, org 0 is replaced
                            // by the person's main org. Any other value, such as false, keeps 0 as
                            // the query org.
                            Object mainOrgDefault = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_MAINORGDEFAULT);
                            if (mainOrgDefault == null || Boolean.parseBoolean(mainOrgDefault.toString()))
                                queryOrgId = UserServiceHelper.getUserMainOrgId(referencePerson);
                        }
                        // The same userIds list is passed on every call, and it is the list this
                        // method returns. Its contents are logged after each pair.
                        resultForHelper = UserServiceHelper.getPerson(queryOrgId.longValue(), referencePerson.longValue(), queryType, userIds);
                        logger.debug("RelationParticipantParser getUserIdsByPerson result -- resultForHelper :" + resultForHelper + "; userIds :" + WfUtils
                                .listToString(userIds, ","));
                    }
                }
            }
        }
        // The block is opened and closed at once, so it records the reference persons and the
        // resolved users as one entry.
        RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_4.getDesc(), new Object[] {
                RunTimeLog.get().collectAndSubstitution(referencePersons, "user"),
                RunTimeLog.get().collectAndSubstitution(userIds, "user") }));
        RunTimeLog.get().endBlock();
        return userIds;
    }

    /**
     * Unlike parse, this method returns empty on null params. An empty org list is not an early
     * exit, but it runs no queries, so the result is empty. Only superior and indirect superior
     * set a query type here.
     */
    public List<Long> parseNew(List<Long> referencePersons, Map<String, Object> params, String personRelation) {
        List<Long> userIds = new ArrayList<>();
        if (!WfUtils.isNotEmptyForCollection(referencePersons))
            return userIds;
        if (null == params)
            return userIds;
        if (WfUtils.isEmpty(personRelation))
            return userIds;
        List<Long> orgIds = new ArrayList<>();
        if (params.get(CalculatorConstants.EXTRAPARAMS_ORGIDS) != null)
            orgIds = (List<Long>) params.get(CalculatorConstants.EXTRAPARAMS_ORGIDS);
        PersonQueryType queryType = null;
        switch (personRelation) {
            case SUPERIOR:
                queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
                break;
            case INDIRECT_SUPERIOR:
                queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
                break;
        }
        // The service is looked up once per call and reused for every pair.
        WorkflowUserService wfUserService = ServiceFactory.getService(WorkflowUserService.class);
        // Results for each person/org pair are appended, so a user returned for two pairs appears
        // twice in the list.
        Set<Long> referencePersonSet = new HashSet<>(referencePersons);
        Set<Long> orgIdSet = new HashSet<>(orgIds);
        for (Long userId : referencePersonSet) {
            for (Long orgId : orgIdSet) {
                PersonQueryParam personQueryParam = new PersonQueryParam();
                personQueryParam.setUserId(userId);
                personQueryParam.setOrgId(orgId);
                personQueryParam.setQueryType(queryType);
                userIds.addAll(wfUserService.getPerson(personQueryParam));
            }
        }
        return userIds;
    }
}
