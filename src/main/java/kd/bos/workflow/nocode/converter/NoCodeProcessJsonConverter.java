/*
 * Converts a whole low-code process definition to and from the workflow designer's JSON model.
 * convertToWorkflowJson first builds the process-level properties and loads them into the shared
 * conversion context. It then converts every edge before any node, so that each converted node can
 * be given its outgoing edge ids and its join and fork flags. Each element goes to a converter
 * that NoCodeJsonConverterFactory picks by type. convertToNoCodeJson walks childShapes the other
 * way, sending SequenceFlow shapes to the edge converter and every other shape to a converter
 * chosen by stencil id, or by the "template" property when that is set.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.nocode.NoCodeEntityInfo;

/**
 * 低码流程与Activiti结构json转换器
 */
public class NoCodeProcessJsonConverter extends AbstractNoCodeJsonConverter {
    /**
     * 低码元数据json转流程json
     * @param context 转换上下文
     * @param noCodeJson 低码json
     * @return 流程json
     */
    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = new JSONObject();

        // 获取低码流程的节点列表、连线列表
        JSONArray nodes = noCodeJson.getJSONArray("nodes");
        JSONArray edges = noCodeJson.getJSONArray(NoCodeConverterConstants.EDGES);
        // A definition without "nodes" or "edges" is treated as empty, so the loops and the
        // size-based capacities below still work.
        if (nodes == null) {
            nodes = new JSONArray();
        }
        if (edges == null) {
            edges = new JSONArray();
        }

        // 固定为BPMNDiagram
        workflowJson.put("stencil", this.createStencilJson("BPMNDiagram"));

        // The low-code id becomes the diagram's resourceId, and convertToNoCodeJson maps
        // resourceId back to "id".
        String id = noCodeJson.getString("id");
        workflowJson.put("resourceId", id);

        // 元数据信息
        JSONObject properties = new JSONObject();
        String name = noCodeJson.getString("name");
        // The low-code "key" is written as both process_id and businessId, and initConvertContext
        // later reads it back as the context's process number.
        String number = noCodeJson.getString("key");
        properties.put("name", name);
        properties.put("process_id", number);
        properties.put("businessId", number);
        // 低码流程类型
        properties.put("processType", ModelType.NoCodeFlow.name());
        // 组织
        Long orgId = noCodeJson.getLong("orgUnitId");
        // The org falls back in two steps: first the org of the current request, then the root
        // org. Each step runs only when WfUtils.isEmpty reports that the earlier value is empty.
        if (WfUtils.isEmpty(orgId)) {
            orgId = RequestContext.get().getOrgId();
        }
        if (WfUtils.isEmpty(orgId)) {
            orgId = OrgUnitServiceHelper.getRootOrgId();
        }
        properties.put("orgUnitId", orgId);
        properties.put("billExceptionOp", createBillExceptionOpJson());
        properties.put("executionlisteners", createExecutionListenersJson());

