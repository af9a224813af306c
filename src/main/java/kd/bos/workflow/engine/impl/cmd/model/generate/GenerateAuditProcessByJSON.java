/*
 * Turns a JSON description of an approval flow into a saved audit workflow model for one business
 * entity, and reports which nodes and flows are new compared with the model's previous BPMN.
 * execute parses and normalizes the JSON, picks or creates the ModelEntity, converts the root
 * object into a WFProcess, converts each nodes entry through the converter chosen by its nodeType,
 * then links the nodes in buildSequencesFlows. The converters share one ConverterContext that
 * holds the numbering index, elements by id and by name, pending outgoing entries, the first user
 * task and per-node approver ids. Because of that shared state, nodes must be converted in array
 * order before any links are built. saveToModel then expands the WFProcess on top of the free-flow
 * template, stores it with SaveModelCmd and ranks the differences by depth.
 */
package kd.bos.workflow.engine.impl.cmd.model.generate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.CompareTypesUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBillExceptionOp;
import kd.bos.workflow.engine.dynprocess.freeflow.WFConditionalRule;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFListener;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorUtil;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowProcessor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Runs inside a CommandContext and returns a ModelExtend holding the model id and the diff list.
 * It returns null when the input text is empty or parses to null.
 */
public class GenerateAuditProcessByJSON implements Command<ModelExtend> {

    private static final String ENTRYBILLNAME = "entraBillName";
    private static final String NODETYPE = "nodeType";
    protected static final String NODENAME = "nodeName";
    private static final String OUTGOINGS = "outgoings";
    private static final String TO = "to";
    /**
     * Placeholder target meaning the node converted next. execute replaces it with that node's id
     * and flags the entry with CALCED.
     */
    private static final String NEXT = "_next_";

    /**
     * Flag on an outgoing entry whose to value already holds an element id rather than
     * comma-separated node names. getTargetNode looks the target up by id only when this flag is
     * set.
     */
    private static final String CALCED = "calced";
    private static final String OTHERWISE = "otherwise";
    private static final String END = "end";

    /**
     * Keys in the configs map. ConverterContext.getBooleanConfig treats them as on only for the
     * exact string true. They let role resolution create a missing role and let person resolution
     * fall back to the current user.
     */
    public static final String CREATEDEFAULTROLE = "createDefaultRole";
    public static final String CREATEDEFAULTPERSON = "createDefaultPerson";

    protected Log logger = LogFactory.getLog(getClass());
    protected static final String NODES = "nodes";
    /**
     * Raw request text. getRightJson overwrites it with each repair attempt, so every later
     * attempt works on the already rewritten text.
     */
    private String inputJson;
    /**
     * Preferred model to update. It is ignored when empty, or when the model it names belongs to
     * another entity.
     */
    private Long curModelId;
    private final Map<String, String> configs;

    /**
     * Converters keyed by the exact nodeType string. Lookups are case-sensitive, so a type spelled
     * in another case finds no converter and execute skips that node.
     */
    private Map<String, IModelConverter> convertors = new HashMap<>();

    public GenerateAuditProcessByJSON(String inputJson, Long curModelId, Map<String, String> configs) {
        this.inputJson = inputJson;
        this.curModelId = curModelId;
        this.configs = configs;
        init();
    }

    /**
     * Registers one converter instance per supported type. The only per-call state any of them
     * keeps is ProcessConvertor's model, which execute sets before converting.
     */
    private void init() {
        convertors.put("Process", new ProcessConvertor());
        convertors.put("UserTask", new UserTaskConvertor());
        convertors.put("AuditTask", new AuditTaskConvertor());
        convertors.put("YunzhijiaTask", new YunzhijiaTaskConvertor());
    }

