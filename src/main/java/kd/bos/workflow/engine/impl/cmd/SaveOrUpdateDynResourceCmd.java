/*
 * Writes dynamic-participant resources that set who handles user-task nodes of running process
 * instances. The constructor used picks one of two modes. Single mode saves a resource the caller
 * built for one instance: it inserts the resource when it has no id and updates it otherwise.
 * Batch mode reads the active executions of the given instances. For each one standing on a user
 * task, it either rewrites the stored resource's model JSON so its first participant becomes the
 * given user, or builds a new one-task model holding that user. Before any save,
 * setExecutionEntity strips the node's entries from the execution's dynParticipant variable, and
 * after each save removeCache evicts that instance's cached model data.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 批量保存动态流程或更新人工节点的处理人
 */
public class SaveOrUpdateDynResourceCmd implements Command<String> {
    /**
     * Receives parse errors from stored model JSON in batch mode; a resource that fails to parse
     * is skipped and not saved.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Instance id used only in single mode; doSingle reads the execution with this id and evicts
     * caches for it.
     */
    private Long proinstId;

    /**
     * User id written as the participant for every user task touched in batch mode.
     */
    private String userId;

    /**
     * Resource saved as it is in single mode; when this is null and proinstIds is non-null,
     * execute runs batch mode.
     */
    private DynamicResourceEntity resource;

    /**
     * Stays null when the single-mode constructor is used, which routes execute to doSingle.
     */
    private List<Long> proinstIds = null;

    /**
     * Single mode: the resource must carry its activity id, and whether its id is empty decides
     * insert versus update.
     */
    public SaveOrUpdateDynResourceCmd(Long proinstId, DynamicResourceEntity resource) {
        this.proinstId = proinstId;
        this.resource = resource;
    }

    /**
     * Batch mode: every current user task of the listed instances gets userId as its participant.
     */
    public SaveOrUpdateDynResourceCmd(List<Long> proinstIds, String userId) {
        this.proinstIds = proinstIds;
        this.userId = userId;
    }

