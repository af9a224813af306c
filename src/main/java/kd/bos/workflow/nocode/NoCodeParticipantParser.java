/*
 * Computes the user ids for a no-code workflow participant from the JSON definition stored in the
 * participant model's "value" field. calcUserIds parses that JSON and lets
 * handleParticipantRelation turn each person-relation and org-relation entry into bill keys of the
 * form "entityNumber:billId". It then merges the two maps so each bill key holds both its person
 * and its org field lists. For each bill key, the add*Participants helpers and
 * create*ParticipantJson factories build participant JSON objects, which fastjson converts into
 * ParticipantModelEntityImpl lists. App roles add their assigned users straight to the result, and
 * add their assigned orgs as fixed all-staff participants under the current bill's key. Finally
 * the runtime service calculates users per bill key, and every id is appended to one list.
 */
package kd.bos.workflow.nocode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.nocode.converter.NoCodeConverterConstants;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 *
 * 参与人解析插件
 *
 */
public class NoCodeParticipantParser implements IWorkflowPlugin {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Bill key "entityNumber:billId"; calcUserIds later splits it on ':' to get the entity number
     * and business key back, so a key built here must keep exactly that form.
     */
    private static final String KEY_FORMAT = "%s:%s";
    private static final String KEY_BILLID = "billId";
    private static final String KEY_FIELDS = "fields";
    private static final String KEY_PERSONRELATION = "personRelation";
    private static final String KEY_ORGRELATION = "orgRelation";

    /**
     * Wraps a configured field name into a reference, e.g. field "creator" becomes "ENTI_creator",
     * which is stored as referencePerson or referenceOrg.
     */
    private static final String KEY_PARTICIPANT_ENTITYPREFIX = "ENTI_%s";
    private static final String KEY_PARTICIPANT_ID = "id";
    private static final String KEY_PARTICIPANT_TYPE = "type";
    private static final String KEY_PARTICIPANT_VALUE = "value";
    private static final String KEY_PARTICIPANT_PROPERTY = "property";
    private static final String KEY_PARTICIPANT_RELATIONTYPE = "relationType";
    private static final String KEY_PARTICIPANT_REFERENCEPERSON = "referencePerson";
    private static final String KEY_PARTICIPANT_REPORTTYPE = "reportType";
    /**
     * Same text as KEY_PERSONRELATION: calcUserIds writes the merged config with this constant and
     * reads it back with the other, so the two must stay equal (likewise the org pair below).
     */
    private static final String KEY_PARTICIPANT_PERSONRELATION = "personRelation";
    private static final String KEY_PARTICIPANT_REFERENCEORG = "referenceOrg";
    private static final String KEY_PARTICIPANT_ORGRELATION = "orgRelation";

    private static final String KEY_PARTICIPANT_TYPE_RELATION = "relation";
    private static final String KEY_PARTICIPANT_RELATIONTYPE_ORG = "org";
    private static final String KEY_PARTICIPANT_RELATIONTYPE_PERSON = "person";