    /**
     * Runs the pipeline: parse, normalize, convert the root, convert the nodes in order while
     * resolving _next_ links, build the flows, save. A KDBizException passes through unchanged;
     * any other failure inside the try is replaced by a generic localized KDBizException, so the
     * cause does not reach the caller.
     */
    @Override
    public ModelExtend execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(inputJson)) {
            logger.debug("empty original1.");
            return null;
        }
        // This call sits outside the try, so the KDBizException getRightJson throws after three
        // failed parses goes straight to the caller.
        JSONObject original = getRightJson();
        if (original == null) {
            logger.debug("empty original after parse.");
            return null;
        }
        try {
            // Throws when nodes is missing or a node has no name. Otherwise it rewrites nodes in
            // place: empty and end entries are dropped, outgoings default to End and a missing
            // nodeType is filled in.
            fixOriginalJSON(original);

            //1. 流程起始结点
            IModelConverter converter = getConverter("Process");
            // ProcessConvertor.validate either throws for an empty or unknown entity number or
            // returns true, so with that converter this early return is not reached.
            if (!converter.validate(original)) {
                return null;
            }
            String entityNumber = original.getString("entityNumber");

            // Resolved before conversion because ProcessConvertor reads the process number, id,
            // name and entity id from this model.
            ModelEntity model = getModelEntity(commandContext, entityNumber);

            converter.setModel(model);
            WFProcess wfProcess = (WFProcess) converter.convert(commandContext, null, original);
            // The index starts at 1 and is incremented before each node number is formed, so the
            // first converted node gets suffix 2, for example UserTask2.
            ConverterContext context = new ConverterContext(wfProcess.getNumber(), wfProcess.getEntraBillId(),
                    wfProcess.getEntraBill(), wfProcess.getEntraBillName().getLocaleValue(), 1);
            context.setConfigs(configs);
            WFFlowElement prevElem = wfProcess;
            context.addFlowElement(wfProcess);
            // The process gets a single _next_ entry, so the first node that converts successfully
            // becomes its successor through the rewrite in the loop.
            addNextOutgoings(context, wfProcess);
            //2. 流程其他结点
            JSONArray arrs = original.getJSONArray(NODES);
            if (arrs != null && !arrs.isEmpty()) {
                int seq = 1;
                // size counts the nodes that BpmnModelUtil.instanceofAuditTask accepts, and seq
                // advances only after such a node, so a node is flagged last when seq equals size.
                // Example: UserTask, AuditTask, AuditTask with both audit nodes counted gives size
                // 2. seq stays 1 for the user task and the first audit node, becomes 2 after it,
                // and only the third node is flagged. When size is 0 no node is flagged.
                int size = calcAuditCount(arrs);
                for (Object arr : arrs) {
                    JSONObject json = (JSONObject) arr;
                    String type = json.getString(NODETYPE);
                    converter = getConverter(type);
                    // Nodes with no nodeType, or with a type missing from the converter map, are
                    // skipped entirely. They get no element and no links, and prevElem does not
                    // change.
                    if (WfUtils.isEmpty(type) || converter == null) {
                        logger.debug("type[%s] is null or does not support by json generation.", type);
                        continue;
                    }
                    if (seq == size) {
                        context.setLastAudit(true);
                    } else {
                        context.setLastAudit(false);
                    }
                    WFFlowElement element = converter.convert(commandContext, context, json);
                    List<Map<String, Object>> goings = new ArrayList<>();
                    // outgoings may be one object or a list. Any other value leaves goings empty,
                    // and the node falls back to a _next_ entry.
                    Object obj = json.get(OUTGOINGS);
                    if (obj instanceof Map) {
                        goings.add((Map<String, Object>) obj);
                    } else if (obj instanceof List) {
                        goings = (List<Map<String, Object>>) json.get(OUTGOINGS);
                    }
                    if (goings == null || goings.isEmpty()) {
                        addNextOutgoings(context, element);
                    } else {
                        context.addNodeOutgoings(element.getId(), goings);
                    }
                    // Rewrites the previous element's link only when it has exactly one outgoing
                    // entry and that entry still targets _next_. Names written in the JSON are
                    // left for buildSequencesFlows to resolve. Example: the process holds
                    // [{to:_next_}], so converting P1_UserTask2 turns it into {to:P1_UserTask2,
                    // calced:true}.
                    if (context.getOutgings(prevElem.getId()) != null
                            && context.getOutgings(prevElem.getId()).size() == 1) {
                        Map<String, Object> go = context.getOutgings(prevElem.getId()).get(0);
                        if (NEXT.equals(go.get(TO))) {
                            go.put(TO, element.getId());
                            go.put(CALCED, Boolean.TRUE);
                        }
                    }
                    prevElem = element;
                    // Registering each element as it is converted means links by name are only
                    // resolved after the loop. That is why a node may name a target that appears
                    // later in the array.
                    context.addFlowElement(element);
                    if (BpmnModelUtil.instanceofAuditTask(type)) {
                        seq++;
                    }
                }
                // If every entry was dropped as empty or end, no flows are built and the process
                // keeps its unresolved _next_ entry.
                buildSequencesFlows(context);
            }
            return saveToModel(commandContext, model, wfProcess);

        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            // Wraps every non-business failure in the same localized message.
            throw new KDBizException(ResManager.loadKDString("生成流程发生错误,可能产生的流程模型有错误，请重试处理，如果还有问题，请联系管理员。",
                    "GenerateAuditProcessByJSON_1", "bos-wf-engine", new Object[0]));
        }
    }

    /**
     * Tries up to three parses, each on the text produced by the previous repair, and the third
     * failure becomes a KDBizException. Example: {'a':'b'} fails, then single quotes next to
     * braces, commas and colons become double quotes, giving {"a":"b"}. {a:b} fails twice, then
     * each word:word pair is quoted, giving {"a":"b"}, so values such as count:2 become the string
     * "2".
     */
    private JSONObject getRightJson() {
        try {
            logger.debug(inputJson);
            return JSON.parseObject(inputJson);
        } catch (Exception e) {
            //将单引号转化为双引号
            inputJson = inputJson.replaceAll("((?<=\\{)\\s*\\\'|(?<=\\,)\\s*\\\'|\\\'\\s*(?=\\:)|(?<=\\:)\\s*\\\'|\\\'\\s*(?=\\,)|\\\'\\s*(?=\\}))", "\"");
            try {
                logger.debug(String.format("将单引号转化为双引号[%s]", inputJson));
                return JSON.parseObject(inputJson);
            } catch (Exception firstError) {
                // 给不带双引号的单词加上双引号
                inputJson = inputJson.replaceAll("(\\w+)\\s*:\\s*(\\w+)", "\"$1\":\"$2\"");
                try {
                    logger.debug(String.format("将不带单引号的加上双引号[%s]", inputJson));
                    return JSON.parseObject(inputJson);
                } catch (Exception secondError) {
                    throw new KDBizException(ResManager.loadKDString("传入了非法的JSON字符串，请重试。",
                            "GenerateAuditProcessByJSON_2", "bos-wf-engine", new Object[0]));
                }
            }
        }
    }

    /**
     * Normalizes the node array in place before conversion. Both a missing or empty nodes array
     * and a node without nodeName raise the same illegalInputJson error.
     */
    private void fixOriginalJSON(JSONObject original) {
        JSONArray arrs = original.getJSONArray(NODES);
        if (arrs == null || arrs.isEmpty()) {
            throw new KDBizException(new ErrorCode("illegalInputJson", ResManager.loadKDString("生成的json有误，暂时不支持此种场景。",
                    "GenerateAuditProcessByJSON_3", "bos-wf-engine", new Object[0])));
        }
        // An explicit iterator is used so entries can be removed while the array is being walked.
        Iterator<Object> iter = arrs.iterator();
        // i counts the non-empty entries seen so far, including end entries that are then removed.
        // The default UserTask type therefore goes to the first non-empty entry of the input.
        int i = 1;
        while (iter.hasNext()) {
            JSONObject json = (JSONObject) iter.next();
            if (json.isEmpty()) {
                iter.remove();
                continue;
            }
            String nodeName = json.getString(NODENAME);
            if (WfUtils.isEmpty(nodeName)) {
                throw new KDBizException(new ErrorCode("illegalInputJson", ResManager.loadKDString("生成的json有误，暂时不支持此种场景。",
                        "GenerateAuditProcessByJSON_3", "bos-wf-engine", new Object[0])));
            }
            String type = json.getString(NODETYPE);
            // An end entry is matched either by a localized or English end label as its name or by
            // type EndEvent. It is removed because calcTargetsByName creates end targets on demand
            // from the same labels.
            if (isEndNode(nodeName, type)) {
                iter.remove();
            } else {
                Object obj = json.get(OUTGOINGS);
                // Missing or empty outgoings become {to:End}, and an object with an empty to gets
                // End. End matches the END constant case-insensitively, so these nodes link to the
                // generated end node.
                if (obj == null || (obj instanceof JSONObject && ((JSONObject) obj).isEmpty())
                        || (obj instanceof JSONArray && ((JSONArray) obj).isEmpty())) {
                    JSONObject end = new JSONObject();
                    end.put(TO, "End");
                    json.put(OUTGOINGS, end);
                } else if (obj instanceof JSONObject) {
                    String to = (String)((JSONObject) obj).get(TO);
                    if (WfUtils.isEmpty(to)) {
                        ((JSONObject) obj).put(TO, "End");
                    }
                }
                // A participant given as an object is flattened to text: its type value, followed
                // by the last non-type key in parentheses. Example: {type:role, Manager:...}
                // becomes role(Manager). With no other key the text is just the type.
                Object participantObject = json.get("participant");
                if (participantObject instanceof JSONObject){
                    JSONObject participantJSONObject = (JSONObject)participantObject;
                    String participantType = participantJSONObject.getString("type");
                    String participantTypeValue = "";
                    Set<Map.Entry<String, Object>> participantEntrySet = participantJSONObject.entrySet();
                    for (Map.Entry<String, Object> participant : participantEntrySet) {
                        if (!"type".equals(participant.getKey())) {
                            participantTypeValue = participant.getKey();
                        }
                    }
                    String participantValue = WfUtils.isNotEmpty(participantTypeValue) ? participantType + "(" + participantTypeValue + ")" : participantType;
                    json.put("participant", participantValue);
                }
            }
            // 未指定节点类型时，首节点默认为UserTask，其余为AuditTask
            if (WfUtils.isEmpty(type)) {
                if (i == 1) {
                    json.put(NODETYPE, "UserTask");
                } else {
                    json.put(NODETYPE, "AuditTask");
                }
            }
            i++;
        }
        logger.debug(String.format("after fix, json is %s", original.toJSONString()));
    }

    /**
     * Replaces any outgoing list already stored for this element with a single _next_ entry.
     */
    private void addNextOutgoings(ConverterContext context, WFFlowElement element) {
        Map<String, Object> go = new HashMap<>(1);
        go.put(TO, NEXT);
        List<Map<String, Object>> outs = new ArrayList<>();
        outs.add(go);
        context.addNodeOutgoings(element.getId(), outs);
    }

    /**
     * Walks the elements by id in hash map order and turns each element's stored outgoing entries
     * into next-node links. A node with several unconditional successors becomes a fork with
     * FlowNode.OUTSET_LEAVEWHENALLMEET. A node with more than one unconditional predecessor
     * becomes a join with FlowNode.INSET_ENTERWHENALLARRIVE.
     */
    private void buildSequencesFlows(ConverterContext context) {
        Set<Map.Entry<String, WFFlowElement>> elements = context.getFlowElementMap().entrySet();
        Map<String, NodeAssistInfo> nodeAssistInfoMap = new HashMap<>();
        WFFlowElement elem;
        for (Map.Entry<String, WFFlowElement> entry : elements) {
            elem = entry.getValue();
            // The entry may already exist because this element was counted earlier as another
            // element's target. Reusing it keeps that incoming count.
            NodeAssistInfo nodeAsst = nodeAssistInfoMap.get(elem.getId());
            if (nodeAsst == null) {
                nodeAsst = new NodeAssistInfo(elem.getId(), null);
                if (elem instanceof WFFlowNode) {
                    nodeAsst.setName(((WFFlowNode) elem).getName().getLocaleValue());
                }
                nodeAssistInfoMap.put(elem.getId(), nodeAsst);
            }
            List<Map<String, Object>> outgoings = context.getOutgings(elem.getId());
            if (outgoings == null || outgoings.isEmpty()) {
                continue;
            }
            boolean exclusive = false;
            for (Map<String, Object> go : outgoings) {
                List<TargetNodeInfo> nextNodes = getTargetNode(context, go);
                if (nextNodes == null || nextNodes.isEmpty()) {
                    continue;
                }
                for (TargetNodeInfo nextNode : nextNodes) {
                    // An entry without a sequence flow is a plain link, and only plain links are
                    // counted as incomings. Conditional and otherwise links carry their flow
                    // object and mark the source as exclusive, which stops it from becoming a
                    // fork.
                    if (nextNode.getSequenceFlow() == null) {
                        if (nextNode.getTarget() == null) {
                            continue;
                        }
                        WFFlowNode nNode = nextNode.getTarget();
                        elem.addNextNode(nNode);
                        NodeAssistInfo nextNodeAssit = nodeAssistInfoMap.get(nNode.getId());
                        if (nextNodeAssit == null) {
                            nextNodeAssit = new NodeAssistInfo(nNode.getId(), nNode.getName().getLocaleValue());
                            nodeAssistInfoMap.put(nNode.getId(), nextNodeAssit);
                        }
                        nextNodeAssit.incIncomings();
                    } else {
                        elem.addNextNode(nextNode.getTarget(), nextNode.getSequenceFlow());
                        if (!exclusive) {
                            exclusive = true;
                        }
                    }
                }
            }
            // Example: a node whose to is A,B gets two plain next nodes and becomes a fork, while
            // A and B each gain one incoming. If A and B both then go to C, C has two incomings
            // and becomes a join.
            if (!exclusive && elem.getNextNodes() != null && elem.getNextNodes().size() > 1 && elem instanceof WFFlowNode) {
                ((WFFlowNode) elem).setFork(true);
                ((WFFlowNode) elem).setOutSet(FlowNode.OUTSET_LEAVEWHENALLMEET);
            }
        }

        Set<Map.Entry<String, NodeAssistInfo>> infos = nodeAssistInfoMap.entrySet();
        for (Map.Entry<String, NodeAssistInfo> entry : infos) {
            if (entry.getValue().getIncomings() > 1) {
                String id = entry.getValue().getNodeId();
                // The generated end node is not registered in the context, so its id finds no
                // element here and it is never marked as a join, even with several incomings.
                WFFlowElement target = context.getFlowElementById(id);
                if (target instanceof WFFlowNode) {
                    ((WFFlowNode) target).setJoin(true);
                    ((WFFlowNode) target).setInSet(FlowNode.INSET_ENTERWHENALLARRIVE);
                }

            }
        }
    }

    /**
     * Returns the targets of one outgoing entry. It returns null when the entry has no resolved
     * id, no condition and no to value.
     */
    private List<TargetNodeInfo> getTargetNode(ConverterContext context, Map<String, Object> go) {

        Boolean calced = (Boolean) go.get(CALCED);
        // A resolved id whose element is not a flow node falls through to the final null.
        if (calced != null && calced) {
            String targetId = (String) go.get(TO);
            if (WfUtils.isEmpty(targetId)) {
                return null;
            }
            WFFlowElement target = context.getFlowElementById(targetId);
            if (target instanceof WFFlowNode) {
                return Collections.singletonList(new TargetNodeInfo((WFFlowNode) target, null));
            }
        } else {
            String condition = (String) go.get("condition");
            // With a condition, every name in to shares one conditional flow, and every name in
            // otherwise shares one default flow. Example: {condition: amount > 100, to: A,
            // otherwise: B} links A through ${model.amount > 100} and links B through the default
            // flow.
            if (WfUtils.isNotEmpty(condition)) {
                List<TargetNodeInfo> ret = new ArrayList<>();
                String targetName = (String) go.get(TO);
                calcTargetsByName(context, targetName, ret, createSequenceFlow(context, condition));
                String otherwise = (String) go.get(OTHERWISE);
                if (WfUtils.isNotEmpty(otherwise)) {
                    calcTargetsByName(context, otherwise, ret, createOtherwiseSequenceFlow(context));
                }

                return ret;
            }
            String gotos = (String) go.get(TO);
            // An unresolved _next_ placeholder reaches this point. It matches no node name or end
            // label, so it yields an empty list and no link.
            if (WfUtils.isNotEmpty(gotos)) {
                List<TargetNodeInfo> ret = new ArrayList<>();
                calcTargetsByName(context, gotos, ret, null);
                return ret;
            }

        }

        return null;
    }

    /**
     * Names are split on commas as written, with no trimming. A name that matches neither a
     * converted node nor an end label adds nothing.
     */
    private void calcTargetsByName(ConverterContext context, String gotos, List<TargetNodeInfo> ret, WFSequenceFlow sequenceFlow) {
        Arrays.stream(gotos.split(",")).forEach(node -> {
            WFFlowElement other = context.getFlowElementByName(node);
            if (other instanceof WFFlowNode) {
                ret.add(new TargetNodeInfo((WFFlowNode) other, sequenceFlow));
            } else if (isEndNode(node)) {
                // A new end node object is made on each match, but its id is always
                // processNumber_EndNoneEvent2. getBasicBpmnModel gives its end event the same id,
                // because the process id and number both come from the model key; for example,
                // process P1 links to P1_EndNoneEvent2.
                WFFlowNode endNode = new WFFlowNode();
                endNode.setNumber(END);
                endNode.setType("EndNoneEvent");
                endNode.setName(new LocaleString("End"));
                endNode.setId(context.getProcessNumber() + "_" + "EndNoneEvent" + "2");
                ret.add(new TargetNodeInfo(endNode, sequenceFlow));
            }
        });
    }

    /**
     * Case-insensitive match against the two localized end labels and the literal end. The labels
     * are reloaded through ResManager on every call.
     */
    private boolean isEndNode(String node) {
        String endText = ResManager.loadKDString("结束", "GenerateAuditProcessByJSON_4", "bos-wf-engine", new Object[0]);
        String endNodeText = ResManager.loadKDString("结束节点", "GenerateAuditProcessByJSON_5", "bos-wf-engine", new Object[0]);
        return endText.equalsIgnoreCase(node)
                ||
                endNodeText.equalsIgnoreCase(node)
                ||
                END.equalsIgnoreCase(node);
    }

    /**
     * Same check as the one-argument overload, plus nodeType EndEvent. It is used only while
     * normalizing input nodes.
     */
    private boolean isEndNode(String node, String type) {
        String endText = ResManager.loadKDString("结束", "GenerateAuditProcessByJSON_4", "bos-wf-engine", new Object[0]);
        String endNodeText = ResManager.loadKDString("结束节点", "GenerateAuditProcessByJSON_5", "bos-wf-engine", new Object[0]);
        return endText.equalsIgnoreCase(node)
                ||
                endNodeText.equalsIgnoreCase(node)
                ||
                END.equalsIgnoreCase(node)
                || "EndEvent".equalsIgnoreCase(type);
    }

    /**
     * Default flow, marked with setDefaultflow(true). It is named with the localized otherwise
     * label, so getFlowKey treats it like a conditioned flow.
     */
    private WFSequenceFlow createOtherwiseSequenceFlow(ConverterContext context) {
        WFSequenceFlow wfSequenceFlow = new WFSequenceFlow();
        wfSequenceFlow.setDefaultflow(true);
        wfSequenceFlow.setName(ResManager.loadKDString("否则", "GenerateAuditProcessByJSON_6", "bos-wf-engine", new Object[0]));
        wfSequenceFlow.setType("SequenceFlow");
        return wfSequenceFlow;
    }

    /**
     * When no rule can be built, the flow is left with no name and no rule.
     */
    private WFSequenceFlow createSequenceFlow(ConverterContext context, String condition) {
        WFSequenceFlow wfSequenceFlow = new WFSequenceFlow();
        wfSequenceFlow.setDefaultflow(false);
        wfSequenceFlow.setType("SequenceFlow");
        WFConditionalRule conditionalRule = getWfConditionalRule(context, condition);
        if (conditionalRule != null) {
            wfSequenceFlow.setName(conditionalRule.getShowtext() == null ? "" : conditionalRule.getShowtext().getLocaleValue());
            wfSequenceFlow.setConditionalRule(conditionalRule);
        }
        return wfSequenceFlow;
    }

    /**
     * Builds the engine expression and the display text from a free-text condition. Every run of
     * letters, optionally joined by dots into two or three segments, is treated as a field and
     * prefixed with model., unless it already starts with model. Digits and operators are copied
     * unchanged. Example: amount > 100 gives ${model.amount > 100}. If the entity reports a
     * display name for amount, the display text uses that name instead.
     */
    private WFConditionalRule getWfConditionalRule(ConverterContext context, String condition) {

// 正则表达式
        String regex = "([a-zA-Z]+\\.[a-zA-Z]+\\.[a-zA-Z]+)|([a-zA-Z]+\\.[a-zA-Z]+)|([a-zA-Z]+)";

// 创建 Pattern 对象
        Pattern pattern = Pattern.compile(regex);

// 创建 Matcher 对象
        Matcher matcher = pattern.matcher(condition);

// 存储匹配结果的 StringBuffer 对象
        StringBuffer sb = new StringBuffer();

// 修改每个匹配到的英文单词或者点分割的英文单词
        String showtext = condition;
        // Entity metadata supplies the display names used for the readable text shown on the flow.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(context.getEntityNumber());
        while (matcher.find()) {
            String attribute = matcher.group(0); // 获取匹配到的英文单词或者点分割的英文单词
            // Skipped matches are not lost. appendReplacement and appendTail copy all text between
            // replacements, so an existing model.x stays as written.
            if (attribute.startsWith("model.")) {
                continue;
            }
            // 在最左边添加 "model."
            matcher.appendReplacement(sb, "model." + attribute);
            DynamicProperty dp = entityType.getProperty(attribute);
            if (dp != null && dp.getDisplayName() != null && WfUtils.isNotEmpty(dp.getDisplayName().getLocaleValue())) {
                showtext = showtext.replaceAll(attribute, dp.getDisplayName().getLocaleValue());
            }
        }
        // After the tail is copied, the display text goes through replaceCompareInfo.
        matcher.appendTail(sb);

// 将新的表达式保存在 StringBuffer 对象中
        showtext = replaceCompareInfo(showtext);
        String updatedExpression = sb.toString();
        // The expression is non-empty whenever the condition is, and getTargetNode only calls this
        // method with a non-empty condition.
        if (WfUtils.isNotEmpty(updatedExpression)) {
            WFConditionalRule conditionalRule = new WFConditionalRule();
            conditionalRule.setProperty("conditionalRule");
            conditionalRule.setType("sequenceFlow");
            conditionalRule.setExpression(String.format("${%s}", updatedExpression));
            conditionalRule.setShowtext(new LocaleString(showtext));
            return conditionalRule;
        }
        return null;
    }

    /**
     * Returns an empty string for empty input. Otherwise it replaces each compare-type key found
     * in the text with that key's localized name, in the map's iteration order, then removes every
     * space. The final trim only strips other edge whitespace, such as tabs or line breaks.
     */
    private String replaceCompareInfo(String showtext) {
        if (WfUtils.isEmpty(showtext)) {
            return "";
        }
        HashMap<String, CompareTypeDto> compareTypes = CompareTypesUtils.get().getCompareTypeItemMap();
        Set<Map.Entry<String, CompareTypeDto>> compareTypesEntrySet = compareTypes.entrySet();
        for (Map.Entry<String, CompareTypeDto> compareType : compareTypesEntrySet) {
            String key = compareType.getKey();
            if (showtext.contains(key)) {
                CompareTypeDto dto = compareType.getValue();
                if (dto != null) {
                    showtext = showtext.replaceAll(key, dto.getName().getLocaleValue());
                }
            }
        }
        showtext = showtext.replaceAll(" ", "");
        return showtext.trim();
    }

    /**
     * Counts the nodes that BpmnModelUtil.instanceofAuditTask accepts. execute uses the count to
     * find the last audit node.
     */
    private int calcAuditCount(JSONArray arrs) {
        int count = 0;
        for (Object arr : arrs) {
            JSONObject json = (JSONObject) arr;
            String type = json.getString(NODETYPE);
            if (BpmnModelUtil.instanceofAuditTask(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the current BPMN from the model's resource before saving, so the old version is still
     * there for comparison. The new graph is stored as graph_json through SaveModelCmd. Any
     * failure here, including a missing resource, becomes a localized KDBizException.
     */
    private ModelExtend saveToModel(CommandContext commandContext, ModelEntity model, WFProcess wfProcess) {
        try {
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            BpmnModel oldModel =  ProcessDefinitionUtil.getBpmnModel(resource.getData());

            Map<String, Object> resources = new HashMap<>();

            BpmnModel last = getBpmnJson(commandContext, wfProcess);
            resources.put("graph_json", GraphCodecUtils.convertBpmnModelToJSON(last));

            new SaveModelCmd(model, resources).execute(commandContext);
            return new ModelExtend(model.getId(), calcDiffs(commandContext, oldModel, last));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("生成流程发生转换错误,可能生成的流程模型有错误，请重试处理，如果还有问题，请联系管理员。",
                    "GenerateAuditProcessByJSON_7", "bos-wf-engine", new Object[0]));
        }
    }

    /**
     * Compares the diff keys of the old and new main processes. By default diffs holds keys found
     * only in the new model. When the config center value gpt.generate.symDiff is true it also
     * holds old-only keys, but levels is built from the new model, so only new-model keys are
     * returned. Exceptions are logged and whatever was collected so far is returned.
     */
    private List<DiffElem> calcDiffs(CommandContext commandContext, BpmnModel oldModel,
                                     BpmnModel newModel) {
        List<DiffElem> ret = new ArrayList<>();
        try {
            List<String> sources = getElementsKeys(oldModel.getMainProcess());
            List<String> dest = getElementsKeys(newModel.getMainProcess());
            logger.debug(String.format("Sources[%s],Dest[%s]", sources == null ? "null" : sources.toString(), WfUtils.listToString(dest, ",")));
            // Turning the lists into sets merges duplicate keys, such as two nodes with the same
            // name. Tree sets also give the logged result a sorted order.
            Set<String> first = Sets.newTreeSet(Sets.newHashSet(sources));
            Set<String> second = Sets.newTreeSet(Sets.newHashSet(dest));
            Set<String> diffs = null;
            if ("true".equals(WfConfigurationUtil.getConfigCenterVal("gpt.generate.symDiff"))) {
                diffs = Sets.symmetricDifference(second, first);
            } else {
                diffs = Sets.difference(second, first);
            }

            logger.debug(String.format("Diffs[%s]", WfUtils.listToString(diffs, ",")));
            if (!diffs.isEmpty()) {
                Map<String, DiffElem> levels = new HashMap<>();
                List<StartEvent> startEvts = newModel.getMainProcess().findFlowElementsOfType(StartEvent.class);
                // Without a start event no levels can be computed, so an empty list is returned
                // even when differences exist.
                if (startEvts == null || startEvts.isEmpty()) {
                    return ret;
                }
                // Only the first start event is walked. It gets level 1, and each step along an
                // outgoing flow adds one. Example: old keys UserTask, A, UserTask-A plus new keys
                // B and A-B give diffs {A-B, B}, and both are returned with level 4.
                calcLevel(levels, startEvts.get(0), 1);
                Set<Map.Entry<String, DiffElem>> levelsEntrySet = levels.entrySet();
                for (Map.Entry<String, DiffElem> entry : levelsEntrySet) {
                    if (diffs.contains(entry.getKey())) {
                        ret.add(entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        logger.debug(WfUtils.listToString(ret, ","));
        return ret;
    }

    /**
     * Depth-first walk that records each node once under its diff key, so the first path to reach
     * a name fixes its level and cycles stop. Each incoming flow of a node is recorded with that
     * node's level. Example: start at 1, the first user task at 2, then A at 3, so flow UserTask-A
     * is recorded at level 3.
     */
    private void calcLevel(Map<String, DiffElem> levels, FlowNode element, int level) {
        if (levels.containsKey(isFirstNode(element) ? "UserTask" : element.getName())) {
            return;
        }
        if (isFirstNode(element)) {
            levels.put("UserTask", new DiffElem(element.getId(), element.getName(), level));
        } else {
            // 可能存在同一个名字
            levels.put(element.getName(), new DiffElem(element.getId(), element.getName(), level));
        }

        if (element.getIncomingFlows() != null && !element.getIncomingFlows().isEmpty()) {
            for (SequenceFlow flow : element.getIncomingFlows()) {
                levels.put(getFlowKey(flow), new DiffElem(flow.getId(), getFlowKey(flow), level));
            }
        }
        List<SequenceFlow> outgoingFlows = element.getOutgoingFlows();
        for (SequenceFlow sequenceFlow : outgoingFlows) {
            if (sequenceFlow.getTargetFlowElement() == null) {
                continue;
            }
            FlowNode nextFlowNode = (FlowNode) sequenceFlow.getTargetFlowElement();
            calcLevel(levels, nextFlowNode, level + 1);
        }
    }

    /**
     * The key is source-target, using the same names as getElementsKeys, with -HASCON added when
     * the flow has a name. Because of that suffix a named branch and a plain link between the same
     * nodes get different keys, for example UserTask-A and UserTask-A-HASCON.
     */
    private String getFlowKey(SequenceFlow seq) {
        String src = (seq.getSourceFlowElement() == null ? "" :
                (isFirstNode(seq.getSourceFlowElement()) ? "UserTask" : seq.getSourceFlowElement().getName()));
        String dest = (seq.getTargetFlowElement() == null ? "" :
                (isFirstNode(seq.getTargetFlowElement()) ? "UserTask" : seq.getTargetFlowElement().getName()));
        String condition = WfUtils.isEmpty(seq.getName()) ? "" : "HASCON";
        if (WfUtils.isNotEmpty(condition)) {
            return src + "-" + dest + "-" + condition;
        }
        return src + "-" + dest;
    }

    /**
     * Start and end events are left out, so they never appear as differences. The first user task
     * maps to UserTask whatever its name. Elements that are neither nodes nor flows map to an
     * empty string.
     */
    private List<String> getElementsKeys(kd.bos.workflow.bpmn.model.Process mainProcess) {
        return mainProcess.getFlowElementList().stream().filter(p -> !((p instanceof StartEvent) || (p instanceof EndEvent)))
                .map(p -> {
                    if (isFirstNode(p)) {
                        return "UserTask";
                    } else if (p instanceof FlowNode) {
                        return p.getName();
                    } else if (p instanceof SequenceFlow) {
                        return getFlowKey((SequenceFlow) p);
                    } else {
                        return "";
                    }
                }).collect(Collectors.toList());
    }

    /**
     * True only for a UserTask that BpmnModelUtil.isFirstNodeByModel reports as the first node.
     */
    private boolean isFirstNode(FlowElement p) {
        return p instanceof UserTask && BpmnModelUtil.isFirstNodeByModel((FlowNode) p);
    }

    /**
     * Builds the skeleton that the free-flow processor expands: a process numbered like the
     * WFProcess, a signal start event whose signalRef is the process id, and an end event. Styles,
     * graphic info and the canvas location are copied from the template model loaded by the
     * FREEFLOWTPL id.
     */
    private BpmnModel getBasicBpmnModel(WFProcess wfProcess) {
        BpmnModel template = ProcessDefinitionUtil.getBpmnModel(Long.parseLong(VariableConstants.FREEFLOWTPL), null);
        BpmnModel bpmnModel = new BpmnModel();
        kd.bos.workflow.bpmn.model.Process dynProcess = new kd.bos.workflow.bpmn.model.Process();
        dynProcess.setId(wfProcess.getNumber());
        dynProcess.setNumber(wfProcess.getNumber());
        dynProcess.setEntraBillName(wfProcess.getEntraBillName().getLocaleValue());
        dynProcess.setEntraBill(wfProcess.getEntraBill());
        dynProcess.setEntraBillId(wfProcess.getEntraBillId());
        dynProcess.setProcessType(wfProcess.getProcessType());
        dynProcess.setAutoAuditWhenSamePerson(wfProcess.getAutoAuditWhenSamePerson());
        dynProcess.setName(wfProcess.getName());
        dynProcess.setOrgUnitId(OrgUnitServiceHelper.getRootOrgId());

        // Uses the same entity-number-plus-gpt business id that getModelEntity uses to find a
        // generated model.
        String businessId = String.format("%s%s", wfProcess.getEntraBill(), "gpt");
        dynProcess.setBusinessId(businessId);

        bpmnModel.addProcess(dynProcess);
        StartEvent startEvent = new StartEvent();
        startEvent.setNumber("StartSignalEvent1");
        startEvent.setName(ResManager.loadKDString("开始", "GenerateAuditProcessByJSON_8", "bos-wf-engine", new Object[0]));
        // Element ids are the process id followed by the element number. The end event's id equals
        // the id calcTargetsByName gives generated end targets.
        startEvent.setId(wfProcess.getId() + "_" + startEvent.getNumber());
        startEvent.setType("StartSignalEvent");
        startEvent.setStyle(template.getFlowElement("freeflowtpl_StartSignalEvent1").getStyle());

        dynProcess.setInitialFlowElement(startEvent);
        List<EventDefinition> eventDefinitions = new ArrayList<>();
        SignalEventDefinition evt = new SignalEventDefinition();
        evt.setSignalRef(wfProcess.getId());
        eventDefinitions.add(evt);
        startEvent.setEventDefinitions(eventDefinitions);
        dynProcess.addFlowElement(startEvent);

        EndEvent endEvent = new EndEvent();
        endEvent.setNumber("EndNoneEvent2");
        endEvent.setName(ResManager.loadKDString("结束", "GenerateAuditProcessByJSON_9", "bos-wf-engine", new Object[0]));
        endEvent.setId(wfProcess.getId() + "_" + endEvent.getNumber());
        endEvent.setType("EndNoneEvent");
        endEvent.setStyle(template.getFlowElement("freeflowtpl_EndNoneEvent9").getStyle());

        dynProcess.addFlowElement(endEvent);

        bpmnModel.addGraphicInfo(startEvent.getId(), template.getGraphicInfo("freeflowtpl_StartSignalEvent1"));
        bpmnModel.addGraphicInfo(endEvent.getId(), template.getGraphicInfo("freeflowtpl_EndNoneEvent9"));

        GraphicInfo location = template.getLocation();
        location.setRelative(false);
        bpmnModel.setLocation(location);

        return bpmnModel;
    }

    /**
     * Expands the WFProcess into a full BpmnModel. The process is serialized into params under
     * FREEFLOWMODELSTR. FreeFlowProcessor builds the dynamic part from the start event into a
     * working clone and one model per supported language. Graphic info is laid out from the zh_CN
     * model, which is then merged into a fresh clone of the skeleton, and that clone is returned.
     */
    private BpmnModel getBpmnJson(CommandContext commandContext, WFProcess wfProcess) {
        Map<String, Object> params = new HashMap<>();
        params.put(VariableConstants.FREEFLOWMODELSTR, SerializationUtils.toJsonString(wfProcess));

        BpmnModel bpmnModel = getBasicBpmnModel(wfProcess);

        BpmnModel newBpmnModel = bpmnModel.clone();
        BpmnModel dynBpmnModel = new BpmnModel();
        kd.bos.workflow.bpmn.model.Process dynProcessModel = new kd.bos.workflow.bpmn.model.Process();
        dynBpmnModel.addProcess(dynProcessModel);

        Map<String, BpmnModel> mulBpmnModel = new HashMap<>(WfMultiLangUtils.getSupportLangs().length);

        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            mulBpmnModel.put(lang.name(), new BpmnModel());
        }

        FreeFlowProcessor dynProcessHandler = new FreeFlowProcessor();
        ExecutionEntity execution = new ExecutionEntityImpl();
        execution.setEntityNumber(wfProcess.getEntraBill());
        dynProcessHandler.createDynProcess(execution, bpmnModel.getMainProcess().getInitialFlowElement().getId(),
                newBpmnModel, dynBpmnModel, dynProcessModel, mulBpmnModel, params);
        DynProcessProcessorUtil.addFlowGraphicInfo(newBpmnModel, mulBpmnModel.get(Lang.zh_CN.name()), dynProcessModel);

        BpmnModel last = bpmnModel.clone();
        dynProcessHandler.mergeDynBpmnModel(last, mulBpmnModel.get(Lang.zh_CN.name()));
        // Called only after the template's styles and graphics have been copied into the skeleton.
        ProcessDefinitionUtil.removeBPMNModel(Long.parseLong(VariableConstants.FREEFLOWTPL));
        newBpmnModel = null;
        dynBpmnModel = null;
        mulBpmnModel.clear();
        return last;
    }


    /**
     * Chooses the model to overwrite. First choice is the model with curModelId when it belongs to
     * this entity. Otherwise it takes the first model with this entity and the entity-plus-gpt
     * business id, or else a new empty model for the entity. Example: entity ab_bill gives
     * business id ab_billgpt. The chosen model always gets the current user as modifier.
     */
    private ModelEntity getModelEntity(CommandContext commandContext, String entityNum) {
        ModelEntity model = null;
        Long userIdL = RequestContext.get().getCurrUserId();
        if (WfUtils.isNotEmpty(curModelId)) {
            model = commandContext.getModelEntityManager().findById(curModelId);
            if (model != null && !model.getEntraBill().equalsIgnoreCase(entityNum)) {
                model = null;
            }
        }
        String businessId = String.format("%s%s", entityNum, "gpt");

        if (model == null) {
            List<ModelEntity> models = commandContext.getModelEntityManager().findByQueryFilters(
                    new QFilter[]{new QFilter("entrabill", "=", entityNum),
                            new QFilter("businessid", "=", businessId)});
            if (models != null && !models.isEmpty()) {
                model = models.get(0);
            }
            if (model == null) {
                Long modelId = new CreateEmptyModel(entityNum).execute(commandContext);
                model = commandContext.getModelEntityManager().findById(modelId);
            }
        } else {
            model.setBusinessId(businessId);
        }
        model.setModifierId(userIdL);
        return model;
    }

    /**
     * An empty type returns a DefaultModelConverter, whose validate gives false and whose convert
     * gives null. An unregistered type returns null. execute checks the type itself before using
     * the result.
     */
    private IModelConverter getConverter(String type) {
        if (WfUtils.isEmpty(type)) {
            return new DefaultModelConverter();
        }
        return convertors.get(type);
    }

    /**
     * validate checks a source object, convert builds one WF element from it using the shared
     * context, and setModel passes the resolved model in. Only ProcessConvertor overrides
     * setModel.
     */
    private interface IModelConverter {
        boolean validate(JSONObject original);

        WFFlowElement convert(CommandContext commandContext, ConverterContext context, Map<String, Object> source);

        default void setModel(ModelEntity model) {

        }
    }

    /**
     * Builds the root WFProcess. setModel must be called before convert, because the id, number,
     * name and entity id are read from the model.
     */
    private static class ProcessConvertor extends DefaultModelConverter {
        private static final String OPERATION_UNSUBMIT = "unsubmit";
        private static final String OPERATION_DELETE = "delete";

        protected Log logger = LogFactory.getLog(getClass());

        private ModelEntity model;

        @Override
        public boolean validate(JSONObject original) {
            String entityNumber = original.getString("entityNumber");
            if (WfUtils.isEmpty(entityNumber)) {
                throw new KDBizException(new ErrorCode("illegalEntityNumber", ResManager.loadKDString("生成的JSON有误，对应的实体编码为空，暂时不支持此种场景。",
                        "GenerateAuditProcessByJSON_10", "bos-wf-engine", new Object[0])));
            }
            MainEntityType mainEntityType = null;
            // A metadata lookup failure is logged and then treated like a missing entity.
            try {
                mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception e) {
                logger.info(WfUtils.getExceptionStacktrace(e));
            }
            if (mainEntityType == null) {
                logger.warn(String.format("entityNumber[%s] is not exist.", entityNumber));
                throw new KDBizException(new ErrorCode("illegalEntityNumber", ResManager.loadKDString("生成的JSON有误，对应的实体编码为空，暂时不支持此种场景。",
                        "GenerateAuditProcessByJSON_10", "bos-wf-engine", new Object[0])), entityNumber);
            }
            return true;
        }

        @Override
        public WFFlowElement convert(CommandContext commandContext, ConverterContext context, Map<String, Object> original) {
            WFProcess wfProcess = new WFProcess();
            String entityNumber = (String) original.get("entityNumber");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            wfProcess.setEntraBill(entityNumber);
            wfProcess.setEntraBillId(this.model.getEntraBillId());
            wfProcess.setEntraBillName(entityType.getDisplayName());
            wfProcess.setNumber(model.getKey());
            wfProcess.setId(model.getKey());
            wfProcess.setType("Process");
            wfProcess.setProcessType(ModelType.AuditFlow.name());
            wfProcess.setName(LocaleString.fromMap(this.model.getName()));
            Map<String, Object> extProps = new HashMap<>();
            extProps.put("businessId", model.getBusinessId());
            extProps.put("process_id", wfProcess.getNumber());
            wfProcess.setExtProps(extProps);
            // When the entity supports unsubmit, a process listener for withdraw_audited_proc is
            // added. Its operation argument is empty, so packOperationWfListener leaves the
            // operation unset.
            if (this.existOperation(entityNumber, OPERATION_UNSUBMIT)) {
                List<WFListener> executionListeners = new ArrayList<>(1);
                WFListener withdrawOp = this.packOperationWfListener("withdraw_audited_proc", "", OPERATION_UNSUBMIT,
                        ResManager.loadKDString("撤销", "WorkflowModelWizardPlugin_9", "bos-wf-formplugin", new Object[0]),
                        "",
                        "");
                executionListeners.add(withdrawOp);
                wfProcess.setExecutionListeners(executionListeners);
            }
            // When delete is supported, it is registered as a bill exception operation with
            // procaction terminate. Its display name comes from the operation's name map, using
            // the current request language.
            if (this.existOperation(entityNumber, OPERATION_DELETE)) {
                List<WFBillExceptionOp> billExceptionOps = new ArrayList<>();
                WFBillExceptionOp billExceptionOp = new WFBillExceptionOp();
                billExceptionOp.setOper(OPERATION_DELETE);
                billExceptionOp.setProcaction("terminate");
                billExceptionOp.setNumber(OPERATION_DELETE);
                Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, OPERATION_DELETE);
                if (entityOperate != null) {
                    Map<String, String> nm = (Map<String, String>) entityOperate.get("name");
                    billExceptionOp.setOpername(nm.get(RequestContext.get().getLang().name()));
                }
                billExceptionOps.add(billExceptionOp);
                wfProcess.setBillExceptionOp(billExceptionOps);
            }
            return wfProcess;
        }

        @Override
        public void setModel(ModelEntity model) {
            this.model = model;
        }
    }

    /**
     * Base converter whose own validate and convert return false and null. Subclasses use its
     * helpers for numbering, ids, listeners and operation checks.
     */
    private static class DefaultModelConverter implements IModelConverter {
        protected static final String ENTITYID = "entityId";
        protected static final String OPERATION_SUBMIT = "submit";
        protected static final String OPERATION_AUDIT = "audit";
        protected static final String OPERATION_UNAUDIT = "unaudit";
        protected static final String OPERATION_UNSUBMIT = "unsubmit";

        @Override
        public boolean validate(JSONObject original) {
            return false;
        }

        @Override
        public WFFlowElement convert(CommandContext commandContext, ConverterContext context, Map<String, Object> source) {
            return null;
        }

        /**
         * 实体所支持的操作，生成监听器
         */
        protected WFListener packOperationWfListener(String event, String operation, String forwad, String forwadName,
                                                     String withdraw,
                                                     String withdrawName) {
            // Builds a listener with implementation type operation, whose value
            // ExternalInterfaceUtil builds from the forward and withdraw keys and names. The
            // operation is set only when non-empty, and each listener gets a fresh list element
            // id.
            WFListener withdrawOp = new WFListener();
            withdrawOp.setEvent(event);
            if (WfUtils.isNotEmpty(operation)) {
                withdrawOp.setOperation(operation);
            }
            withdrawOp.setImplementationType("operation");
            String withdrawAuditedProcOp = ExternalInterfaceUtil.buildExtItfOperationValue(forwad,
                    forwadName,
                    withdraw,
                    withdrawName);
            withdrawOp.setImplementation(withdrawAuditedProcOp);

            withdrawOp.setId(BpmnDiffUtil.getListElementId("executionListeners"));
            return withdrawOp;
        }

        // 实体是否支持此种操作
        protected boolean existOperation(String entityNumber, String operation) {
            // True when entity metadata returns any operation definition for this key.
            Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
            return entityOperate != null;
        }

        /**
         * Uses up one index from the shared context, so numbers are unique across all node types
         * in one run. Starting from index 1, the first call gives UserTask2 and the next gives
         * AuditTask3.
         */
        protected String getNumber(ConverterContext context, String type) {
            return String.format("%s%s", type, context.incAndGetIndex());
        }

        /**
         * Joins the process number and the node number with an underscore, for example
         * P1_AuditTask3. execute and buildSequencesFlows key everything by this id.
         */
        protected String getId(ConverterContext context, String number) {
            return String.format("%s_%s", context.getProcessNumber(), number);
        }

        /**
         * The name is the raw nodeName, which is also the key for lookups by name. When two nodes
         * share a name, only the later one can be reached by name.
         */
        protected void setCommonProp(ConverterContext context, Map<String, Object> source, WFUserTask ret, String type) {
            String number = this.getNumber(context, type);
            ret.setNumber(number);
            String id = this.getId(context, number);
            ret.setId(id);
            ret.setType(type);
            ret.setName(new LocaleString((String) source.get(NODENAME)));
            ret.setAllowTransfer(true);
        }
    }

    /**
     * Builds WFUserTask nodes. The first one converted in a run becomes the context's first user
     * task. It is the target of every later reject option and the only user task that gets submit
     * and withdraw handling.
     */
    public static class UserTaskConvertor extends DefaultModelConverter {
        public UserTaskConvertor() {
        }

        @Override
        public boolean validate(JSONObject original) {
            return "UserTask".equalsIgnoreCase((String) original.get("type"));
        }

        @Override
        public WFFlowElement convert(CommandContext commandContext, ConverterContext context, Map<String, Object> source) {
            WFUserTask wfUserTask = new WFUserTask();
            this.setCommonProp(context, source, wfUserTask, "UserTask");
            if (context.getFirstUserTask() == null) {
                context.setFirstUserTask(wfUserTask);
            }
            // Compared by id, so a later user task is never treated as first, even if it has the
            // same name.
            boolean firstUserTask = context.getFirstUserTask() != null
                    && context.getFirstUserTask().getId().equalsIgnoreCase(wfUserTask.getId());
            if (firstUserTask) {
                // The submit decision is the default decision and takes its number and name from
                // the entity's submit operation.
                if (existOperation(context.getEntityNumber(), OPERATION_SUBMIT)) {
                    List<WFDecisionOption> decisionOptions = new ArrayList<>();
                    WFDecisionOption decisionOption = new WFDecisionOption();
                    decisionOption.setAuditType("approve");
                    decisionOption.setDefaultDecision(true);
                    Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(context.getEntityNumber(),
                            OPERATION_SUBMIT);
                    if (entityOperate != null) {
                        decisionOption.setNumber((String) entityOperate.get("key"));
                        Map<String, String> nm = (Map<String, String>) entityOperate.get("name");
                        decisionOption.setName(LocaleString.fromMap(nm));
                    }
                    decisionOption.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
                    decisionOptions.add(decisionOption);
                    wfUserTask.setDecisionOptions(decisionOptions);
                }
                // 增加撤销
                if (existOperation(context.getEntityNumber(), OPERATION_UNSUBMIT)) {
                    // Adds two listeners. On start, with operation reject, it forwards unsubmit
                    // and withdraws submit. On end, with operation end, it withdraws unsubmit.
                    List<WFListener> executionListeners = new ArrayList<>(2);
                    executionListeners.add(packOperationWfListener("start", "reject", OPERATION_UNSUBMIT,
                            ResManager.loadKDString("撤销", "WorkflowModelWizardPlugin_9", "bos-wf-formplugin", new Object[0]),
                            OPERATION_SUBMIT,
                            ResManager.loadKDString("提交", "WorkflowModelWizardPlugin_35", "bos-wf-formplugin",
                                    new Object[0])));
                    executionListeners.add(packOperationWfListener("end", "end", "", "", OPERATION_UNSUBMIT,
                            ResManager.loadKDString("撤销", "WorkflowModelWizardPlugin_9", "bos-wf-formplugin", new Object[0])));
                    wfUserTask.setExecutionListeners(executionListeners);
                }
            }
            return wfUserTask;
        }
    }

    /**
     * Builds audit nodes with approve and reject decisions and participants parsed from the
     * participant field. getType and getNodeElement are the hooks YunzhijiaTaskConvertor
     * overrides.
     */
    private static class AuditTaskConvertor extends DefaultModelConverter {
        private AuditTaskConvertor() {
        }

        @Override
        public boolean validate(JSONObject original) {
            return this.getType().equalsIgnoreCase((String) original.get("type"));
        }

        protected String getType() {
            return "AuditTask";
        }

        protected WFAuditTask getNodeElement() {
            return new WFAuditTask();
        }

        @Override
        public WFFlowElement convert(CommandContext commandContext, ConverterContext context, Map<String, Object> source) {
            WFAuditTask ret = this.getNodeElement();
            this.setCommonProp(context, source, ret, this.getType());
            List<WFDecisionOption> decisionOptions = new ArrayList<>();
            decisionOptions.add(this.packageDecisionOption("approve", context));
            decisionOptions.add(this.packageDecisionOption("reject", context));
            ret.setDecisionOptions(decisionOptions);

            // 审核按钮放在最末尾的审核上
            if (context.isLastAudit()
                    && existOperation(context.getEntityNumber(), OPERATION_AUDIT)) {
                // Only the node execute flagged as last audit, and only when the entity has an
                // audit operation, gets a complete listener that runs audit with unaudit as the
                // withdraw.
                List<WFListener> executionListeners = new ArrayList<>(2);
                executionListeners.add(this.packOperationWfListener("complete", "Consent", OPERATION_AUDIT,
                        ResManager.loadKDString("审核", "WorkflowModelWizardPlugin_11", "bos-wf-engine", new Object[0]),
                        OPERATION_UNAUDIT,
                        ResManager.loadKDString("反审核", "WorkflowModelWizardPlugin_10", "bos-wf-engine", new Object[0])));
                ret.setTaskListeners(executionListeners);
            }
            List<Object> array = null;
            // participant may be a JSON array of keys, a text of fun(params) groups, or any single
            // value. All three become a list of keys for parseKey.
            if (source.get("participant") instanceof JSONArray) {
                array = (List<Object>) source.get("participant");
            } else if (source.get("participant") instanceof String) {

                String participants = (String) source.get("participant");
                // Example: person(a,b),role(r) splits on ), into person(a,b and role(r). The
                // closing bracket is restored on every piece but the last, giving person(a,b) and
                // role(r). extractCommasAddArray then expands these to person(a), person(b) and
                // role(r).
                String[] participantArray = participants.split("\\),");
                List<String> deficiencyArray = new ArrayList<>(participantArray.length);
                for (int i = 0; i < participantArray.length; i++) {
                    if (i == participantArray.length - 1) {
                        deficiencyArray.add(participantArray[i].trim());
                    } else {
                        deficiencyArray.add(participantArray[i].trim() + ")");
                    }
                }
                array = new ArrayList<>(deficiencyArray.size());
                for (String participant : deficiencyArray){
                    extractCommasAddArray(participant, array);
                }
            } else {
                array = new ArrayList<>(1);
                array.add(source.get("participant"));
            }
            // A participant model is set whenever the list is non-empty, even if every key in it
            // is skipped and the model stays empty.
            if (array != null && !array.isEmpty()) {
                WFParticipantModel participantModel = new WFParticipantModel();
                for (Object key : array) {
                    if (key == null || (key instanceof String && WfUtils.isEmpty((String) key))) {
                        continue;
                    }
                    // Keys without a bracket group parse to a null fun and are skipped.
                    Map<String, String> fun = parseKey(String.valueOf(key));
                    String funType = fun.get("fun");
                    if (WfUtils.isEmpty(funType)) {
                        continue;
                    }
                    WFParticipantEntity impl = null;
                    if ("self".equalsIgnoreCase(funType)
                            || "superior".equalsIgnoreCase(funType)
                            || "indirectSuperior".equalsIgnoreCase(funType)) {
                        impl = packageRelationParticipant(commandContext, context, funType, fun.get("param"));
                    } else if ("person".equalsIgnoreCase(funType)) {
                        // The node number is passed on so duplicate users are detected per node
                        // across several person entries.
                        impl = packagePersonParticipant(commandContext, context, funType, fun.get("param"), ret.getNumber());
                    } else if ("role".equalsIgnoreCase(funType)) {
                        // Role names are split on commas, trimmed and de-duplicated, and each name
                        // becomes its own participant. Names that resolve to no role are dropped.
                        String param = fun.get("param") == null ? "" : fun.get("param");
                        Set<String> pSet = Arrays.stream(param.split(",")).map(String::trim).collect(Collectors.toSet());
                        List<WFParticipantEntity> pList = pSet.stream().map(p -> packageRoleParticipant(commandContext, context, funType, p))
                                .filter(Objects::nonNull).collect(Collectors.toList());
                        if (!pList.isEmpty()) {
                            participantModel.getParticipant().addAll(pList);
                        }
                    }
                    if (impl != null) {
                        participantModel.getParticipant().add(impl);
                    }
                }
                ret.setParticipant(participantModel);
            }
            return ret;
        }

        /**
         * Takes the word just before the first ( as the prefix and splits the first bracket group
         * on commas, adding prefix(item) for each item without trimming. Input with no bracket
         * group adds nothing.
         */
        private void extractCommasAddArray(String input, List<Object> array) {
            Pattern prefixPattern = Pattern.compile("(\\w+)\\(");
            Matcher prefixMatcher = prefixPattern.matcher(input);
            String prefixValue = "";
            if(prefixMatcher.find()){
                prefixValue = prefixMatcher.group(1);
            }

            Pattern commaPattern = Pattern.compile("\\(([^()]+)\\)");
            Matcher commaMatcher = commaPattern.matcher(input);
            if (commaMatcher.find()) {
                String withinBracketGroup = commaMatcher.group(1);
                String[] withinBracketGroupSons = withinBracketGroup.split(",");
                for(String withinBracketGroupSon : withinBracketGroupSons){
                    array.add(prefixValue + "(" + withinBracketGroupSon + ")");
                }
            }
        }

        /**
         * Builds a relation participant from the bill's creator, with report type admin_org and
         * the main org field as the reference org. Returns null when the entity has no main org
         * property. When the entity defines no creator property, the creator field defaults to
         * creator with a localized label. The display text is the creator label, a dash, then the
         * localized relation label.
         */
        private WFParticipantEntity packageRelationParticipant(CommandContext commandContext, ConverterContext context,
                                                               String funType, String param) {

            BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(context.getEntityNumber());
            String orgProp = type.getMainOrgProperty() == null ? null : type.getMainOrgProperty().getName();
            String creatorProp = type.getCreatedByProperty() == null ? "creator" : type.getCreatedByProperty().getName();
            String creatorPropDesc = type.getCreatedByProperty() == null ? ResManager.loadKDString("创建人", "WorkflowManageCenterPlugin_81", "bos-wf-engine", new Object[0]) :
                    type.getCreatedByProperty().getDisplayName().getLocaleValue();
            if (orgProp != null) {
                WFParticipantEntity impl = new WFParticipantEntity();
                impl.setReferencePerson(String.format("ENTI_%s", creatorProp));
                impl.setType("relation");
                impl.setRelationType("person");
                impl.setPersonRelation(funType);
                impl.setReportType("admin_org");
                impl.setReferenceOrg(String.format("ENTI_%s", orgProp));
                // 拼接关系
                String funDesc = null;
                if ("self".equalsIgnoreCase(funType)) {
                    funDesc = ResManager.loadKDString("本人", "WfCustomReportRelationBaseInfoPlugin_1", "bos-wf-engine", new Object[0]);
                } else if ("superior".equalsIgnoreCase(funType)) {
                    funDesc = ResManager.loadKDString("直接上级", "WfCustomReportRelationBaseInfoPlugin_3", "bos-wf-engine", new Object[0]);
                } else if ("indirectSuperior".equalsIgnoreCase(funType)) {
                    funDesc = ResManager.loadKDString("间接上级", "WfCustomReportRelationBaseInfoPlugin_2", "bos-wf-engine", new Object[0]);
                }
                String name = String.format("%s-%s", creatorPropDesc, funDesc);

                impl.setValueshowtext(name);
                impl.setValue(name);
                impl.setId(BpmnDiffUtil.getListElementId("participant"));
                return impl;
            }
            return null;
        }

        /**
         * Needs both a main org property and a role name. It uses the first role with the trimmed
         * name, or creates one when none exists and createDefaultRole is on. businessOrgField
         * scopes the participant by the bill's main org through a JSON object naming bos_org and
         * ENTI_ plus the org property.
         */
        private WFParticipantEntity packageRoleParticipant(CommandContext commandContext, ConverterContext context,
                                                           String funType, String param) {
            BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(context.getEntityNumber());
            String orgProp = type.getMainOrgProperty() == null ? null : type.getMainOrgProperty().getName();
            if (orgProp != null && param != null) {
                List<RoleEntity> roles = commandContext.getRoleEntityManager().findRoleByName(param.trim());
                RoleEntity role = null;
                if (roles == null || roles.isEmpty()) {
                    if (context.getBooleanConfig(GenerateAuditProcessByJSON.CREATEDEFAULTROLE)) {
                        role = createDefaultRole(commandContext, param);
                    }
                } else {
                    role = roles.get(0);
                }
                if (role == null) {
                    return null;
                }
                WFParticipantEntity impl = new WFParticipantEntity();
                impl.setId(BpmnDiffUtil.getListElementId("participant"));
                impl.setType("role");
                impl.setRoleId(String.valueOf(role.getId()));
                impl.setValue(param);
                Map<String, String> bo = new HashMap<>(4);
                bo.put("entityNumber", "bos_org");
                bo.put("parseInfo", String.format("ENTI_%s", orgProp));
                bo.put("selectType", "2");
                bo.put("showName", type.getMainOrgProperty().getDisplayName().getLocaleValue());
                impl.setBusinessOrgField(SerializationUtils.toJsonString(bo));
                return impl;
            }
            return null;
        }

        /**
         * Creates and inserts a user-type role named after the request, in the request's org and
         * managed by the current user. One entry binds the current user at the root org, and the
         * number is Role- followed by the current millisecond time.
         */
        private RoleEntity createDefaultRole(CommandContext commandContext, String param) {
            RoleEntity role = commandContext.getRoleEntityManager().create();
            role.setName(param);
            role.setOrgUnit(RequestContext.get().getOrgId());
            role.setNumber(String.format("Role-%s", String.valueOf(System.currentTimeMillis())));
            role.setManager(RequestContext.get().getCurrUserId());
            role.setId(ORM.create().genLongId("wf_role"));
            role.setRoleType("user");
            DynamicObjectCollection col = role.getRoleEntry();
            DynamicObject dyn = role.getRoleEntry().addNew();
            dyn.set("org", OrgUnitServiceHelper.getRootOrgId());
            dyn.set("functiontype", "01");
            dyn.set("user", RequestContext.get().getCurrUserId());
            role.setRoleEntry(col);
            commandContext.getRoleEntityManager().insert(role);
            return role;
        }

        /**
         * Resolves comma-separated user names to bos_user ids. Ids already used under the same
         * node number are skipped through nodeUserIds, so naming a user twice within one node
         * gives null the second time. If no user matches, the current user is used, with the
         * current user name as display text, only when createDefaultPerson is on and that user is
         * not yet on the node; otherwise the result is null.
         */
        private WFParticipantEntity packagePersonParticipant(CommandContext commandContext, ConverterContext context,
                                                             String funType, String param, String number) {
            if (WfUtils.isNotEmpty(param)) {
                WFParticipantEntity impl = new WFParticipantEntity();
                impl.setType("person");
                String[] arrs = param.split(",");
                List<String> m = Arrays.stream(arrs).map(String::trim).collect(Collectors.toList());
                DynamicObject[] dyns = BusinessDataServiceHelper.load("bos_user", "id,name", new QFilter[]{
                        new QFilter("name", "in", m)
                });
                StringBuilder sb = new StringBuilder();
                Map<String, Set<String>> nodeUserIdMap = context.getNodeUserIds();
                Set<String> nodeUserIdSet = nodeUserIdMap.get(number) == null ? new HashSet<>() : nodeUserIdMap.get(number);
                if (dyns == null || dyns.length <= 0) {
                    String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
                    if (nodeUserIdSet.add(currUserId)) {
                        if (context.getBooleanConfig(GenerateAuditProcessByJSON.CREATEDEFAULTPERSON)) {
                            sb.append(RequestContext.get().getCurrUserId());
                            param = RequestContext.get().getUserName();
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    int size = dyns.length;
                    int i = 0;
                    for (DynamicObject dyn : dyns) {
                        String userId = dyn.getString("id");
                        if (nodeUserIdSet.add(userId)) {
                            if (i == size - 1) {
                                sb.append(userId);
                            } else {
                                sb.append(userId).append(",");
                            }
                        }
                        i++;
                    }
                }

                if (WfUtils.isEmpty(sb.toString())) {
                    return null;
                }
                // The id set is stored only when this entry added ids. An existing set has already
                // been updated in place by the add calls.
                nodeUserIdMap.put(number, nodeUserIdSet);
                impl.setValue(sb.toString());
                impl.setValueshowtext(param);
                impl.setId(BpmnDiffUtil.getListElementId("participant"));
                return impl;
            }
            return null;
        }

        /**
         * Reads fun(param). Group 1 is the word and group 2 is the content of the last of up to
         * ten bracket groups, because a repeated group keeps its last capture. Example: role(r)
         * gives fun role and param r. Text without brackets gives null for both.
         */
        private Map<String, String> parseKey(String key) {
            Pattern pattern = Pattern.compile("(\\w+)(?:\\(([^\\)]+)\\)){1,10}");
            Matcher matcher = pattern.matcher(key);
            String type = null;
            String param = null;
            if (matcher.find()) {
                type = matcher.group(1);
                param = matcher.group(2);
            }
            String finalType = type;
            String finalParam = param;
            return new HashMap<String, String>() {
                {
                    put("fun", finalType);
                    put("param", finalParam);
                }
            };
        }

        /**
         * Approve is the default decision, with the consent number. Reject gets the reject number
         * and, once a first user task exists in the context, a reject target that points at it.
         * Audit nodes converted before any user task therefore have no reject target.
         */
        private WFDecisionOption packageDecisionOption(String decisionType, ConverterContext context) {
            WFDecisionOption option = new WFDecisionOption();
            option.setAuditType(decisionType);
            if ("approve".equalsIgnoreCase(decisionType)) {
                option.setDefaultDecision(true);
                option.setName((LocaleString) WfUtils.getPromptWordLocaleString("同意", "FreeFlowPlugin_17", "bos-wf-unittest"));
                option.setNumber(WfConstanst.DECISION_NUMBER_CONSENT);
            } else {
                option.setName((LocaleString) WfUtils.getPromptWordLocaleString("驳回", "FreeFlowPlugin_18", "bos-wf-unittest"));
                option.setNumber(WfConstanst.DECISION_NUMBER_REJECT);
                // 驳回到第一节点
                if (context.getFirstUserTask() != null) {
                    List<WFRejectNodesModel> rejectOptions = new ArrayList<>(1);
                    WFRejectNodesModel rejectNodesModel = new WFRejectNodesModel();
                    rejectNodesModel.setItemId(context.getFirstUserTask().getId());
                    rejectNodesModel.setName(context.getFirstUserTask().getName().getLocaleValue());
                    rejectOptions.add(rejectNodesModel);
                    option.setRejectOptions(rejectOptions);
                }
            }
            option.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
            return option;
        }
    }

    /**
     * Converts like an audit task but builds a WFJointAuditTask with type YunzhijiaTask and
     * business model oneVoteVeto. The cast in convert relies on getNodeElement returning a
     * WFJointAuditTask.
     */
    private static class YunzhijiaTaskConvertor extends AuditTaskConvertor {
        private YunzhijiaTaskConvertor() {
        }

        protected String getType() {
            return "YunzhijiaTask";
        }

        protected WFAuditTask getNodeElement() {
            return new WFJointAuditTask();
        }

        @Override
        public WFFlowElement convert(CommandContext commandContext, ConverterContext context, Map<String, Object> source) {
            WFFlowElement element = super.convert(commandContext, context, source);
            WFJointAuditTask jointAuditTask = (WFJointAuditTask) element;
            jointAuditTask.setBusinessModel("oneVoteVeto");
            return jointAuditTask;
        }
    }

    /**
     * Per-run state shared by execute, the converters and buildSequencesFlows. execute creates one
     * instance per call, after the process has been converted.
     */
    private static class ConverterContext {
        private String processNumber;
        private String entityNumber;
        private String entityName;
        /**
         * The last number handed out. incAndGetIndex increments it before returning.
         */
        private int index;

        /**
         * Outgoing entries per element id. Each entry's to holds comma-separated names, a resolved
         * id flagged calced, or the _next_ placeholder, and may also carry condition and
         * otherwise.
         */
        private Map<String, List<Map<String, Object>>> seqFlows = new HashMap<>(4);
        private String entityId;
        private boolean lastAudit = false;
        private WFUserTask firstUserTask;
        /**
         * A later node with the same name replaces an earlier one in this map, while the id map
         * keeps both.
         */
        private Map<String, WFFlowElement> flowElementMapByName = new HashMap<>();
        private Map<String, WFFlowElement> flowElementMapById = new HashMap<>();
        private Map<String, String> configs = new HashMap<>();
        // 用于判断审批人是否重复的
        private Map<String, Set<String>> nodeUserIds = new HashMap<>();

        public ConverterContext(String processNumber, String entityId, String entityNumber, String entityName, int index) {
            this.processNumber = processNumber;
            this.entityId = entityId;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.index = index;
        }

        public Map<String, Set<String>> getNodeUserIds() {
            return nodeUserIds;
        }

        public void setNodeUserIds(Map<String, Set<String>> nodeUserIds) {
            this.nodeUserIds = nodeUserIds;
        }

        public String getProcessNumber() {
            return processNumber;
        }

        public void setProcessNumber(String processNumber) {
            this.processNumber = processNumber;
        }

        public int incAndGetIndex() {
            index++;
            return index;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        /**
         * Replaces any entries already stored for this node.
         */
        public void addNodeOutgoings(String nodeId, List<Map<String, Object>> goings) {
            this.seqFlows.put(nodeId, goings);
        }

        public List<Map<String, Object>> getOutgings(String nodeId) {
            return this.seqFlows.get(nodeId);
        }

        public String getEntityId() {
            return this.entityId;
        }

        public boolean isLastAudit() {
            return lastAudit;
        }

        public void setLastAudit(boolean lastAudit) {
            this.lastAudit = lastAudit;
        }

        /**
         * Flow nodes are also indexed by their localized name, so to values in the JSON can refer
         * to them.
         */
        public void addFlowElement(WFFlowElement flowElement) {
            this.flowElementMapById.put(flowElement.getId(), flowElement);
            if (flowElement instanceof WFFlowNode) {
                flowElementMapByName.put(((WFFlowNode) flowElement).getName().getLocaleValue(), flowElement);
            }
        }

        public WFFlowElement getFlowElementById(String nodeId) {
            return flowElementMapById.get(nodeId);
        }

        public WFFlowElement getFlowElementByName(String nodeName) {
            return flowElementMapByName.get(nodeName);
        }

        public Map<String, WFFlowElement> getFlowElementMap() {
            return flowElementMapById;
        }

        public Map<String, List<Map<String, Object>>> getSeqFlows() {
            return seqFlows;
        }

        public WFUserTask getFirstUserTask() {
            return firstUserTask;
        }

        public void setFirstUserTask(WFUserTask firstUserTask) {
            this.firstUserTask = firstUserTask;
        }

        /**
         * Only the exact string true turns a flag on. A missing key, True in another case, or any
         * other value counts as off.
         */
        public boolean getBooleanConfig(String param) {
            Object obj = configs.get(param);
            return "true".equals(obj);
        }

        public void setConfigs(Map<String, String> configs) {
            this.configs = configs;
        }
    }

    /**
     * A resolved target plus the flow object to use. A null flow means a plain link that counts
     * toward joins.
     */
    private static class TargetNodeInfo {
        private WFFlowNode target = null;
        private WFSequenceFlow sequenceFlow;

        public TargetNodeInfo(WFFlowNode target, WFSequenceFlow sequenceFlow) {
            this.target = target;
            this.sequenceFlow = sequenceFlow;
        }

        public WFFlowNode getTarget() {
            return target;
        }

        public WFSequenceFlow getSequenceFlow() {
            return sequenceFlow;
        }
    }

    /**
     * Per-node bookkeeping for buildSequencesFlows. incomings counts the plain links into the node
     * and decides whether it becomes a join.
     */
    private static class NodeAssistInfo {
        private String nodeId;
        private int depth = 1;
        private String lastForkId;
        private String name;
        private int incomings = 0;

        public NodeAssistInfo(String nodeId, String name) {
            this.nodeId = nodeId;
            this.name = name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIncomings() {
            return incomings;
        }

        public void incIncomings() {
            this.incomings++;
        }

        public String getName() {
            return name;
        }

        public String getNodeId() {
            return nodeId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public int getDepth() {
            return depth;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        public String getLastForkId() {
            return lastForkId;
        }

        public void setLastForkId(String lastForkId) {
            this.lastForkId = lastForkId;
        }
    }
}