        // 流程触发方式
        JSONObject startNode = getStartNodeJson(nodes);
        // Without a StartSignalEvent node, neither triggerMode nor the entraBill* properties are
        // set, and the context receives null entity fields.
        if (startNode != null) {
            String triggerMode = startNode.getString(NoCodeConverterConstants.PROPERTY_FIRETYPE);
            String fireKind = startNode.getString("fireKind");
            // 触发类别含业务操作时，追加bizOperate触发方式
            if (fireKind != null && fireKind.contains(NoCodeConverterConstants.PROPERTY_FIREKIND_BIZOPERATE)) {
                String operation = NoCodeConverterConstants.PROPERTY_FIREKIND_BIZOPERATE;
                triggerMode = WfUtils.isNotEmpty(triggerMode) ? String.format("%s,%s", triggerMode, operation) : operation;
            }
            properties.put("triggerMode", triggerMode);
            // 表单信息
            String entityNumber = startNode.getString("formId");
            if (WfUtils.isNotEmpty(entityNumber)) {
                NoCodeEntityInfo entityInfo;
                // If the entity lookup throws, the error is only logged, the three entraBill*
                // properties stay unset, and conversion continues.
                try {
                    entityInfo = context.getEntityInfo(entityNumber);
                    properties.put("entraBillId", entityInfo.getEntityId());
                    properties.put("entraBill", entityInfo.getEntityNumber());
                    properties.put("entraBillName", entityInfo.getEntityName());
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));// 已记录日志
                }

            }
        }
        // 设置转换上下文属性
        this.initConvertContext(context, properties);
        workflowJson.put("properties", properties);

        // 设置子节点列表
        JSONArray childShapes = new JSONArray(nodes.size() + edges.size());
        // (节点ID->节点流出线ID列表)映射
        Map<String, List<String>> outgoingMap = new HashMap<>(nodes.size());
        // (节点ID->节点引入线ID列表)映射
        Map<String, List<String>> incomingMap = new HashMap<>(nodes.size());
        // 先转换连线，收集各节点的引入线和引出线信息
        INoCodeJsonConverter converter = NoCodeJsonConverterFactory.getConverter("SequenceFlow");
        // Edges are handled first. Each edge's itemId is appended, in edge order, to its source's
        // outgoing list and its target's incoming list, so both maps are complete before any node
        // is built.
        for (Object object : edges) {
            JSONObject edge = (JSONObject)object;
            // 源节点ID和目标节点ID
            String source = edge.getString("source");
            String target = edge.getString("target");

            // 构造源节点的引出线和目标节点的引入线映射
            List<String> targets = outgoingMap.get(source);
            if (targets == null) {
                targets = new ArrayList<>();
                outgoingMap.put(source, targets);
            }
            targets.add(edge.getString("itemId"));
            List<String> sources = incomingMap.get(target);
            if (sources == null) {
                sources = new ArrayList<>();
                incomingMap.put(target, sources);
            }
            sources.add(edge.getString("itemId"));

            // 连线
            JSONObject workflowEdge = converter.convertToWorkflowJson(context, edge);
            childShapes.add(workflowEdge);
        }

        // 再转换节点
        for (Object item : nodes) {
            JSONObject node = (JSONObject)item;
            String type = node.getString(NoCodeConverterConstants.PROPERTY_TYPE);
            String itemId = node.getString("itemId");
            // The same variable is reused. Each node gets the converter registered for its own
            // "type", replacing the SequenceFlow converter used above.
            converter = NoCodeJsonConverterFactory.getConverter(type);
            JSONObject workflowNode = converter.convertToWorkflowJson(context, node);
            // 设置引出线
            List<String> targets = outgoingMap.get(itemId);
            if (targets != null) {
                // "outgoing" is set only when at least one edge leaves the node. End-like nodes
                // with no outgoing edges get no such key.
                workflowNode.put("outgoing", this.createOutgoingJson(targets.toArray(new String[0])));
            }

            // 设置合并与分叉信息
            List<String> sources = incomingMap.get(itemId);
            JSONObject nodeProperties = workflowNode.getJSONObject("properties");
            // One incoming edge adds nothing. Two or more mark the node as a join that enters only
            // when all incoming flows arrive.
            if (sources != null && sources.size() > 1) {
                nodeProperties.put("join", true);
                nodeProperties.put(NoCodeConverterConstants.INSET, NoCodeConverterConstants.INSET_ENTERWHENALLARRIVE);
            }
            // With two or more outgoing edges the node becomes a fork. For example, a node with
            // edges e1 and e2 gets outgoing [e1, e2], fork true, and outSet "leavewhenallmeet"
            // unless its converter already set an outSet.
            if (targets != null && targets.size() > 1) {
                nodeProperties.put(NoCodeConverterConstants.FORK, true);

                // 分流模式未设置时默认为全部满足
                String outSet = nodeProperties.getString("outSet");
                if (outSet == null) {
                    nodeProperties.put("outSet", "leavewhenallmeet");
                }
            }
            childShapes.add(workflowNode);
        }

        // childShapes holds all edges first, in edge order, followed by all nodes in node order.
        workflowJson.put("childShapes", childShapes);

        return workflowJson;
    }

    /**
     * 工作流引擎插件生命周期
     * @return 执行监听列表
     */
    private JSONArray createExecutionListenersJson() {
        // All four listeners, for the start, end, terminate and procInstWithdraw events, point at
        // the same plugin class and differ only in event and generated id.
        JSONArray listeners = new JSONArray();
        listeners.add(createExecutionListenerJson("start"));
        listeners.add(createExecutionListenerJson("end"));
        listeners.add(createExecutionListenerJson("terminate"));
        listeners.add(createExecutionListenerJson("procInstWithdraw"));
        return listeners;
    }

    private JSONObject createExecutionListenerJson(String event){
        JSONObject listener = new JSONObject();
        listener.put("implementationtype", "class");
        listener.put("event", event);
        // The class name is passed through ExternalInterfaceUtil.getFormattedValue with the
        // "class" type rather than stored raw.
        String implementation = ExternalInterfaceUtil.getFormattedValue("class","kd.bos.workflow.nocode.NoCodeProcessPlugin");
        listener.put("implementation",implementation);
        listener.put("id", BpmnDiffUtil.getListElementId("executionListeners"));
        return listener;
    }

    /**
     * 单据异常分支
     * @return 单据异常操作列表
     */
    private JSONArray createBillExceptionOpJson(){
        // Holds a single rule: when the "delete" operation hits the bill, the process is
        // terminated.
        JSONArray ops = new JSONArray();
        JSONObject op = new JSONObject();
        op.put("id", BpmnDiffUtil.getListElementId("billExceptionOp"));
        op.put("oper","delete");
        op.put("procaction", "terminate");
        ops.add(op);
        return ops;
    }

    /**
     * 根据低码元数据json初始化流程json转换上下文，所需信息用于后面的节点转换
     * @param context 转换上下文
     * @param properties 流程属性
     */
    private void initConvertContext(NoCodeJsonConvertContext context, JSONObject properties) {
        // from properties
        String procNumber = properties.getString("process_id");
        // These fields can be null when the start node had no formId or the entity lookup failed,
        // and the context then carries nulls.
        String entityId = properties.getString("entraBillId");
        String entityNumber = properties.getString("entraBill");
        String entityName = properties.getString("entraBillName");

        // set context
        context.setProcNumber(procNumber);
        context.setEntityId(entityId);
        context.setEntityName(entityName);
        context.setEntityNumber(entityNumber);
    }

    /**
     * 根据低码元数据JSON获取开始节点JSON
     * @param nodes 低码节点列表
     * @return 开始节点，不存在时为null
     */
    private JSONObject getStartNodeJson(JSONArray nodes) {
        // Returns the first StartSignalEvent in array order, and any later ones are ignored.
        for (Object object : nodes) {
            JSONObject node = (JSONObject)object;
            if ("StartSignalEvent".equals(node.getString(NoCodeConverterConstants.PROPERTY_TYPE))) {
                return node;
            }
        }
        return null;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        // Reverse direction: rebuilds the low-code definition from the designer JSON's properties
        // and childShapes.
        JSONObject noCodeJson = new JSONObject();

        // 元数据信息
        JSONObject properties = workflowJson.getJSONObject("properties");
        String id = workflowJson.getString("resourceId");
        String name = properties.getString("name");
        String number = properties.getString("process_id");
        noCodeJson.put("id", id);
        noCodeJson.put("name", name);
        noCodeJson.put("key", number);
        // The output's type is always the fixed metadata constant, whatever the input holds.
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_TYPE, NoCodeConverterConstants.NOCODEWFMETADATA);

        JSONArray nodes = new JSONArray();
        JSONArray edges = new JSONArray();
        JSONObject startNode = null;
        INoCodeJsonConverter converter = null;
        JSONObject stencil;
        String stencilType;
        JSONObject noCodeNode;

        INoCodeJsonConverter edgeConverter = NoCodeJsonConverterFactory.getConverter("SequenceFlow");
        JSONArray childShapes = workflowJson.getJSONArray("childShapes");
        // A missing childShapes yields a definition with only id, name, key and type.
        if (childShapes == null) {
            childShapes = new JSONArray();
        }

        // 遍历节点和连线，分别转换
        for (Object object : childShapes) {
            JSONObject child = (JSONObject)object;
            stencil = child.getJSONObject("stencil");
            stencilType = getStencilIdFromJson(stencil);

            // 连线
            if ("SequenceFlow".equals(stencilType)) {
                edges.add(edgeConverter.convertToNoCodeJson(context, child));
                continue;
            }

            // 节点。其中自动类节点需额外处理，在属性中存了原型Id
            JSONObject childProperties = child.getJSONObject("properties");
            // An auto task is saved under a shared stencil with its real low-code type in
            // "template". That value therefore overrides the stencil id, both for choosing the
            // converter and for the start-node check below.
            if (childProperties != null) {
                String template = childProperties.getString("template");
                if (WfUtils.isNotEmpty(template)) {
                    // 自动任务，节点真实元类型在属性template中
                    stencilType = template;
                }
            }

            converter = NoCodeJsonConverterFactory.getConverter(stencilType);
            noCodeNode = converter.convertToNoCodeJson(context,child);
            nodes.add(noCodeNode);

            // startNode is reassigned on every match, so with several start nodes the last one
            // receives formId. The forward direction reads the first one.
            if ("StartSignalEvent".equals(stencilType)) {
                startNode = noCodeNode;
            }
        }

        // 设置节点和连线
        if (!nodes.isEmpty()) {
            noCodeJson.put("nodes", nodes);
        }
        if (!edges.isEmpty()) {
            noCodeJson.put(NoCodeConverterConstants.EDGES, edges);
        }

        // 设置开始节点的表单ID
        if (startNode != null) {
            // formId is restored from the process-level entraBill value, the entity number that
            // the forward direction resolved from formId.
            String entityNumber = properties.getString("entraBill");
            startNode.put("formId", entityNumber);
        }

        return noCodeJson;
    }
}