    /**
     * Collects all updates and inserts in the loop, writes them afterwards, and always returns
     * null. Example: instance 1 sits on user task A and has a stored resource, and instance 2 sits
     * on user task B without one; the result is one update for (1, A) and one insert for (2, B).
     */
    @Override
    public String execute(CommandContext commandContext) {
        if (proinstIds != null && resource == null) {
            // Keeps only executions of the given instances whose scope flag is false and whose
            // active flag is true.
            QFilter filter = new QFilter("processInstanceId", "in", proinstIds)
                    .and("scope", "=", false)
                    .and("active", "=", true);
            List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[]{filter});
            // All stored resources of these instances are loaded once and matched in memory for
            // each execution.
            List<DynamicResourceEntity> resources = commandContext.getDynamicResourceEntityManager().findByProinstIds(proinstIds);

            List<DynamicResourceEntity> willUpdateResource = new ArrayList<>();
            List<DynamicResourceEntity> willInsertResource = new ArrayList<>();
            for (ExecutionEntity e : executions) {
                String activityId = e.getActivityId();
                Long proinstId = e.getProcessInstanceId();

                // Runs for every execution before the user-task check, so the dynParticipant
                // cleanup happens even when the node turns out not to be a UserTask.
                FlowElement currentElement = setExecutionEntity(commandContext, e, activityId);

                // Only UserTask nodes get a participant; other nodes cause no resource change.
                if (!(currentElement instanceof UserTask))
                    continue;

                // Finds the resource with the same instance and activity. The match is removed
                // from the list, so each stored resource serves at most one execution.
                Iterator<DynamicResourceEntity> iter = resources.iterator();
                DynamicResourceEntity rs = null;
                while (iter.hasNext()) {
                    DynamicResourceEntity s = iter.next();
                    if (s.getActivityId().equals(activityId) && proinstId.longValue() == s.getProcessInstanceId().longValue()) {
                        rs = s;
                        iter.remove();
                        break;
                    }
                }
                // A matched resource with non-empty content is edited in place; no match, or a
                // match whose content is empty, builds a new resource instead.
                if (rs != null && WfUtils.isNotEmpty(rs.getContent().getLocaleValue())) {
                    String modelJson = rs.getContent().getLocaleValue();
                    BpmnModel sbpmnModel = null;
                    try {
                        // Parses the stored JSON into a BpmnModel so the task can be edited and
                        // encoded again.
                        JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
                        sbpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
                        // If the stored model has no element with this id, nothing is changed, but
                        // the model is still encoded and queued for update.
                        UserTask userTask = (UserTask) sbpmnModel.getMainProcess().getFlowElement(activityId);
                        if (userTask != null) {
                            // When a participant model exists, only the first entry's value is
                            // replaced and its property, type and attributes are kept; an empty
                            // list is left as it is.
                            if (userTask.getParticipant() != null) {
                                List<ParticipantModelEntityImpl> participants = userTask.getParticipant().getParticipant();
                                if (CollectionUtil.isNotEmpty(participants)) {
                                    participants.get(0).setValue(userId);
                                }
                            } else {
                                // With no participant model, a new person-type participant for
                                // userId is attached.
                                ParticipatantModel pm = createParticipantModel(userTask, userId);
                                userTask.setParticipant(pm);
                            }
                        }
                        modelJson = GraphCodecUtils.convertBpmnModelToJSON(sbpmnModel);
                        rs.setContent(new LocaleString(modelJson));
                        willUpdateResource.add(rs);
                    } catch (IOException ie) {
                        logger.error(ie.getMessage(), ie);
                    }
                } else {
                    // Builds a new resource from the instance's model, named dyn.<process
                    // number>.bpmn20.json, keyed by definition, instance and activity, and typed
                    // dynParticipant.
                    BpmnModel model = ProcessDefinitionUtil.getBpmnModel(e.getProcessDefinitionId(), e.getProcessInstanceId());

                    rs = new DynamicResourceEntityImpl();
                    rs.setName("dyn." + model.getMainProcess().getNumber() + ".bpmn20.json");
                    rs.setProcessDefineId(e.getProcessDefinitionId());
                    rs.setProcessInstanceId(e.getProcessInstanceId());
                    rs.setActivityId(activityId);

                    // The stored model holds one process containing only a UserTask copy of this
                    // node, plus the node's graphic info taken from the instance model.
                    kd.bos.workflow.bpmn.model.Process dynProcess = new kd.bos.workflow.bpmn.model.Process();
                    BpmnModel sbpmnModel = new BpmnModel();
                    sbpmnModel.addProcess(dynProcess);
                    sbpmnModel.addGraphicInfo(activityId, model.getLocationMap().get(activityId));
                    dynProcess.addFlowElement(createUserTask(activityId, model, userId));
                    String content = GraphCodecUtils.convertBpmnModelToJSON(sbpmnModel);
                    rs.setContent(new LocaleString(content));
                    rs.setType("dynParticipant");

                    willInsertResource.add(rs);
                }
            }
            // Updates are written before inserts, and each write is followed by cache eviction for
            // its instance, so an instance with several changes is evicted more than once.
            if (!willUpdateResource.isEmpty()) {
                for (DynamicResourceEntity i : willUpdateResource) {
                    commandContext.getDynamicResourceEntityManager().update(i);
                    removeCache(i.getProcessInstanceId());
                }
            }
            if (!willInsertResource.isEmpty()) {
                for (DynamicResourceEntity i : willInsertResource) {
                    commandContext.getDynamicResourceEntityManager().insert(i);
                    removeCache(i.getProcessInstanceId());
                }
            }
        } else {
            doSingle(commandContext);
        }
        return null;
    }

    /**
     * Cleans the dynParticipant variable for the resource's activity, then saves the resource and
     * evicts the instance's caches.
     */
    private void doSingle(CommandContext commandContext) {
        // The execution whose id equals proinstId must exist, because setExecutionEntity reads it
        // without a null check.
        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(proinstId);

        String activityId = resource.getActivityId();

        setExecutionEntity(commandContext, executionEntity, activityId);

        if (WfUtils.isNotEmpty(resource.getId())) {
            commandContext.getDynamicResourceEntityManager().update(resource);
        } else {
            commandContext.getDynamicResourceEntityManager().insert(resource);
        }

        removeCache(proinstId);
    }

    /**
     * Resolves the node the execution stands on, removes that activity's entries from the
     * dynParticipant variable, and returns the node. activityId serves both as the fallback lookup
     * and as the value to match.
     */
    private FlowElement setExecutionEntity(CommandContext commandContext, ExecutionEntity executionEntity, String activityId) {
        FlowElement flowElement = executionEntity.getCurrentFlowElement();
        if (flowElement == null) {
            // With no current element, the node is found from the dead-letter job left for this
            // instance with a nullParticipant error; without one, the given activity id is used.
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(executionEntity.getProcessDefinitionId(), executionEntity.getProcessInstanceId());
            // Dead-letter jobs are filtered by business key and error type in the query and then
            // by instance in the loop; the first match wins.
            QFilter filter1 = new QFilter("businesskey", "=", executionEntity.getBusinessKey());
            QFilter filter2 = new QFilter("errortype", "=", "nullParticipant");
            List<DeadLetterJobEntity> deadLetterJobEntity = commandContext.getDeadLetterJobEntityManager().findByQueryFilters(new QFilter[]{filter1, filter2});
            for (DeadLetterJobEntity job : deadLetterJobEntity) {
                if (executionEntity.getProcessInstanceId().equals(job.getProcessInstanceId())) {
                    flowElement = process.getFlowElement(job.getElementId());
                    break;
                }
            }
            if (flowElement == null) {
                flowElement = process.getFlowElement(activityId);
            }
        }
        // One of the lookups must find the node, since getType is called without a null check.
        String elementType = flowElement.getType();
        // 动态参与者
        if (WfUtils.isAuditTypeNode(elementType)) {
            // Example: a JSON array of two maps, one holding value A and one holding value B, with
            // activityId A leaves only the B map, which is written back as JSON. If no map
            // remains, the variable is removed.
            String dynamicParticipantVariable = (String) executionEntity.getVariable("dynParticipant");
            if (WfUtils.isNotEmpty(dynamicParticipantVariable)) {
                List<Map<String, Object>> dynamicParticipantList = SerializationUtils.fromJsonStringToList(dynamicParticipantVariable, Map.class);
                if (dynamicParticipantList != null) {
                    ListIterator<Map<String, Object>> dynamicParticipantIterator = dynamicParticipantList.listIterator();
                    while (dynamicParticipantIterator.hasNext()) {
                        Map<String, Object> dynamicParticipant = dynamicParticipantIterator.next();
                        // containsValue matches activityId against any value in the map, not a
                        // particular key.
                        if (dynamicParticipant.containsValue(activityId)) {
                            dynamicParticipantIterator.remove();
                        }
                    }
                    if (dynamicParticipantList.size() > 0) {
                        executionEntity.setVariable("dynParticipant", SerializationUtils.toJsonString(dynamicParticipantList));
                    } else {
                        executionEntity.removeVariable("dynParticipant");
                    }
                }
            }
        }
        return flowElement;
    }

    /**
     * Evicts both the cached BPMN model and the cached dynamic-instance data, so later reads do
     * not use copies from before the save.
     */
    private void removeCache(Long procInstId) {
        ProcessDefinitionUtil.removeBPMNModel(procInstId);
        WfCacheHelper.removeCachedDynamicProcessInstance(procInstId);
    }

    /**
     * Builds a bare UserTask with the node's id and number and one person participant for userId.
     * The node must exist in bpmnModel, because its number is read without a null check.
     */
    public static UserTask createUserTask(String activityId, BpmnModel bpmnModel, String userId) {
        UserTask userTask = new UserTask();
        userTask.setId(activityId);
        userTask.setNumber(bpmnModel.getFlowElement(activityId).getNumber());
        userTask.setType("UserTask");
        userTask.setParticipant(createParticipantModel(userTask, userId));
        return userTask;
    }

    /**
     * Produces a participant model with exactly one person entry whose value is uid, with
     * attributes openpagebyformid set to wf_part_person and selectedType set to person.
     */
    public static ParticipatantModel createParticipantModel(UserTask userTask, String uid) {
        //设置参与者
        ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
        p.setProperty("participant");
        p.setValue(uid);
        p.setType("person");
        // LinkedHashMap keeps the two attributes in insertion order.
        Map<String, List<ExtensionAttribute>> attributes = new LinkedHashMap<>();
        List<ExtensionAttribute> eaes = new ArrayList<>();
        ExtensionAttribute ea = new ExtensionAttribute();
        ea.setName("openpagebyformid");
        ea.setValue("wf_part_person");
        eaes.add(ea);
        attributes.put("openpagebyformid", eaes);
        List<ExtensionAttribute> eaees = new ArrayList<>();
        ExtensionAttribute eae = new ExtensionAttribute();
        eae.setName("selectedType");
        eae.setValue("person");
        eaees.add(eae);
        attributes.put("selectedType", eaees);
        p.setAttributes(attributes);
        ParticipatantModel participatantModel = new ParticipatantModel();
        List<ParticipantModelEntityImpl> participatantModels = new ArrayList<>();
        participatantModels.add(p);
        participatantModel.setParticipant(participatantModels);
        return participatantModel;
    }
}