    /**
     * Returns users from app roles directly, plus users the runtime service calculates for each
     * bill key; the list is not de-duplicated, so a user reached through two bills or roles
     * appears twice.
     */
    @Override
    public List<Long> calcUserIds(AgentExecution execution, DynamicObject pme, DynamicObject businessModel) {
        List<Long> result = new ArrayList<>(32);
        // Stays null when the execution is not an ExecutionEntity; handleParticipantRelation reads
        // its business key and process instance id.
        ExecutionEntity executionEntity = null;
        if (execution instanceof ExecutionEntity)
            executionEntity = (ExecutionEntity) execution;
        // A missing business model is loaded from the execution's bill so that billId expressions
        // can be evaluated against it.
        if (businessModel == null) {
            businessModel = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        }
        String value = pme.getString(KEY_PARTICIPANT_VALUE);
        log.debug(String.format("parser nocode extend participant: %s", value));
        // Expected shape: {"participant": {"property": ..., "personRelation": {...},
        // "orgRelation": {...}, plus an app role array}}; a value without "participant" makes the
        // next lines fail.
        JSONObject extendParticipant = JSON.parseObject(value);
        JSONObject participant = extendParticipant.getJSONObject("participant");
        String property = participant.getString(KEY_PARTICIPANT_PROPERTY);
        JSONObject personRelation = participant.getJSONObject(KEY_PERSONRELATION);
        JSONObject orgRelation = participant.getJSONObject(KEY_ORGRELATION);
        //解析人员关系配置
        JSONObject personConfig = new JSONObject();
        // Each call adds one relation type's fields under every bill key it resolves, so
        // personConfig ends up as {"ent:1": {typeA: [fields], typeB: [fields]}}.
        if (personRelation != null) {
            handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_ONESELF);
            handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_INDIRECTSUPERIOR);
            handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUPERIOR);
            handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL);
            handleParticipantRelation(executionEntity, businessModel, personRelation, personConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE);
        }
        log.debug(String.format("personConfig: %s", personConfig));
        //解析组织关系配置
        JSONObject orgConfig = new JSONObject();
        if (orgRelation != null) {
            handleParticipantRelation(executionEntity, businessModel, orgRelation, orgConfig, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_ALL);
            handleParticipantRelation(executionEntity, businessModel, orgRelation, orgConfig, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_MANAGER);
            handleParticipantRelation(executionEntity, businessModel, orgRelation, orgConfig, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT);
        }
        log.debug(String.format("orgConfig: %s", orgConfig));
        // Merges both maps per bill key, e.g. personConfig {"ent:1": P} and orgConfig {"ent:1": O,
        // "ent:2": Q} give {"ent:1": {personRelation: P, orgRelation: O}, "ent:2": {orgRelation:
        // Q}}.
        JSONObject ret = new JSONObject();
        for (Map.Entry<String, Object> entry : personConfig.entrySet()) {
            String key = entry.getKey();
            JSONObject item = ret.getJSONObject(key);
            if (item == null) {
                item = new JSONObject();
                ret.put(key, item);
            }
            item.put(KEY_PARTICIPANT_PERSONRELATION, entry.getValue());
        }
        for (Map.Entry<String, Object> entry : orgConfig.entrySet()) {
            String key = entry.getKey();
            JSONObject item = ret.getJSONObject(key);
            if (item == null) {
                item = new JSONObject();
                ret.put(key, item);
            }
            item.put(KEY_PARTICIPANT_ORGRELATION, entry.getValue());
        }
        log.debug(String.format("ret: %s", ret));
        //动态构造参与人模型实体
        Map<String, List<ParticipantModelEntityImpl>> participantMap = new HashMap<>(ret.size());
        // Every merged bill key becomes one list of participant definitions, built in a fixed
        // relation-type order, person relations first.
        for (Map.Entry<String, Object> entry : ret.entrySet()) {
            String entityBillId = entry.getKey();
            JSONObject config = (JSONObject) entry.getValue();
            JSONArray participants = new JSONArray();
            //人员关系
            JSONObject personRelConfig = config.getJSONObject(KEY_PERSONRELATION);
            if (personRelConfig != null && !personRelConfig.isEmpty()) {
                addPersonRelationParticipants(participants, personRelConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_ONESELF, property);
                addPersonRelationParticipants(participants, personRelConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_INDIRECTSUPERIOR, property);
                addPersonRelationParticipants(participants, personRelConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUPERIOR, property);
                addPersonRelationParticipants(participants, personRelConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL, property);
                addPersonRelationParticipants(participants, personRelConfig, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE, property);
            }
            //组织关系
            JSONObject orgRelConfig = config.getJSONObject(KEY_ORGRELATION);
            if (orgRelConfig != null && !orgRelConfig.isEmpty()) {
                addOrgRelationParticipants(participants, orgRelConfig, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_ALL, property);
                addOrgRelationParticipants(participants, orgRelConfig, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_MANAGER, property);
                addOrgRelationParticipants(participants, orgRelConfig, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT, property);
            }
            // Keys that produced no participant never reach the runtime calculation below.
            if (!participants.isEmpty()) {
                // Serializing and parsing again maps each JSON object onto a
                // ParticipantModelEntityImpl bean by its keys.
                List<ParticipantModelEntityImpl> entities = JSON.parseArray(participants.toJSONString(), ParticipantModelEntityImpl.class);
                participantMap.put(entityBillId, entities);
            }
        }
        //应用角色
        JSONArray appRole = participant.getJSONArray(NoCodeConverterConstants.PARTICIPANT_APPROLE);
        if (appRole != null && !appRole.isEmpty()) {
            JSONArray roleOrgParticipants = new JSONArray();
            // Role orgs are attached to the bill that runs this execution, keyed the same way as
            // the relation bills so they can share one list.
            String entityBillId = String.format(KEY_FORMAT, execution.getEntityNumber(), execution.getBusinessKey());
            for (Object roleId : appRole) {
                RolePerm noCodeRole = NoCodePermissionServiceHelper.getRolePerm(String.valueOf(roleId));
                // A role with no permission record is skipped, and the other roles still count.
                if (noCodeRole == null) {
                    log.debug(String.format("role %s has no personnel.", roleId));
                    continue;
                }
                log.debug(String.format("roleId: %s, Role UserIds: %s", roleId, noCodeRole.getAssignUserIds()));
                // Role users go straight into the result, without the runtime calculation.
                result.addAll(noCodeRole.getAssignUserIds());
                log.debug(String.format("roleId: %s, Role OrgIds: %s", roleId, noCodeRole.getAssignOrgIds()));
                for (Long orgId : noCodeRole.getAssignOrgIds()) {
                    roleOrgParticipants.add(createFixedOrgAllStaffParticipantJson(orgId, property));
                }
            }
            if (!roleOrgParticipants.isEmpty()) {
                //取到参与人对应的组织
                log.debug(String.format("Parsing Organizations in Roles: %s", roleOrgParticipants));
                List<ParticipantModelEntityImpl> entities = JSON.parseArray(roleOrgParticipants.toJSONString(), ParticipantModelEntityImpl.class);
                // If relation participants already exist for the current bill, the role org
                // participants are appended to that list instead of replacing it.
                List<ParticipantModelEntityImpl> participants = participantMap.get(entityBillId);
                if (participants == null)
                    participantMap.put(entityBillId, entities);
                else
                    participants.addAll(entities);
            }
        }
        //解析参与人实体模型
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        for (Map.Entry<String, List<ParticipantModelEntityImpl>> entry : participantMap.entrySet()) {
            String key = entry.getKey();
            // Trailing empty parts are dropped by split, so a key "ent:" from an empty id gives
            // one item and is skipped, e.g. businessKey "1,,2" yields ids "1", "" and "2".
            String[] items = key.split(":");
            if (items.length < 2) {
                continue;
            }
            String entityNumber = items[0];
            String businessKey = items[1];
            BusinessModelVariableScope variableScope = new BusinessModelVariableScope(businessKey, entityNumber);
            // Each bill gets its own variable scope, so participant references resolve against
            // that bill rather than the executing one.
            List<Long> userIds = service.getRuntimeService().getUserIdsByCalculate(businessKey, variableScope, entry.getValue());
            log.debug(String.format("entityNumber: %s, businessKey: %s, getUserIdsByCalculate: %s", entityNumber, businessKey, userIds));
            result.addAll(userIds);
        }
        return result;
    }

    /**
     * 处理单据级人员关系配置，key-实体单据，value-人员关系字段集合
     */
    private void handleParticipantRelation(ExecutionEntity executionEntity, DynamicObject businessModel, JSONObject participantRelation, JSONObject relationConfig, String relationType) {
        // relation maps entityNumber to an array of {billId, fields}; every value must be a JSON
        // array of objects, or the casts below fail.
        JSONObject relation = participantRelation.getJSONObject(relationType);
        if (relation != null && !relation.isEmpty())
            for (Map.Entry<String, Object> entry : relation.entrySet()) {
                String entityNumber = entry.getKey();
                JSONArray datas = (JSONArray) entry.getValue();
                for (Object item : datas) {
                    JSONObject data = (JSONObject) item;
                    JSONArray fields = data.getJSONArray(KEY_FIELDS);
                    String billId = data.getString(KEY_BILLID);
                    String businessKey = null;
                    // All "$" characters are stripped before evaluation, e.g. "${x}" becomes
                    // "{x}".
                    String expression = billId.replace("$", "");
                    // The exact placeholder for the current bill is taken from the execution
                    // directly, without expression evaluation.
                    if ("${execution.businessKey}".equals(billId)) {
                        businessKey = executionEntity.getBusinessKey();
                    } else {
                        businessKey = ExpressionCalculatorUtil.parseContent(expression, businessModel, executionEntity, null, false);
                    }
                    // An empty key is logged with a stack trace and the entry is skipped, so it
                    // never reaches the split below; the other entries still give participants.
                    if (WfUtils.isEmpty(businessKey)) {
                        Exception exception = new KDException(WFErrorCode.participantParseError(), new Object[]{ getNullBusinessKeyExceptionMsg(entityNumber, executionEntity.getProcessInstanceId()) });
                        this.log.debug(WfUtils.getExceptionStacktrace(exception));
                        continue;
                    }
                    // One expression may yield several bills, e.g. "101,102" gives keys "ent:101"
                    // and "ent:102", and each gets the same fields.
                    String[] ids = businessKey.split(",");
                    for (String id : ids) {
                        String key = String.format(KEY_FORMAT, entityNumber, id);
                        JSONObject config = relationConfig.getJSONObject(key);
                        if (config == null) {
                            config = new JSONObject();
                            relationConfig.put(key, config);
                        }
                        // Fields are appended, not merged, so a field listed twice for the same
                        // bill and relation type yields two participants later.
                        JSONArray cfgs = config.getJSONArray(relationType);
                        if (cfgs == null) {
                            cfgs = new JSONArray();
                            config.put(relationType, cfgs);
                        }
                        cfgs.addAll(fields);
                    }
                }
            }
    }

    /**
     * 添加人员关系的参与人；支持本人、间接上级、直接上级、同级、下级
     */
    private void addPersonRelationParticipants(JSONArray participants, JSONObject personRelation, String relationType, String property) {
        // For each field the switch picks the factory matching the relation type; a type with no
        // case adds nothing.
        JSONArray personFields = personRelation.getJSONArray(relationType);
        if (personFields != null && !personFields.isEmpty())
            for (Object personField : personFields) {
                switch (relationType) {
                    // The config key is ONESELF, but the participant written for it carries
                    // PARTICIPANT_PERSONRELATION_SELF as its relation value.
                    case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_ONESELF:
                        participants.add(createPersonRelationSelfParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
                        continue;
                    case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_INDIRECTSUPERIOR:
                        participants.add(createPersonRelationIndirectSuperiorParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
                        continue;
                    case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUPERIOR:
                        participants.add(createPersonRelationSuperiorParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
                        continue;
                    case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL:
                        participants.add(createPersonRelationEqualParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
                        continue;
                    case NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE:
                        participants.add(createPersonRelationSubordinateParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, personField), property));
                        continue;
                }
            }
    }

    private JSONObject createPersonRelationSelfParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SELF, property);
    }

    private JSONObject createPersonRelationIndirectSuperiorParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_INDIRECTSUPERIOR, property);
    }

    private JSONObject createPersonRelationSuperiorParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUPERIOR, property);
    }

    private JSONObject createPersonRelationEqualParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_EQUAL, property);
    }

    private JSONObject createPersonRelationSubordinateParticipantJson(String referencePerson, String property) {
        return createPersonRelationParticipantJson(referencePerson, NoCodeConverterConstants.PARTICIPANT_PERSONRELATION_SUBORDINATE, property);
    }

    /**
     * The JSON keys here are the ones the parseArray step in calcUserIds maps onto
     * ParticipantModelEntityImpl.
     */
    private JSONObject createPersonRelationParticipantJson(String referencePerson, String personRelation, String property) {
        JSONObject participant = new JSONObject();
        // Each participant gets a freshly generated element id, so two participants built from the
        // same field still differ.
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
        participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_PERSON);
        participant.put(KEY_PARTICIPANT_REFERENCEPERSON, referencePerson);
        participant.put(KEY_PARTICIPANT_PERSONRELATION, personRelation);
        // Person relations are always resolved against the administrative org report type.
        participant.put(KEY_PARTICIPANT_REPORTTYPE, "admin_org");
        participant.put(KEY_PARTICIPANT_PROPERTY, property);
        return participant;
    }

    /**
     * 添加组织关系的参与人；支持全员、主管、直属
     */
    private void addOrgRelationParticipants(JSONArray participants, JSONObject orgRelation, String relationType, String property) {
        // Same pattern as the person variant: one participant per field, with the factory chosen
        // by relation type.
        JSONArray orgFields = orgRelation.getJSONArray(relationType);
        if (orgFields != null && !orgFields.isEmpty())
            for (Object orgField : orgFields) {
                switch (relationType) {
                    case NoCodeConverterConstants.PARTICIPANT_ORGRELATION_ALL:
                        participants.add(createOrgRelationAllStaffParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, orgField), property));
                        continue;
                    case NoCodeConverterConstants.PARTICIPANT_ORGRELATION_MANAGER:
                        participants.add(createOrgRelationManagerParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, orgField), property));
                        continue;
                    case NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT:
                        participants.add(createOrgRelationDirectParticipantJson(String.format(KEY_PARTICIPANT_ENTITYPREFIX, orgField), property));
                        continue;
                }
            }
    }

    /**
     * 应用角色中标准组织转换为固定组织
     */
    private JSONObject createFixedOrgAllStaffParticipantJson(Long orgId, String property) {
        // Unlike the relation factories, the org is fixed by its id in "value" rather than
        // referenced through a bill field, and all staff of it are selected.
        JSONObject participant = new JSONObject();
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
        participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_ORG);
        participant.put(KEY_PARTICIPANT_VALUE, orgId);
        participant.put(KEY_PARTICIPANT_ORGRELATION, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_ALL);
        participant.put(KEY_PARTICIPANT_PROPERTY, property);
        return participant;
    }

    private JSONObject createOrgRelationAllStaffParticipantJson(String referenceOrg, String property) {
        return createOrgRelationParticipantJson(referenceOrg, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_ALL, property);
    }

    private JSONObject createOrgRelationManagerParticipantJson(String referenceOrg, String property) {
        return createOrgRelationParticipantJson(referenceOrg, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_MANAGER, property);
    }

    private JSONObject createOrgRelationDirectParticipantJson(String referenceOrg, String property) {
        return createOrgRelationParticipantJson(referenceOrg, NoCodeConverterConstants.PARTICIPANT_ORGRELATION_DIRECT, property);
    }

    /**
     * Shared builder for org relations; referenceOrg names a bill field in the "ENTI_" form.
     */
    private JSONObject createOrgRelationParticipantJson(String referenceOrg, String orgRelation, String property) {
        JSONObject participant = new JSONObject();
        participant.put(KEY_PARTICIPANT_ID, BpmnDiffUtil.getListElementId("participant"));
        participant.put(KEY_PARTICIPANT_TYPE, KEY_PARTICIPANT_TYPE_RELATION);
        participant.put(KEY_PARTICIPANT_RELATIONTYPE, KEY_PARTICIPANT_RELATIONTYPE_ORG);
        participant.put(KEY_PARTICIPANT_REFERENCEORG, referenceOrg);
        participant.put(KEY_PARTICIPANT_ORGRELATION, orgRelation);
        participant.put(KEY_PARTICIPANT_PROPERTY, property);
        return participant;
    }

    /**
     * Positional format arguments, e.g. ("ent", 5L) gives "... entity code: ent, process instance:
     * 5".
     */
    private String getNullBusinessKeyExceptionMsg(String entityNumber, Long procInstId) {
        return String.format("Business primary key is empty, entity code: %1$s, process instance: %2$s", entityNumber, procInstId);
    }
}
