/*
 * Converts between the process designer's JSON shape tree and a BpmnModel, in both directions. Two
 * static maps, filled once by each element converter's fillTypes, pick a converter by model class
 * when writing JSON and by stencil id when reading it. A new converter instance is made for each
 * element, and it calls back through the ActivityProcessor methods here to handle nested
 * containers. convertToJson writes the canvas bounds and the process properties, then either pools
 * and lanes with their elements or the main process's elements laid out flat, and then the message
 * flows. convertToBpmnModel merges dynamic node properties, reads shape and edge layout, and
 * builds pools, lanes, processes, signals and elements; it then relinks flows, applies dynamic
 * resources, reorders gateway flows and copies the next-person setting to the first user task. An
 * instance keeps only its ObjectMapper; all other conversion state lives in locals passed from
 * method to method.
 */
package kd.bos.workflow.bpmn.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.constants.StencilConstants;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.converter.util.JsonConverterUtil;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.Artifact;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.ExtensionElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Message;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.MessageFlow;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *         抽取JSON与BPMN模型之间转换的共通功能
 * 
 */

public class BpmnJsonConverter extends StencilConstants implements ActivityProcessor {

    /**
     * logger
     */
    protected static Log log = LogFactory.getLog(BpmnJsonConverter.class);
    /**
     * JSON、BpmnModel Utility
     */
    protected ObjectMapper objectMapper = new ObjectMapper();
    /**
     * convert Map
     */
    protected static Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap = new HashMap<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>>();
    /**
     * Maps a stencil id to its converter class, the reverse of the map above. Both maps are static
     * and shared by every instance; only the static block writes them, and everything else only
     * reads them.
     */
    protected static Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap = new HashMap<String, Class<? extends BaseBpmnJsonConverter>>();
    /**
     * output flag
     */
    protected static final String OUTGOING = "outgoing";
    /**
     * editor flow order property
     */
    protected static final String EDITOR_FLOW_ORDER = "EDITOR_FLOW_ORDER";

    /**
     * Key under which add-sign extended properties are wrapped before parsing, and from which
     * free-flow nodes read their older extended properties.
     */
    protected static final String EXTPROPS = "extProps";

    /**
     * Key of the property object inside each shape node, and inside the root model node, of the
     * editor JSON.
     */
    protected static final String PROPERTIES = "properties";

    /**
     * Property key read into the process's AfterAuditModel; it is also used as the key of the base
     * data record that holds that model.
     */
    private static final String AFTERAUDIT = "afterAudit";

    /**
     * Fill all Converter between BPMN Stencil and BPMN Element
     */
    static {
        // Each fillTypes call registers its element's stencil ids and model classes in both maps.
        // Because these are HashMap puts, a key registered twice keeps the converter from the
        // later call, so the order of these calls decides any overlap.
        ProcessJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        StartEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        EndEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        SequenceFlowJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        MessageFlowJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        UserTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        CallActivityJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        NotifyTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        AuditTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        YunzhijiaTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        WaitTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        BroadcastTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        AutoTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        AutoMicroServiceTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        RPATaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        JudgeTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        BillTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        ExclusiveGatewayJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        InclusiveGatewayJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        ParallelGatewayJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        EventGatewayJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        SubProcessJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        EventSubProcessJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        CatchEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        ThrowEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        BoundaryEventJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        TextAnnotationJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
        CompensateTaskJsonConverter.fillTypes(convertersToBpmnMap, convertersToJsonMap);
    }

    /**
     * Builds a standalone shape node for one element, without bounds, child shapes or outgoing
     * links; the properties come from the element's own converter. It returns null when no
     * converter is registered for the element's exact runtime class, because the lookup uses
     * getClass and so a subclass does not match its parent's entry.
     */
    public ObjectNode convertDefaultFlowElementToJson(BaseElement baseElement) {
        Class<? extends BaseBpmnJsonConverter> converter = convertersToJsonMap.get(baseElement.getClass());
        if (converter != null) {
            try {
                // A fresh converter is created through its no-arg constructor on every call. A
                // reflection or conversion failure is logged and rethrown as a WFException with
                // the model-convert error code.
                BaseBpmnJsonConverter converterInstance = converter.newInstance();
                ObjectNode shapeNode = objectMapper.createObjectNode();
                ObjectNode stencilNode = objectMapper.createObjectNode();
                stencilNode.put(EDITOR_STENCIL_ID, baseElement.getType());
                shapeNode.put(EDITOR_STENCIL, stencilNode);
                ObjectNode propertiesNode = objectMapper.createObjectNode();
                shapeNode.put(PROPERTIES, propertiesNode);
                if (baseElement instanceof FlowElement) {
                    FlowElement flowElement = (FlowElement) baseElement;
                    // The style is written only when it is non-empty, while the dynamic flag is
                    // always written for flow elements; other BaseElement kinds get neither.
                    if (!StringUtils.isEmpty(flowElement.getStyle())) {
                        shapeNode.put(EDITOR_SHAPE_STYLE, flowElement.getStyle());
                    }
                    shapeNode.put("dynamic", flowElement.isDynamic());
                }
                // The properties node was attached to the shape before this call, so whatever the
                // converter writes into it ends up in the returned shape.
                converterInstance.convertElementToJson(propertiesNode, baseElement);
                return shapeNode;
            } catch (Exception e) {
                log.error(String.format("convertDefaultFlowElementToJson error converting {%s}", baseElement), e);
                throw new WFException(WFErrorCode.modelConvertError(), "BpmnModel converter to json error!",
                    e.getMessage());
            }
        }
        return null;
    }

    /**
     * Convert BpmnModel to JSON Include shape information(height,width,X,Y),BPMN
     * node information,DI information for data exchange etc.
     * 
     * @param model
     *            BpmnModel
     * @return JSON EditorModel
     */
    public ObjectNode convertToJson(BpmnModel model) {
        ObjectNode modelNode = objectMapper.createObjectNode();
        // Canvas size: when the model carries a location, its width and height are used as they
        // are. Otherwise the size is taken as the furthest right and bottom edge of all graphics
        // plus a 50 margin, with a floor of 1485 by 700.
        double maxX = 0.0D;
        double maxY = 0.0D;
        GraphicInfo modelGraphic = model.getLocation();
        if (modelGraphic != null) {
            maxX = modelGraphic.getWidth();
            maxY = modelGraphic.getHeight();
        } else {
            // Tracks the largest x+width and y+height over every graphic; an empty location map
            // leaves both at zero, which the floors below then raise.
            for (GraphicInfo flowInfo : model.getLocationMap().values()) {
                if (flowInfo.getX() + flowInfo.getWidth() > maxX) {
                    maxX = flowInfo.getX() + flowInfo.getWidth();
                }
                if (flowInfo.getY() + flowInfo.getHeight() > maxY) {
                    maxY = flowInfo.getY() + flowInfo.getHeight();
                }
            }
            // Worked example: shapes reaching x+width 1600 and y+height 400 become 1650 and 450
            // after the margin; the width stays 1650, and the floor raises the height to 700.
            maxX += 50.0;
            maxY += 50.0;
            if (maxX < 1485.0) {
                maxX = 1485.0;
            }
            if (maxY < 700.0) {
                maxY = 700.0;
            }
        }
        // The root bounds run from the origin to the computed extent; readModelDI reads the same
        // bounds back as the model location, so the canvas size survives a round trip.
        modelNode.put(EDITOR_BOUNDS, BpmnJsonConverterUtil.createBoundsNode(maxX, maxY, 0.0, 0.0));
        // Requires a main process. Its resource id becomes the root shape id, with node_1 used
        // when the id is empty.
        String resourceId = model.getMainProcess().getResourceId();
        modelNode.put(EDITOR_SHAPE_ID, WfUtils.isNotEmpty(resourceId) ? resourceId : "node_1");
        ObjectNode stencilNode = objectMapper.createObjectNode();
        // The root is always labelled BPMNDiagram, with a fixed stencilset namespace and
        // descriptor path that the editor uses to load its shape definitions.
        stencilNode.put(EDITOR_STENCIL_ID, "BPMNDiagram");
        modelNode.put(EDITOR_STENCIL, stencilNode);
        ObjectNode stencilsetNode = objectMapper.createObjectNode();
        stencilsetNode.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#");
        stencilsetNode.put("url", "../editor/stencilsets/bpmn2.0/bpmn2.0.json");
        modelNode.put("stencilset", stencilsetNode);
        ArrayNode shapesArrayNode = objectMapper.createArrayNode();
        kd.bos.workflow.bpmn.model.Process mainProcess = null;
        // The process whose properties are written at the root is found by the first pool's id,
        // not by its process reference; without pools the main process is used.
        if (model.getPools().size() > 0) {
            // only the process of the first pool is used
            mainProcess = model.getProcess(model.getPools().get(0).getId());
        } else {
            mainProcess = model.getMainProcess();
        }
        ObjectNode propertiesNode = objectMapper.createObjectNode();
        BaseBpmnJsonConverter converter = new ProcessJsonConverter();
        // Process-level properties are written by a ProcessJsonConverter created directly rather
        // than through the lookup map. Signals, messages and data objects are then added to the
        // same properties node.
        converter.convertElementToJson(propertiesNode, mainProcess);
        BpmnJsonConverterUtil.convertSignalDefinitionsToJson(model, propertiesNode);
        BpmnJsonConverterUtil.convertMessagesToJson(model, propertiesNode);
        // Data properties are written only when the process has data objects, so an empty list
        // leaves no dataproperties entry.
        if (CollectionUtils.isNotEmpty(mainProcess.getDataObjects())) {
            BpmnJsonConverterUtil.convertDataPropertiesToJson(mainProcess.getDataObjects(), propertiesNode);
        }
        modelNode.put(PROPERTIES, propertiesNode);
        // Pool layout is used only when at least one pool has graphic info; otherwise every
        // element is written flat, as in the no-pool case.
        boolean poolHasDI = false;
        if (!model.getPools().isEmpty()) {
            for (Pool pool : model.getPools()) {
                GraphicInfo graphicInfo = model.getGraphicInfo(pool.getId());
                if (graphicInfo != null) {
                    poolHasDI = true;
                    break;
                }
            }
        }
        if ((model.getPools().size() > 0) && poolHasDI) {
            // Maps a lane id to that lane's childShapes array. It is cleared for each pool so that
            // element lookups only hit lanes of the current process.
            Map<String, ArrayNode> laneMap = new HashMap<>();
            for (Pool pool : model.getPools()) {
                GraphicInfo poolGraphicInfo = model.getGraphicInfo(pool.getId());
                if (poolGraphicInfo == null) {
                    continue;
                }
                // Pool bounds are absolute: upper-left at the pool's x and y, lower-right at
                // x+width and y+height.
                ObjectNode poolNode = BpmnJsonConverterUtil.createChildShape(pool.getId(), "Pool",
                    poolGraphicInfo.getX() + poolGraphicInfo.getWidth(),
                    poolGraphicInfo.getY() + poolGraphicInfo.getHeight(), poolGraphicInfo.getX(), poolGraphicInfo.getY());
                shapesArrayNode.add(poolNode);
                ObjectNode poolPropertiesNode = objectMapper.createObjectNode();
                poolPropertiesNode.put(PROPERTY_OVERRIDE_ID, pool.getId());
                poolPropertiesNode.put("process_id", pool.getProcessRef());
                // The executable flag is written only when it is false, as the text No; readers
                // default a missing flag to true.
                if (!pool.isExecutable()) {
                    poolPropertiesNode.put("process_executable", "No");
                }
                if (StringUtils.isNotEmpty(pool.getName())) {
                    poolPropertiesNode.put(PROPERTY_NAME, pool.getName());
                }
                poolNode.put(PROPERTIES, poolPropertiesNode);
                ArrayNode laneShapesArrayNode = objectMapper.createArrayNode();
                poolNode.put(EDITOR_CHILD_SHAPES, laneShapesArrayNode);
                // Filled further down with a reference to every message flow whose source is this
                // pool.
                ArrayNode outgoingArrayNode = objectMapper.createArrayNode();
                poolNode.put(BpmnJsonConverter.OUTGOING, outgoingArrayNode);
                poolNode.put(EDITOR_SHAPE_STYLE, pool.getStyle());
                // The process is looked up by the pool's id; a pool without a process gets only
                // its shape and outgoing message flows.
                kd.bos.workflow.bpmn.model.Process process = model.getProcess(pool.getId());
                if (process != null) {
                    laneMap.clear();
                    for (Lane lane : process.getLanes()) {
                        GraphicInfo laneGraphicInfo = model.getGraphicInfo(lane.getId());
                        if (laneGraphicInfo == null) {
                            continue;
                        }
                        // Lane bounds are relative to the pool. Example: pool at (100,50) and a
                        // lane at (130,50) sized 800 by 200 give upper-left (30,0) and lower-right
                        // (830,200).
                        ObjectNode laneNode = BpmnJsonConverterUtil.createChildShape(lane.getId(), "Lane",
                            laneGraphicInfo.getX() + laneGraphicInfo.getWidth() - poolGraphicInfo.getX(),
                            laneGraphicInfo.getY() + laneGraphicInfo.getHeight() - poolGraphicInfo.getY(),
                            laneGraphicInfo.getX() - poolGraphicInfo.getX(),
                            laneGraphicInfo.getY() - poolGraphicInfo.getY());
                        laneShapesArrayNode.add(laneNode);
                        ObjectNode lanePropertiesNode = objectMapper.createObjectNode();
                        lanePropertiesNode.put(PROPERTY_OVERRIDE_ID, lane.getId());
                        if (StringUtils.isNotEmpty(lane.getName())) {
                            lanePropertiesNode.put(PROPERTY_NAME, lane.getName());
                        }
                        laneNode.put(PROPERTIES, lanePropertiesNode);
                        ArrayNode elementShapesArrayNode = objectMapper.createArrayNode();
                        laneNode.put(EDITOR_CHILD_SHAPES, elementShapesArrayNode);
                        laneNode.put(BpmnJsonConverter.OUTGOING, objectMapper.createArrayNode());
                        laneNode.put(EDITOR_SHAPE_STYLE, lane.getStyle());
                        // Elements found in this lane are later written into this array, nested
                        // inside the lane shape.
                        laneMap.put(lane.getId(), elementShapesArrayNode);
                    }

                    // Each element of the process is placed in the lane that lists it; a sequence
                    // flow is placed in the lane that lists its source element.
                    for (FlowElement flowElement : process.getFlowElements()) {
                        Lane laneForElement = null;
                        GraphicInfo laneGraphicInfo = null;
                        FlowElement lookForElement = null;
                        if (flowElement instanceof SequenceFlow) {
                            SequenceFlow sequenceFlow = (SequenceFlow) flowElement;
                            lookForElement = model.getFlowElement(sequenceFlow.getSourceRef());
                        } else {
                            lookForElement = flowElement;
                        }
                        for (Lane lane : process.getLanes()) {
                            // The first lane that lists the element decides. If that lane has no
                            // graphic info, the element is left out of this pass even when a later
                            // lane also lists it.
                            if (lane.getFlowReferences().contains(lookForElement.getId())) {
                                laneGraphicInfo = model.getGraphicInfo(lane.getId());
                                if (laneGraphicInfo != null) {
                                    laneForElement = lane;
                                }
                                break;
                            }
                        }
                        // Only elements (and sequence flows whose source is) in a drawn lane are
                        // written in this pass.
                        if (laneForElement == null) {
                            continue;
                        }
                        double graphX = 0.0D;
                        double graphY = 0.0D;
                        if (laneGraphicInfo != null) {
                            graphX = laneGraphicInfo.getX();
                            graphY = laneGraphicInfo.getY();
                        }
                        // The element is converted with its lane's position as the container offset,
                        // inside that lane's childShapes.
                        processFlowElement(flowElement, process, model, laneMap.get(laneForElement.getId()), graphX,
                            graphY);
                    }
                    // Artifacts are written into the top-level shapes array with zero offset
                    // rather than into a lane.
                    processArtifacts(process, model, shapesArrayNode, 0, 0);
                }
                // Message flows leaving this pool are only referenced from the pool's outgoing
                // array here; the flow shapes themselves are written once, after all pools.
                for (MessageFlow messageFlow : model.getMessageFlows().values()) {
                    if (messageFlow.getSourceRef().equals(pool.getId())) {
                        outgoingArrayNode.add(BpmnJsonConverterUtil.createResourceNode(messageFlow.getId()));
                    }
                }
            }
            processMessageFlows(model, shapesArrayNode);
        } else {
            // No pools, or none with graphic info: the main process's elements and artifacts go
            // straight into the top-level shapes, with zero offset.
            processFlowElements(model.getMainProcess(), model, shapesArrayNode, 0, 0);
            processMessageFlows(model, shapesArrayNode);
        }
        modelNode.put(EDITOR_CHILD_SHAPES, shapesArrayNode);
        return modelNode;
    }

    /**
     * ActivityProcessor callback. Container converters call it with their own position as offset
     * so nested elements land in their childShapes. Artifacts are processed after flow elements,
     * so they follow them in the array.
     */
    @Override
    public void processFlowElements(FlowElementsContainer container, BpmnModel model, ArrayNode shapesArrayNode,
        double subProcessX, double subProcessY) {
        for (FlowElement flowElement : container.getFlowElements()) {
            processFlowElement(flowElement, container, model, shapesArrayNode, subProcessX, subProcessY);
        }
        processArtifacts(container, model, shapesArrayNode, subProcessX, subProcessY);
    }

    /**
     * Converts one element through the converter for its exact class. An element with no
     * registered converter is skipped silently. A conversion failure is logged and rethrown with
     * the stack trace appended to the message.
     */
    protected void processFlowElement(FlowElement flowElement, FlowElementsContainer container, BpmnModel model,
        ArrayNode shapesArrayNode, double containerX, double containerY) {
        Class<? extends BaseBpmnJsonConverter> converter = convertersToJsonMap.get(flowElement.getClass());
        if (converter != null) {
            try {
                BaseBpmnJsonConverter converterInstance = converter.newInstance();
                converterInstance.convertToJson(flowElement, this, model, container, shapesArrayNode, containerX,
                    containerY);
            } catch (Exception e) {
                log.error(String.format("processFlowElement error converting {%s}", flowElement), e);
                throw new WFException(WFErrorCode.modelConvertError(),
                    "BpmnModel converter to json error!" + WfUtils.getExceptionStacktrace(e), e.getMessage());
            }
        }
    }

    /**
     * Unlike flow elements, an artifact that fails to convert is only logged, and the loop goes on
     * with the next artifact.
     */
    protected void processArtifacts(FlowElementsContainer container, BpmnModel model, ArrayNode shapesArrayNode,
        double subProcessX, double subProcessY) {
        for (Artifact artifact : container.getArtifacts()) {
            Class<? extends BaseBpmnJsonConverter> converter = convertersToJsonMap.get(artifact.getClass());
            if (converter != null) {
                try {
                    converter.newInstance().convertToJson(artifact, this, model, container, shapesArrayNode, subProcessX,
                        subProcessY);
                } catch (Exception e) {
                    log.error(String.format("processArtifacts error converting {%s}", artifact), e);
                }
            }
        }
    }

    /**
     * One converter instance serves every message flow, with no container and zero offset, so
     * message flows are written at top level.
     */
    protected void processMessageFlows(BpmnModel model, ArrayNode shapesArrayNode) {
        MessageFlowJsonConverter jsonConverter = new MessageFlowJsonConverter();
        for (MessageFlow messageFlow : model.getMessageFlows().values()) {
            jsonConverter.convertToJson(messageFlow, this, model, null, shapesArrayNode, 0, 0);
        }
    }

    /**
     * Convert from JSON to BpmnModel
     * 
     * @param modelNode
     *            - Json editor model
     * @return BpmnModel
     */
    public BpmnModel convertToBpmnModel(JsonNode modelNode) {
        // Same as the overload below with no dynamic resources; the merge step then returns at
        // once.
        return convertToBpmnModel(modelNode, null);
    }

    /**
     * Convert from JSON to BpmnModel
     * 
     * @param modelNode
     *            - Json editor model
     * @param dynamicResourceItems
     *            - dynamic resources
     * @return BpmnModel
     */
    public BpmnModel convertToBpmnModel(JsonNode modelNode, List<IDynamicResourceItem> dynamicResourceItems) {

        // Order matters: merging dynamic node properties first puts the merged values into the
        // shapes before anything reads them. This step changes modelNode, and it removes
        // dynNodeProperty items from the caller's list.
        mergeDynNodeProperty(modelNode, dynamicResourceItems);
        BpmnModel bpmnModel = new BpmnModel();
        // Placeholder namespace; initProcessInfo replaces it when the root carries a
        // process_namespace property.
        bpmnModel.setTargetNamespace(" ");
        // shapeMap maps shape ids to shape JSON, and sourceRefMap maps an edge's shape id to the
        // shape that lists it as outgoing. readShapeDI fills both over the whole tree.
        Map<String, JsonNode> shapeMap = new HashMap<String, JsonNode>();
        Map<String, JsonNode> sourceRefMap = new HashMap<String, JsonNode>();
        Map<String, JsonNode> edgeMap = new HashMap<String, JsonNode>();
        Map<String, List<JsonNode>> sourceAndTargetMap = new HashMap<String, List<JsonNode>>();
        readShapeDI(modelNode, 0, 0, shapeMap, sourceRefMap, bpmnModel);
        readModelDI(modelNode, bpmnModel);
        // Filter out all edge information
        filterAllEdges(modelNode, edgeMap, sourceAndTargetMap, shapeMap, sourceRefMap);
        readEdgeDI(edgeMap, sourceAndTargetMap, bpmnModel);
        // determine if participants and processes exist
        ArrayNode shapesArrayNode = (ArrayNode) modelNode.get(EDITOR_CHILD_SHAPES);
        // An empty canvas yields a model with one process built from the root properties and
        // nothing else.
        if ((shapesArrayNode == null) || (shapesArrayNode.size() == 0)) {
            // the only thing that can exist are empty processes with nothing in
            // them
            initProcess(bpmnModel, modelNode);
            return bpmnModel;
        }
        // Keyed by each pool's process_id, so pools that reference the same process id share one
        // Process object.
        Map<String, kd.bos.workflow.bpmn.model.Process> processMap = new HashMap<String, kd.bos.workflow.bpmn.model.Process>();
        // Becomes true only when some pool holds at least one Lane. Pools without lanes still add
        // Pool and Process objects, but then every top-level shape is converted into the process
        // created further down.
        boolean nonEmptyPoolFound = false;
        // Maps an element id to the lane listing it, so top-level flows can find their source's
        // lane.
        Map<String, Lane> elementInLaneMap = new HashMap<String, Lane>();
        for (JsonNode shapeNode : shapesArrayNode) {
            String stencilId = BpmnJsonConverterUtil.getStencilId(shapeNode);
            if ("Pool".equals(stencilId)) {
                Pool pool = new Pool();
                pool.setId(BpmnJsonConverterUtil.getElementId(shapeNode));
                pool.setName(JsonConverterUtil.getPropertyValueAsString(PROPERTY_NAME, shapeNode));
                pool.setType(stencilId);
                // A pool shape must carry a style entry; without one this call throws a
                // NullPointerException, which is not caught here.
                pool.setStyle(shapeNode.get(EDITOR_SHAPE_STYLE).textValue());
                pool.setProcessRef(JsonConverterUtil.getPropertyValueAsString("process_id", shapeNode));
                // A missing process_executable property counts as true. The process takes the flag
                // from the first pool that references it.
                pool.setExecutable(
                    JsonConverterUtil.getPropertyValueAsBoolean("process_executable", shapeNode, true));
                bpmnModel.getPools().add(pool);
                String processId = pool.getProcessRef();
                kd.bos.workflow.bpmn.model.Process process = processMap.get(processId);
                if (process == null) {
                    processMap.put(processId, process = new kd.bos.workflow.bpmn.model.Process());
                    initProcessInfo(bpmnModel, modelNode, process);
                    process.setExecutable(pool.isExecutable());
                    bpmnModel.addProcess(process);
                }
                ArrayNode laneArrayNode = (ArrayNode) shapeNode.get(EDITOR_CHILD_SHAPES);
                // A pool must have a childShapes array. Children whose stencil is not Lane are
                // ignored.
                for (JsonNode laneNode : laneArrayNode) {
                    String laneStencilId = BpmnJsonConverterUtil.getStencilId(laneNode);
                    if ("Lane".equals(laneStencilId)) {
                        nonEmptyPoolFound = true;
                        Lane lane = new Lane();
                        lane.setId(BpmnJsonConverterUtil.getElementId(laneNode));
                        lane.setName(JsonConverterUtil.getPropertyValueAsString(PROPERTY_NAME, laneNode));
                        lane.setType(laneStencilId);
                        lane.setStyle(laneNode.get(EDITOR_SHAPE_STYLE).textValue());
                        lane.setParentProcess(process);
                        lane.setPoolRef(JsonConverterUtil.getPropertyValueAsString("pool_id", laneNode));
                        process.getLanes().add(lane);
                        // process the elements inside the lane
                        processJsonElements(laneNode.get(EDITOR_CHILD_SHAPES), modelNode, lane, shapeMap, bpmnModel);
                        if (CollectionUtils.isNotEmpty(lane.getFlowReferences())) {
                            for (String elementRef : lane.getFlowReferences()) {
                                elementInLaneMap.put(elementRef, lane);
                            }
                        }
                    }
                }
            }
        }
        // Signal definitions are read from the root properties; textual content is passed through
        // validateIfNodeIsTextual before the array check.
        JsonNode signalDefinitionNode = BpmnJsonConverterUtil.getProperty("signaldefinitions", modelNode);
        signalDefinitionNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(signalDefinitionNode);
        signalDefinitionNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(signalDefinitionNode);
        if (signalDefinitionNode instanceof ArrayNode) {
            ArrayNode signalDefinitionArrayNode = (ArrayNode) signalDefinitionNode;
            Iterator<JsonNode> signalDefinitionIterator = signalDefinitionArrayNode.iterator();
            while (signalDefinitionIterator.hasNext()) {
                JsonNode signalDefinitionJsonNode = signalDefinitionIterator.next();
                String signalId = signalDefinitionJsonNode.get("id").asText();
                String signalName = signalDefinitionJsonNode.get("name").asText();
                // An entry needs both id and name, and an entry with either one empty is dropped.
                // Each entry must still have both keys, since a missing key makes get return null
                // before the check.
                if (StringUtils.isNotEmpty(signalId) && StringUtils.isNotEmpty(signalName)) {
                    Signal signal = new Signal();
                    signal.setId(signalId);
                    signal.setName(signalName);
                    JsonNode signalScope = signalDefinitionJsonNode.get("scope");
                    // Example: scope ProcessInstance lowercases to processinstance and becomes
                    // processInstance; Global, any other value or a missing scope becomes global.
                    signal.setScope(signalScope != null
                        && signalScope.asText().toLowerCase().equals("processinstance") ? "processInstance" : "global");
                    bpmnModel.addSignal(signal);
                }
            }
        }
        if (!nonEmptyPoolFound) {
            // no pool with lanes: all shapes belong to a single process
            kd.bos.workflow.bpmn.model.Process process = initProcess(bpmnModel, modelNode);
            processJsonElements(shapesArrayNode, modelNode, process, shapeMap, bpmnModel);
        } else {
            // Parse SequenceFlow and Association at the top level,
            // since they can be defined outside of a Lane
            for (JsonNode shapeNode : shapesArrayNode) {
                // Associations also go through SequenceFlowJsonConverter. An edge whose source
                // shape cannot be found is skipped.
                if ("SequenceFlow".equalsIgnoreCase(BpmnJsonConverterUtil.getStencilId(shapeNode))
                    || "Association".equalsIgnoreCase(BpmnJsonConverterUtil.getStencilId(shapeNode))) {
                    String sourceRef = BpmnJsonConverterUtil.lookForSourceRef(shapeNode.get(EDITOR_SHAPE_ID).asText(),
                        modelNode.get(EDITOR_CHILD_SHAPES));
                    if (sourceRef != null) {
                        Lane lane = elementInLaneMap.get(sourceRef);
                        SequenceFlowJsonConverter flowConverter = new SequenceFlowJsonConverter();
                        // The edge is converted with its source's lane as parent. Its id is then
                        // moved from the lane's flow references into the lane's pool-level flow
                        // list.
                        if (lane != null) {
                            String id = BpmnJsonConverterUtil.getElementId(shapeNode);
                            flowConverter.convertToBpmnModel(shapeNode, modelNode, this, lane, shapeMap, bpmnModel);
                            lane.getFlowReferences().remove(id);
                            lane.getBeloneToPoolFlows().add(id);
                        } else {
                            // An edge whose source is in no lane goes to the first process in the
                            // model.
                            flowConverter.convertToBpmnModel(shapeNode, modelNode, this,
                                bpmnModel.getProcesses().get(0), shapeMap, bpmnModel);
                        }
                    }
                }
            }
        }
        // Maps an element id to the subprocess that directly contains it. The map is not reset
        // between processes, so entries collected for earlier processes remain.
        Map<String, SubProcess> subShapesMap = new HashMap<>();

        for (kd.bos.workflow.bpmn.model.Process process : bpmnModel.getProcesses()) {
            for (FlowElement flowElement : process.findFlowElementsOfType(SubProcess.class)) {
                SubProcess subProcess = (SubProcess) flowElement;
                fillSubShapes(subShapesMap, subProcess);
            }
            // A process-level sequence flow whose source sits inside a subprocess is moved into
            // that subprocess. Example: flow f1 from task t2 inside s1 is added to s1 and then
            // removed from the process; the removals are collected and applied after the loop.
            if (subShapesMap.size() > 0) {
                List<String> removeSubFlowsList = new ArrayList<String>();
                for (FlowElement flowElement : process.findFlowElementsOfType(SequenceFlow.class)) {
                    SequenceFlow sequenceFlow = (SequenceFlow) flowElement;
                    if (subShapesMap.containsKey(sequenceFlow.getSourceRef())) {
                        SubProcess subProcess = subShapesMap.get(sequenceFlow.getSourceRef());
                        if (subProcess.getFlowElement(sequenceFlow.getId()) == null) {
                            subProcess.addFlowElement(sequenceFlow);
                            removeSubFlowsList.add(sequenceFlow.getId());
                        }
                    }
                }
                for (String flowId : removeSubFlowsList) {
                    process.removeFlowElement(flowId);
                }
            }

        }
        // allFlowMap maps an editor resource id to a flow and its container. It and the gateway
        // list are filled by postProcessElements and used to reorder flows below.
        Map<String, FlowWithContainer> allFlowMap = new HashMap<String, FlowWithContainer>();
        List<Gateway> gatewayWithOrderList = new ArrayList<Gateway>();
        for (kd.bos.workflow.bpmn.model.Process process : bpmnModel.getProcesses()) {
            postProcessElements(process, process.getFlowElements(), edgeMap, bpmnModel, allFlowMap, gatewayWithOrderList);
        }
        // 根据动态补充，优化bpmnModel
        if (dynamicResourceItems != null && !dynamicResourceItems.isEmpty()) {
            for (IDynamicResourceItem dynamicResourceItem : dynamicResourceItems) {
                String dynResourceType = dynamicResourceItem.getType();
                ILocaleString content = dynamicResourceItem.getContent();
                if (content == null) {
                    continue;
                }
                String contentStr = content.getLocaleValue();
                if (WfUtils.isEmpty(contentStr)) {
                    Set<String> set = content.keySet();
                    for (String key : set) {
                        contentStr = content.get(key);
                        if (WfUtils.isNotEmpty(contentStr)) {
                            break;
                        }
                    }
                }
                DynProcessProcessorHelper.mergeDynBpmnModel(bpmnModel, contentStr, dynResourceType);
            }
        }

        // Incoming and outgoing links are rebuilt from scratch after the dynamic merge so they
        // match the final set of flows. This runs on each process's own element collection.
        for (kd.bos.workflow.bpmn.model.Process process : bpmnModel.getProcesses()) {
            rebuildFlowNodeSequenceRelation(process, process.getFlowElements());
        }

        // Each flow listed in a gateway's editor order is removed and re-added to its container in
        // list order, which re-inserts the flows in the editor's sequence. Ids with no entry in
        // allFlowMap are ignored.
        for (Gateway gateway : gatewayWithOrderList) {
            List<ExtensionElement> orderList = gateway.getExtensionElements().get(EDITOR_FLOW_ORDER);
            if (CollectionUtils.isNotEmpty(orderList)) {
                for (ExtensionElement orderElement : orderList) {
                    String flowValue = orderElement.getElementText();
                    if (StringUtils.isNotEmpty(flowValue)) {
                        FlowWithContainer flowWithContainer = allFlowMap.get(flowValue);
                        if (flowWithContainer != null) {
                            flowWithContainer.getFlowContainer().removeFlowElement(flowWithContainer.getSequenceFlow().getId());
                            flowWithContainer.getFlowContainer().addFlowElement(flowWithContainer.getSequenceFlow());
                        }
                    }
                }
            }
            // The order hint is dropped from every collected gateway, whether its list was used or
            // empty, so it never stays in the model.
            gateway.getExtensionElements().remove(EDITOR_FLOW_ORDER);
        }

        // Gives each process's first user task the process-level next-person setting when the task
        // has none of its own.
        for (kd.bos.workflow.bpmn.model.Process process : bpmnModel.getProcesses()) {
            setAllowNextPersonSettingModel(process);
        }

        return bpmnModel;
    }

    /**
     * 合并节点属性。 如果模型节点的resourceId与dynNodeProperty类型动态资源中的节点对应上，则将其属性合并到modelNode中
     * 
     * @param modelNode
     * @param dynamicResourceItems
     *            动态资源，合并后其中的dynNodeProperty类型项会被移除
     */
    private void mergeDynNodeProperty(JsonNode modelNode, List<IDynamicResourceItem> dynamicResourceItems) {
        // Does nothing for a null model or an empty or null item list.
        if (modelNode == null || WfUtils.isEmptyForCollection(dynamicResourceItems)) {
            return;
        }

        // Collects the items of type dynNodeProperty; only these are merged into the JSON, and
        // only these are later removed from the caller's list.
        List<IDynamicResourceItem> dynNodePropertyItems = new ArrayList<>(dynamicResourceItems.size());
        for (IDynamicResourceItem item : dynamicResourceItems) {
            item.getContent().getLocaleValue();
            if ("dynNodeProperty".equals(item.getType())) {
                dynNodePropertyItems.add(item);
            }
        }

        if (dynNodePropertyItems.isEmpty()) {
            return;
        }

        // Only top-level child shapes are matched; shapes nested in pools, lanes or subprocesses
        // are not looked at here.
        JsonNode modelChildShapes = modelNode.get(EDITOR_CHILD_SHAPES);
        if (modelChildShapes == null || !modelChildShapes.isArray()) {
            return;
        }

        ArrayNode childShapesArrayNode = (ArrayNode) modelChildShapes;
        for (JsonNode jsonNode : childShapesArrayNode) {
            // Each top-level child must be an object node with a properties object and a shape id.
            // The properties are copied into a Map with Jackson so that setProperty can edit them.
            ObjectNode node = (ObjectNode) jsonNode;
            ObjectNode propertiesNode = (ObjectNode) node.get(PROPERTIES);
            String resourceId = node.get(EDITOR_SHAPE_ID).textValue();
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> properties = mapper.convertValue(propertiesNode, Map.class);
            boolean needUpdate = false;
            // For each node, every item's content is parsed with fastjson, and only the first
            // child shape of that content is compared by shape id. Example: two matching items
            // setting x to 2 and then 3 leave x at 3, since later items overwrite earlier ones.
            for (IDynamicResourceItem item : dynNodePropertyItems) {
                String dynContent = item.getContent().getLocaleValue();
                if (WfUtils.isEmpty(dynContent)) {
                    continue;
                }
                // Items with empty content are skipped. A non-empty content must contain a
                // childShapes array holding at least one object, or the lookups that follow fail.
                JSONObject dynContentJSON = JSON.parseObject(dynContent);
                JSONArray dynChildShapes = dynContentJSON.getJSONArray(EDITOR_CHILD_SHAPES);
                JSONObject dynNodeJSON = dynChildShapes.getJSONObject(0);
                JSONObject dynPropertyJSON = dynNodeJSON.getJSONObject(PROPERTIES);
                String dynResourceId = dynNodeJSON.getString(EDITOR_SHAPE_ID);
                if (resourceId.equals(dynResourceId)) {
                    for (Map.Entry<String, Object> param : dynPropertyJSON.entrySet()) {
                        String propName = param.getKey();
                        Object newValue = param.getValue();
                        BpmnModelUtil.setProperty(properties, propName, newValue);
                        needUpdate = true;
                    }
                }
            }
            // Nodes that no item matched keep their original properties object untouched.
            if (!needUpdate) {
                continue;
            }
            // The edited map is serialized with fastjson and parsed back with Jackson. Removing
            // the old entry first lets putIfAbsent install the new one. A failure is rethrown as a
            // KDException naming this class and method.
            try {
                JsonNode propertiesJsonNode =
                    mapper.readTree(new JSONObject(properties).toJSONString());
                node.remove(PROPERTIES);
                node.putIfAbsent(PROPERTIES, propertiesJsonNode);
            } catch (Exception e) {
                throw new KDException(WFErrorCode.invalidateResourceContentError(),
                    new Object[] {this.getClass().getName() + "mergeDynNodeProperty->" + e.getMessage()});
            }
        }
        // Every collected node-property item leaves the caller's list, even one that matched no
        // node, so the later dynamic merge in convertToBpmnModel does not see it.
        dynamicResourceItems.removeAll(dynNodePropertyItems);
        return;
    }

    /**
     * First clears the incoming and outgoing lists of every flow node in the collection, then
     * relinks each sequence flow to the source and target found by id in the process. A reference
     * that is missing or is not a FlowNode leaves that end unlinked. Unlike postProcessElements,
     * it sets no default flow and records no order.
     */
    public void rebuildFlowNodeSequenceRelation(kd.bos.workflow.bpmn.model.Process parentContainer,
        Collection<FlowElement> flowElementList) {
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof FlowNode) {
                ((FlowNode) flowElement).getOutgoingFlows().clear();
                ((FlowNode) flowElement).getIncomingFlows().clear();
            }
        }
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof SequenceFlow) {
                SequenceFlow sequenceFlow = (SequenceFlow) flowElement;
                FlowElement sourceFlowElement = parentContainer.getFlowElement(sequenceFlow.getSourceRef());
                if (sourceFlowElement instanceof FlowNode) {
                    sequenceFlow.setSourceFlowElement(sourceFlowElement);
                    ((FlowNode) sourceFlowElement).getOutgoingFlows().add(sequenceFlow);
                }
                FlowElement targetFlowElement = parentContainer.getFlowElement(sequenceFlow.getTargetRef());
                if (targetFlowElement instanceof FlowNode) {
                    sequenceFlow.setTargetFlowElement(targetFlowElement);
                    ((FlowNode) targetFlowElement).getIncomingFlows().add(sequenceFlow);
                }
            }
        }
    }

    /**
     * The process is added to the model before its fields are filled, so getProcesses already
     * contains it when initProcessInfo runs.
     */
    private kd.bos.workflow.bpmn.model.Process initProcess(BpmnModel bpmnModel, JsonNode modelNode) {
        kd.bos.workflow.bpmn.model.Process process = new kd.bos.workflow.bpmn.model.Process();
        bpmnModel.getProcesses().add(process);
        initProcessInfo(bpmnModel, modelNode, process);
        return process;
    }

    /**
     * 初始化流程基本信息
     * 
     * @param bpmnModel
     * @param modelNode
     * @param process
     */
    public void initProcessInfo(BpmnModel bpmnModel, JsonNode modelNode, kd.bos.workflow.bpmn.model.Process process) {

        // The process_id property serves as the process id and, below, as its number.
        String id = BpmnJsonConverterUtil.getPropertyValueAsString("process_id", modelNode);
        process.setId(id);
        
        //将busiseeId独立出来
        String businessId =
            BpmnJsonConverterUtil.getPropertyValueAsString("businessId", modelNode);
        // A blank businessId falls back to the process id.
        businessId = StringUtils.isBlank(businessId) ? id : businessId;
        process.setBusinessId(businessId);

        String subProcess =
            BpmnJsonConverterUtil.getPropertyValueAsString("subProcess", modelNode);
        // Empty means false; otherwise Boolean.parseBoolean applies, so any text other than true
        // in any letter case also gives false.
        process.setSubProcess(WfUtils.isEmpty(subProcess) ? false : Boolean.parseBoolean(subProcess));

        process.setNumber(process.getId());
        process.setBusinessId(businessId);
        process
            .setName(new LocaleString(BpmnJsonConverterUtil.getPropertyValueAsString(PROPERTY_NAME, modelNode)));
        // The root shape id becomes the process resource id; convertToJson writes it back as the
        // root shape id.
        if (modelNode.get(EDITOR_SHAPE_ID) != null) {
            process.setResourceId(modelNode.get(EDITOR_SHAPE_ID).asText());
        }

        String type = BpmnJsonConverterUtil
            .getPropertyValueAsString("processType", modelNode);
        // The process type is set only when the property is non-empty, so the Process default is
        // kept otherwise.
        if (WfUtils.isNotEmpty(type)) {
            process.setProcessType(type);
        }

        // 单据流程控制。
        process.setEntraBill(
            BpmnJsonConverterUtil.getPropertyValueAsString("entraBill", modelNode));
        process.setEntraBillId(
            BpmnJsonConverterUtil.getPropertyValueAsString("entraBillId", modelNode));
        process.setEntraBillName(
            BpmnJsonConverterUtil.getPropertyValueAsString("entraBillName", modelNode));
        process.setFlowRecordFormatter(
            BpmnJsonConverterUtil.getPropertyValueAsString("flowRecordFormatter", modelNode));
        String orgUnitId
            = BpmnJsonConverterUtil.getPropertyValueAsString("orgUnitId", modelNode);
        // A non-empty orgUnitId must be numeric text, or Long.parseLong throws a
        // NumberFormatException.
        if (WfUtils.isNotEmpty(orgUnitId)) {
            process.setOrgUnitId(Long.parseLong(orgUnitId));
        }

        String namespace = BpmnJsonConverterUtil.getPropertyValueAsString("process_namespace", modelNode);
        // A non-empty namespace replaces the single-space placeholder set in convertToBpmnModel.
        if (StringUtils.isNotEmpty(namespace)) {
            bpmnModel.setTargetNamespace(namespace);
        }

        // 提交人与第一个审批人相同自动审批
        JsonNode autoAuditWhenSamePerson =
            BpmnJsonConverterUtil.getProperty("autoAuditWhenSamePerson", modelNode);
        // Jackson's booleanValue returns false for any node that is not a JSON boolean, so a
        // textual true here still gives false.
        if (autoAuditWhenSamePerson != null) {
            process.setAutoAuditWhenSamePerson(autoAuditWhenSamePerson.booleanValue());
        }

        JsonNode allowNextPersonSettingModel =
            BpmnJsonConverterUtil.getProperty("allowNextPersonSettingModel", modelNode);
        // The newer setting object takes precedence. Without it, the older
        // allowNextPersonWhenStart flag, false when absent, is converted into a setting model, so
        // the process always ends up with one.
        if (null != allowNextPersonSettingModel) {
            process.setAllowNextPersonSettingModel(
                BpmnJsonConverterUtil.convertJsonToAllowNextPersonSettingModel(allowNextPersonSettingModel));
        } else {
            // 兼容老版本
            boolean allowNextPerson = false;
            JsonNode allowNextPersonWhenStart =
                BpmnJsonConverterUtil.getProperty("allowNextPersonWhenStart", modelNode);
            if (null != allowNextPersonWhenStart) {
                allowNextPerson = allowNextPersonWhenStart.booleanValue();
            }
            process.setAllowNextPersonSettingModel(
                BpmnJsonConverterUtil.convertJsonToAllowNextPersonSettingModel(allowNextPerson));
        }

        JsonNode withdrawProcInAuditing =
            BpmnJsonConverterUtil.getProperty("withdrawProcInAuditing", modelNode);
        if (withdrawProcInAuditing != null) {
            process.setWithdrawProcInAuditing(withdrawProcInAuditing.booleanValue());
        }

        process.setDocumentation(new LocaleString(
            BpmnJsonConverterUtil.getPropertyValueAsString(PROPERTY_DOCUMENTATION, modelNode)));

        JsonNode suspendRemindSubmitter =
            BpmnJsonConverterUtil.getProperty("suspendRemindSubmitter", modelNode);
        if (suspendRemindSubmitter != null) {
            process.setSuspendRemindSubmitter(suspendRemindSubmitter.booleanValue());
        }
        process.setTriggerMode(
            BpmnJsonConverterUtil.getPropertyValueAsString("triggerMode", modelNode));
        process.setStartType(
            BpmnJsonConverterUtil.getPropertyValueAsString("startType", modelNode)
        );
        // The four checks below read their entries only when a properties object exists; a missing
        // entry is passed on as null to the converter.
        if (modelNode.get(PROPERTIES) != null) {
            process.setStartupcondrule(BpmnJsonConverterUtil.convertJsonToCondition(
                modelNode.get(PROPERTIES).get("startupcondrule")));
        }
        if (modelNode.get(PROPERTIES) != null) {
            process.setCloseCondition(BpmnJsonConverterUtil.convertJsonToCondition(
                modelNode.get(PROPERTIES).get("closecondition")));
        }
        if (modelNode.get(PROPERTIES) != null) {
            process.setStartItems(BpmnJsonConverterUtil.convertJsonToStartItems(
                modelNode.get(PROPERTIES).get("startItems")));
        }
        if (modelNode.get(PROPERTIES) != null) {
            process.setEvtStartItems(BpmnJsonConverterUtil.convertJsonToEventStartItems(
                modelNode.get(PROPERTIES).get("evtStartItems")));
        }
        JsonNode processExecutableNode = JsonConverterUtil.getProperty("process_executable", modelNode);
        // The executable flag is set only when the property exists with non-empty text; otherwise
        // the process keeps the value it already had, such as the one set from a pool.
        if (processExecutableNode != null && StringUtils.isNotEmpty(processExecutableNode.asText())) {
            process.setExecutable(
                JsonConverterUtil.getPropertyValueAsBoolean("process_executable", modelNode));
        }
        JsonNode bosVersion = JsonConverterUtil.getProperty("bosVersion", modelNode);
        if (bosVersion != null) {
            process.setBosVersion(bosVersion.asText());
        }

        // 流程消息
        BpmnJsonConverterUtil.convertJsonToMessages(modelNode, bpmnModel);

        // 异常情况处理规则
        BpmnJsonConverterUtil.convertJsonToBillExceptionOperation(modelNode, process, bpmnModel);

        // 流程监听器
        BpmnJsonConverterUtil.convertJsonToListeners(modelNode, process, false);

        // 事件类型的监听器
        JsonNode eventListenersNode = BpmnJsonConverterUtil.getProperty("eventlisteners",
            modelNode);
        // The listener property may arrive as text; the listeners themselves are read from its
        // eventListeners child.
        if (eventListenersNode != null) {
            eventListenersNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(eventListenersNode);
            BpmnJsonConverterUtil.parseEventListeners(eventListenersNode.get("eventListeners"), process);
        }
        if (modelNode.get(PROPERTIES) != null) {
            // Data Properties
            JsonNode processDataPropertiesNode = modelNode.get(PROPERTIES)
                .get("dataproperties");
            // Data objects are stored both as the process's data objects and among its flow
            // elements.
            if (processDataPropertiesNode != null) {
                List<ValuedDataObject> dataObjects = BpmnJsonConverterUtil
                    .convertJsonToDataProperties(processDataPropertiesNode, process);
                process.setDataObjects(dataObjects);
                process.getFlowElements().addAll(dataObjects);
            }
        }

        // 流程动态控制
        JsonNode processControl = BpmnJsonConverterUtil.getProperty("control", modelNode);
        // A control object takes precedence over the older top-level isSetNextAssignee and
        // processMode properties, which are read only when control is absent.
        if (processControl != null) {
            if (processControl.get("isSetNextAssignee") != null) {
                process.setNextAssignee(
                    processControl.get("isSetNextAssignee").asBoolean());
            }
            if (processControl.get("processMode") != null) {
                process.setProcessMode(processControl.get("processMode").asText());
            }
        } else { // 兼容老版本的流程控制参数
            if (BpmnJsonConverterUtil.getProperty("isSetNextAssignee",
                modelNode) != null) {
                process.setNextAssignee(BpmnJsonConverterUtil
                    .getProperty("isSetNextAssignee", modelNode).asBoolean());
            }
            if (BpmnJsonConverterUtil.getProperty("processMode", modelNode) != null) {
                process.setProcessMode(BpmnJsonConverterUtil
                    .getProperty("processMode", modelNode).asText());
            }
        }

        // 全局变量
        JsonNode processVariableGroup = BpmnJsonConverterUtil.getProperty("variableGroup",
            modelNode);
        // Variables are read only when the variableGroup property has a variables child.
        if (processVariableGroup != null) {
            JsonNode processVariables = processVariableGroup.get("variables");
            if (processVariables != null) {
                List<Variable> variables = BpmnJsonConverterUtil.convertJsonToVariables(processVariables, process);
                process.setVariables(variables);
            }
        }
        // 先设置一个默认的节点宏
        process.setMacros(
            BpmnModelUtil.loadDefaultNodeMacro(process, process.getProcessType(), "Diagram"));

        // A non-null after-audit model is also registered as a base data record on the process,
        // keyed afterAudit.
        if (modelNode.get(PROPERTIES) != null) {
            AfterAuditModel model = BpmnJsonConverterUtil.converJsonToAfterAuditModel(
                modelNode.get(PROPERTIES).get(AFTERAUDIT));
            process.setAfterAudit(model);
            BaseDataRecord baseDataRecord;
            if (null != model) {
                baseDataRecord = new BaseDataRecord();
                baseDataRecord.setBaseData(model);
                baseDataRecord.setFlowElement(process);
                baseDataRecord.setKey(AFTERAUDIT);
                process.addBaseDataRecord(baseDataRecord);
            }
        }
    }

    /**
     * ActivityProcessor callback: converts each shape through the converter for its stencil id,
     * passing this object so container converters can recurse back. A stencil id with no converter
     * is treated as an extended node type and resolved to the stencil type it inherits.
     */
    @Override
    public void processJsonElements(JsonNode shapesArrayNode, JsonNode modelNode, BaseElement parentElement,
        Map<String, JsonNode> shapeMap, BpmnModel bpmnModel) {
        for (JsonNode shapeNode : shapesArrayNode) {
            String stencilId = BpmnJsonConverterUtil.getStencilId(shapeNode);
            Class<? extends BaseBpmnJsonConverter> converter = convertersToBpmnMap.get(stencilId);
            try {
                if (converter == null) {
                    log.info(stencilId + " 是扩展的模型中的节点，找它继承节点的转换器...");
                    converter = convertersToBpmnMap.get(ModelConfigUtil.getExtendNodeInheritStencilType(stencilId));
                }
                // When even the inherited type has no converter, a WFException is thrown; the
                // catch below logs it and wraps it again with the model-convert code.
                if (converter == null) {
                    throw new WFException(String.format(
                        ResManager.loadKDString("未找到“%s”节点的转换器。", "BpmnJsonConverter_1", "bos-wf-engine",
                            new Object[] {}),
                        stencilId));
                }
                BaseBpmnJsonConverter converterInstance = converter.newInstance();
                converterInstance.convertToBpmnModel(shapeNode, modelNode, this, parentElement, shapeMap, bpmnModel);
            } catch (Exception e) {
                log.error(
                    String.format("Error converting {%s},exception is {%s}",
                        BpmnJsonConverterUtil.getStencilId(shapeNode),
                        WfUtils.getExceptionStacktrace(e)),
                    e);
                throw new WFException(e, WFErrorCode.modelConvertError(), e.getMessage());
            }
        }
    }

    /**
     * parse the addSign JSON node to BPMN model (the dynamic addSign)
     * 
     * @param elemType
     *            addSign flow node stencilID
     * @param extProps
     *            addSign flow node extProps
     * @param flowElement
     *            parentElement
     * @param dynProcess
     *            dynamic process node
     */
    public void parseAddSignFlowJsonNode(String elemType, Map<String, Object> extProps,
        FlowElement flowElement, kd.bos.workflow.bpmn.model.Process dynProcess) {
        // Converts add-sign extended properties into an existing flow element. The converter
        // lookup uses the same extended-type fallback as processJsonElements. Any failure is
        // rethrown as a WFException with the free-flow parse error code.
        try {
            Class<? extends BaseBpmnJsonConverter> converter = convertersToBpmnMap.get(elemType);
            if (converter == null) {
                log.info(elemType + " 是扩展的模型中的节点，找它继承节点的转换器...");
                converter = convertersToBpmnMap.get(ModelConfigUtil.getExtendNodeInheritStencilType(elemType));
            }
            BaseBpmnJsonConverter converterInstance = converter.newInstance();
            // get the extProps json node
            if (!(extProps == null || extProps.isEmpty())) {
                // wrap the extProps into properties
                Map<String, Object> extPropsMap = new HashMap<>();
                extPropsMap.put(EXTPROPS, extProps);

                ObjectMapper mapper = new ObjectMapper();
                // Example: extProps holding a with value 1 becomes a Jackson tree with a single
                // extProps field that contains a=1. It is parsed with the flow element given as
                // both target arguments.
                JsonNode jsonNode = mapper.convertValue(extPropsMap, JsonNode.class);
                converterInstance.parseJsonNode(null, jsonNode, flowElement, flowElement, dynProcess, null);
            }

        } catch (Exception e) {
            log.error(String.format("convert addsignFlowJsonError,exception is {%s}",
                WfUtils.getExceptionStacktrace(e)), e);
            throw new WFException(e, WFErrorCode.parseFreeFlowProcessError(), e.getMessage());
        }
    }


    /**
     * parse the Free Flow JSON node to BPMN model (the dynamic flow )
     * 
     * @param elemType
     *            free flow node stencilID
     * @param elementNode
     *            free flow node JSON
     * @param flowElement
     *            parentElement
     * @param dynProcess
     *            dynamic process node
     */
    public void parseFreeFlowJsonNode(String elemType, JsonNode elementNode, FlowElement flowElement,
        kd.bos.workflow.bpmn.model.Process dynProcess) {
        // Parses a free-flow node into an existing flow element. elementNode must be an
        // ObjectNode, because the cast is needed to hide nextNodes while parsing.
        try {
            Class<? extends BaseBpmnJsonConverter> converter = convertersToBpmnMap.get(elemType);
            if (converter == null) {
                log.info(elemType + " 是扩展的模型中的节点，找它继承节点的转换器...");
                converter = convertersToBpmnMap.get(ModelConfigUtil.getExtendNodeInheritStencilType(elemType));
            }
            BaseBpmnJsonConverter converterInstance = converter.newInstance();

            // 去除NextNodes
            ObjectNode tmp = (ObjectNode) elementNode;
            JsonNode nextNodes = tmp.get("nextNodes");
            // nextNodes is taken out so the converter never sees it, and is put back once parsing
            // succeeds. If parsing throws, the WFException propagates without putting it back.
            tmp.remove("nextNodes");
            // Condition expressions are written into the node before parsing, so the converter
            // reads the generated expression fields.
            parseConditionRuleExpression(elemType, elementNode, flowElement);
            converterInstance.parseJsonNode(null, elementNode, flowElement, flowElement, dynProcess, null);
            // 兼容老版本自由流中的extProps
            JsonNode extProps = elementNode.get(EXTPROPS);
            // Extended properties nested under extProps are parsed a second time into the same
            // element when that object is non-empty.
            if (extProps != null && extProps.size() > 0) {
                converterInstance.parseJsonNode(null, extProps, flowElement, flowElement, dynProcess, null);
            }
            if (nextNodes != null) {
                // 恢复NexrNodes
                tmp.put("nextNodes", nextNodes);
            }
        } catch (Exception e) {
            log.error(String.format("convert freeFlowJsonError,exception is {%s}",
                WfUtils.getExceptionStacktrace(e)), e);
            throw new WFException(e, WFErrorCode.parseFreeFlowProcessError(), e.getMessage());
        }
    }

    /**
     * 根据规则组件内容生成表达式并赋值
     * 
     * @param elemType
     *            stencilId
     * @param elementNode
     *            FlowNode elementNode
     * @param flowElement
     *            FlowNode
     */
    private void parseConditionRuleExpression(String elemType, JsonNode elementNode, FlowElement flowElement) {

        // Fills in expression fields for free-flow nodes. For user tasks it does so for
        // skipCondition and for autoAudit's autoAuditCondition; for sequence flows it does so for
        // conditionalRule. Each non-empty entryentity array is converted and written back as an
        // expression sibling. Other element types are left unchanged.
        if (flowElement instanceof UserTask) {
            JsonNode skipCondition = elementNode.get("skipCondition");
            // size counts an object node's fields, so an empty object or a missing node is
            // skipped. entryentity must be an array, given the cast below.
            if (skipCondition != null && skipCondition.size() > 0) {
                JsonNode conditions = skipCondition.get("entryentity");
                if (conditions != null && conditions.size() > 0) {
                    String expression = ConditionalRuleHelper
                        .getConditionExpression((ArrayNode) conditions);
                    ((ObjectNode) skipCondition).put("expression", expression);
                }
            }

            JsonNode autoAudit = elementNode.get("autoAudit");
            if (autoAudit != null && autoAudit.size() > 0) {
                JsonNode autoAuditCondition = autoAudit.get("autoAuditCondition");
                if (autoAuditCondition != null && autoAuditCondition.size() > 0) {
                    JsonNode conditions = autoAuditCondition.get("entryentity");
                    if (conditions != null && conditions.size() > 0) {
                        String expression = ConditionalRuleHelper
                            .getConditionExpression((ArrayNode) conditions);
                        ((ObjectNode) autoAuditCondition).put("expression", expression);
                    }
                }
            }

        } else if (flowElement instanceof SequenceFlow) {
            JsonNode conditionalRule = elementNode.get("conditionalRule");
            if (conditionalRule != null && conditionalRule.size() > 0) {
                JsonNode conditions = conditionalRule.get("entryentity");
                if (conditions != null && conditions.size() > 0) {
                    String expression = ConditionalRuleHelper
                        .getConditionExpression((ArrayNode) conditions);
                    ((ObjectNode) conditionalRule).put("expression", expression);
                }
            }
        }
    }

    /**
     * Maps each direct child's id to the subprocess containing it. A nested subprocess's id maps
     * to the outer one, and its children map to itself. Example: s1 containing t1 and s2, with s2
     * containing t2, gives t1→s1, s2→s1, t2→s2.
     */
    private void fillSubShapes(Map<String, SubProcess> subShapesMap, SubProcess subProcess) {
        for (FlowElement flowElement : subProcess.getFlowElements()) {
            if (flowElement instanceof SubProcess) {
                SubProcess childSubProcess = ((SubProcess) flowElement);
                subShapesMap.put(childSubProcess.getId(), subProcess);
                fillSubShapes(subShapesMap, childSubProcess);
            } else {
                subShapesMap.put(flowElement.getId(), subProcess);
            }
        }

    }

    /**
     * Links sequence flows to their source and target within the same container and attaches
     * boundary events. It adds signals and messages that events reference but the model lacks, and
     * collects the gateway-order data. It recurses into subprocesses with each subprocess as the
     * container.
     */
    private void postProcessElements(FlowElementsContainer parentContainer,
        Collection<FlowElement> flowElementList,
        Map<String, JsonNode> edgeMap, BpmnModel bpmnModel,
        Map<String, FlowWithContainer> allFlowMap,
        List<Gateway> gatewayWithOrderList) {
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof Event) {
                Event event = (Event) flowElement;

                if (CollectionUtils.isNotEmpty(event.getEventDefinitions())) {
                    // Only the first event definition is inspected. A boundary event is also an
                    // Event, so it passes through this block as well as the attach step below.
                    EventDefinition eventDef = event.getEventDefinitions().get(0);
                    if (eventDef instanceof SignalEventDefinition) {
                        SignalEventDefinition signalEventDef = (SignalEventDefinition) eventDef;
                        if (StringUtils.isNotEmpty(signalEventDef.getSignalRef())) {
                            // A referenced signal that is not defined is added using the reference
                            // as both its id and its name.
                            if (bpmnModel.getSignal(signalEventDef.getSignalRef()) == null) {
                                // the signal is defined in the event itself
                                bpmnModel.addSignal(new Signal(signalEventDef.getSignalRef(), signalEventDef.getSignalRef()));
                            }
                        }
                    } else if (eventDef instanceof MessageEventDefinition) {
                        MessageEventDefinition messageEventDef = (MessageEventDefinition) eventDef;
                        if (StringUtils.isNotEmpty(messageEventDef.getMessageRef())) {
                            // Likewise, a missing message is added with the reference as both its
                            // id and its name, and null for the last argument.
                            if (bpmnModel.getMessage(messageEventDef.getMessageRef()) == null) {
                                // the message is defined in the event itself
                                bpmnModel.addMessage(new Message(messageEventDef.getMessageRef(), messageEventDef.getMessageRef(), null));
                            }
                        }
                    }
                }
            }

            if (flowElement instanceof BoundaryEvent) {
                BoundaryEvent boundaryEvent = (BoundaryEvent) flowElement;
                // The attached activity is searched in this container and, recursively, in nested
                // subprocesses. A miss only logs a warning and leaves the event unattached.
                Activity activity = retrieveAttachedRefObject(boundaryEvent.getAttachedToRefId(),
                    parentContainer.getFlowElements());
                if (activity != null) {
                    boundaryEvent.setAttachedToRef(activity);
                    activity.getBoundaryEvents().add(boundaryEvent);
                } else {
                    log.warn("Boundary event " + boundaryEvent.getId() + " is not attached to any activity");
                }

            } else if (flowElement instanceof Gateway) {
                // remember gateways whose outgoing flows have an editor order
                if (flowElement.getExtensionElements().containsKey(EDITOR_FLOW_ORDER)) {
                    // Only gateways that carry an editor flow order are collected for the
                    // reordering step in convertToBpmnModel.
                    gatewayWithOrderList.add((Gateway) flowElement);
                }

            } else if (flowElement instanceof SubProcess) {
                // call recursively to move BoundaryEvents to SubProcess if necessary
                SubProcess subProcess = (SubProcess) flowElement;
                postProcessElements(subProcess, subProcess.getFlowElements(), edgeMap, bpmnModel, allFlowMap, gatewayWithOrderList);

            } else if (flowElement instanceof SequenceFlow) {
                SequenceFlow sequenceFlow = (SequenceFlow) flowElement;

                // Only a flow whose source is a FlowNode is registered for reordering and gets a
                // default-flow check. Its editor resource id extension is consumed here, and the
                // first value becomes its allFlowMap key.
                FlowElement sourceFlowElement = parentContainer.getFlowElement(sequenceFlow.getSourceRef());
                if (sourceFlowElement instanceof FlowNode) {
                    sequenceFlow.setSourceFlowElement(sourceFlowElement);
                    FlowWithContainer flowWithContainer = new FlowWithContainer(sequenceFlow, parentContainer);
                    List<ExtensionElement> editorResourceId =
                        sequenceFlow.getExtensionElements().remove("EDITOR_RESOURCEID");
                    if (!(editorResourceId == null || editorResourceId.isEmpty())) {
                        allFlowMap.put(editorResourceId.get(0).getElementText(), flowWithContainer);
                    }
                    ((FlowNode) sourceFlowElement).getOutgoingFlows().add(sequenceFlow);

                    // edgeMap is keyed by element id, so this finds the edge JSON when the flow's
                    // id matches; a set default flag makes the flow its source's default flow.
                    JsonNode edgeNode = edgeMap.get(sequenceFlow.getId());
                    if (edgeNode != null) {
                        boolean isDefault = JsonConverterUtil.getPropertyValueAsBoolean(PROPERTY_SEQUENCEFLOW_DEFAULT, edgeNode);
                        if (isDefault && (sourceFlowElement instanceof FlowNode)) {
                            ((FlowNode) sourceFlowElement).setDefaultFlow(sequenceFlow.getId());
                        }
                    }
                }
                // The target is linked independently of the source, so a flow with an unresolved
                // source still gets its target's incoming link.
                FlowElement targetFlowElement = parentContainer.getFlowElement(sequenceFlow.getTargetRef());
                if (targetFlowElement instanceof FlowNode) {
                    sequenceFlow.setTargetFlowElement(targetFlowElement);

                    ((FlowNode) targetFlowElement).getIncomingFlows().add(sequenceFlow);
                }
            }
        }
    }

    /**
     * Depth-first search by id through the elements and nested subprocesses; the first match wins.
     * An empty id returns null. The matching element is treated as an Activity.
     */
    private Activity retrieveAttachedRefObject(String attachedToRefId, Collection<FlowElement> flowElementList) {
        Activity activity = null;
        if (StringUtils.isNotEmpty(attachedToRefId)) {
            for (FlowElement flowElement : flowElementList) {
                if (attachedToRefId.equals(flowElement.getId())) {

                    activity = (Activity) flowElement;

                    break;
                } else if (flowElement instanceof SubProcess) {

                    SubProcess subProcess = (SubProcess) flowElement;
                    Activity retrievedActivity = retrieveAttachedRefObject(attachedToRefId, subProcess.getFlowElements());
                    if (retrievedActivity != null) {
                        activity = retrievedActivity;
                        break;
                    }

                }
            }
        }

        return activity;
    }

    /**
     * parse the DI sequence for all shapes
     * 
     * @param objectNode
     * @param parentX
     * @param parentY
     * @param shapeMap
     * @param sourceRefMap
     * @param bpmnModel
     */
    private void readShapeDI(JsonNode objectNode, double parentX, double parentY, Map<String, JsonNode> shapeMap,
        Map<String, JsonNode> sourceRefMap, BpmnModel bpmnModel) {
        if (objectNode.get(EDITOR_CHILD_SHAPES) != null) {
            for (JsonNode jsonChildNode : objectNode.get(EDITOR_CHILD_SHAPES)) {
                String stencilId = BpmnJsonConverterUtil.getStencilId(jsonChildNode);
                if ("SequenceFlow".equals(stencilId)) {
                    continue;
                }
                GraphicInfo graphicInfo = new GraphicInfo();
                JsonNode boundsNode = jsonChildNode.get(EDITOR_BOUNDS);
                // Example: upperLeft (100,40) and lowerRight (200,120) give x 100, y 40, width
                // 100, height 80. Missing or empty bounds leave a default GraphicInfo.
                if ((boundsNode != null) && !boundsNode.isEmpty()) {
                    ObjectNode upperLeftNode = (ObjectNode) boundsNode.get("upperLeft");
                    graphicInfo.setX(upperLeftNode.get("x").asDouble());
                    graphicInfo.setY(upperLeftNode.get("y").asDouble());
                    ObjectNode lowerRightNode = (ObjectNode) boundsNode.get("lowerRight");
                    graphicInfo.setWidth(lowerRightNode.get("x").asDouble() - graphicInfo.getX());
                    graphicInfo.setHeight(lowerRightNode.get("y").asDouble() - graphicInfo.getY());
                    JsonNode relativeNode = boundsNode.get("relative");
                    if (relativeNode != null) {
                        graphicInfo.setRelative(relativeNode.asBoolean());
                    }
                    ObjectNode offsetNode = (ObjectNode) boundsNode.get("offset");
                    if (offsetNode != null) {
                        GraphicOffset offset = new GraphicOffset(offsetNode.get("x").asDouble(),
                            offsetNode.get("y").asDouble());
                        graphicInfo.setOffset(offset);
                    }
                }

                // A shape without an id is neither recorded nor mapped, but its children are still
                // visited. Layout is keyed by element id, and shapeMap by shape id.
                JsonNode resourceId = jsonChildNode.get(EDITOR_SHAPE_ID);
                if (resourceId != null) {
                    String childShapeId = resourceId.asText();
                    bpmnModel.addGraphicInfo(BpmnJsonConverterUtil.getElementId(jsonChildNode), graphicInfo);
                    shapeMap.put(childShapeId, jsonChildNode);
                }

                // Every edge listed as outgoing maps back to this shape, which is how an edge's
                // source shape is found later.
                ArrayNode outgoingNode = (ArrayNode) jsonChildNode.get(OUTGOING);
                if ((outgoingNode != null) && (outgoingNode.size() > 0)) {
                    for (JsonNode outgoingChildNode : outgoingNode) {
                        JsonNode resourceNode = outgoingChildNode.get(EDITOR_SHAPE_ID);
                        if (resourceNode != null) {
                            sourceRefMap.put(resourceNode.asText(), jsonChildNode);
                        }
                    }
                }
                readShapeDI(jsonChildNode, graphicInfo.getX(), graphicInfo.getY(), shapeMap, sourceRefMap, bpmnModel);
            } // the DI for all shapes is now set
        }
    }

    /**
     * The root bounds become the model location. When they are missing, an empty GraphicInfo is
     * still set, so the location is never null after reading.
     */
    private void readModelDI(JsonNode objectNode, BpmnModel bpmnModel) {
        GraphicInfo graphicInfo = new GraphicInfo();
        JsonNode boundsNode = objectNode.get(EDITOR_BOUNDS);
        if (boundsNode != null) {
            ObjectNode upperLeftNode = (ObjectNode) boundsNode.get("upperLeft");
            graphicInfo.setX(upperLeftNode.get("x").asDouble());
            graphicInfo.setY(upperLeftNode.get("y").asDouble());
            ObjectNode lowerRightNode = (ObjectNode) boundsNode.get("lowerRight");
            graphicInfo.setWidth(lowerRightNode.get("x").asDouble() - graphicInfo.getX());
            graphicInfo.setHeight(lowerRightNode.get("y").asDouble() - graphicInfo.getY());
        }
        bpmnModel.setLocation(graphicInfo);
    }

    /**
     * Recurses only into subprocess, pool and lane shapes, and collects sequence flows and
     * associations by element id. An edge with a target records its source shape (found through
     * its outgoing link) and its target shape; either may be null. Edges without a target are kept
     * in edgeMap but have no pair.
     */
    private void filterAllEdges(JsonNode objectNode, Map<String, JsonNode> edgeMap,
        Map<String, List<JsonNode>> sourceAndTargetMap,
        Map<String, JsonNode> shapeMap, Map<String, JsonNode> sourceRefMap) {
        if (objectNode.get(EDITOR_CHILD_SHAPES) != null) {
            for (JsonNode jsonChildNode : objectNode.get(EDITOR_CHILD_SHAPES)) {
                ObjectNode childNode = (ObjectNode) jsonChildNode;
                String stencilId = BpmnJsonConverterUtil.getStencilId(childNode);
                if (("SubProcess".equals(stencilId)) || ("Pool".equals(stencilId)) || ("Lane".equals(stencilId))) {
                    filterAllEdges(childNode, edgeMap, sourceAndTargetMap, shapeMap, sourceRefMap);
                } else if ("SequenceFlow".equals(stencilId) || ("Association".equals(stencilId))) {
                    String childEdgeId = BpmnJsonConverterUtil.getElementId(childNode);
                    JsonNode targetNode = childNode.get(EDITOR_TARGET);
                    if ((targetNode != null) && !targetNode.isNull() && targetNode.has(EDITOR_SHAPE_ID)) {
                        String targetRefId = targetNode.get(EDITOR_SHAPE_ID).asText();
                        List<JsonNode> sourceAndTargetList = new ArrayList<JsonNode>();
                        sourceAndTargetList.add(sourceRefMap.get(childNode.get(EDITOR_SHAPE_ID).asText()));
                        sourceAndTargetList.add(shapeMap.get(targetRefId));
                        sourceAndTargetMap.put(childEdgeId, sourceAndTargetList);
                    }
                    edgeMap.put(childEdgeId, childNode);
                }
            }
        }
    }

    /**
     * parse the DI sequence for all edges
     * 
     */
    private void readEdgeDI(Map<String, JsonNode> edgeMap, Map<String, List<JsonNode>> sourceAndTargetMap,
        BpmnModel bpmnModel) {
        for (Map.Entry<String, JsonNode> entry : edgeMap.entrySet()) {
            String edgeId = entry.getKey();
            JsonNode edgeNode = entry.getValue();
            JsonNode dockersNode = edgeNode.get(EDITOR_DOCKERS);
            if (dockersNode != null) {
                List<GraphicInfo> graphicInfoList = new ArrayList<GraphicInfo>();
                Iterator<JsonNode> iterator = dockersNode.iterator();
                JsonNode jsonNode = null;
                while (iterator.hasNext()) {
                    jsonNode = iterator.next();
                    graphicInfoList.add(createGraphicInfo(jsonNode.get("x").asDouble(), jsonNode.get("y").asDouble()));
                }
                JsonNode boundsNode = edgeNode.get(EDITOR_BOUNDS);
                if ((boundsNode != null) && (boundsNode.size() > 0)) {
                    ObjectNode upperLeftNode = ((ObjectNode) boundsNode.get("upperLeft"));
                    if (upperLeftNode != null) {
                        GraphicInfo sourcePoint = new GraphicInfo();
                        sourcePoint.setX(upperLeftNode.get("x").asDouble());
                        sourcePoint.setY(upperLeftNode.get("y").asDouble());
                        sourcePoint.setTerminalPointType("sourcePoint");
                        graphicInfoList.add(sourcePoint);
                    }
                    ObjectNode lowerRightNode = ((ObjectNode) boundsNode.get("lowerRight"));
                    if (lowerRightNode != null) {
                        GraphicInfo targetPoint = new GraphicInfo();
                        targetPoint.setX(lowerRightNode.get("x").asDouble());
                        targetPoint.setY(lowerRightNode.get("y").asDouble());
                        targetPoint.setTerminalPointType("targetPoint");
                        graphicInfoList.add(targetPoint);
                    }
                }
                bpmnModel.addFlowGraphicInfoList(edgeId, graphicInfoList);
            }
        }
    }

    /**
     * Builds a point-only GraphicInfo for one edge docker.
     */
    private GraphicInfo createGraphicInfo(double x, double y) {
        GraphicInfo graphicInfo = new GraphicInfo();
        graphicInfo.setX(x);
        graphicInfo.setY(y);
        return graphicInfo;
    }

    // Helper class for adding order
    static class FlowWithContainer {
        /**
         * The flow and the container it was found in, kept together so reordering removes and
         * re-adds it in the right container.
         */
        protected SequenceFlow sequenceFlow;
        protected FlowElementsContainer flowContainer;

        public FlowWithContainer(SequenceFlow sequenceFlow, FlowElementsContainer flowContainer) {
            this.sequenceFlow = sequenceFlow;
            this.flowContainer = flowContainer;
        }

        public SequenceFlow getSequenceFlow() {
            return sequenceFlow;
        }

        public void setSequenceFlow(SequenceFlow sequenceFlow) {
            this.sequenceFlow = sequenceFlow;
        }

        public FlowElementsContainer getFlowContainer() {
            return flowContainer;
        }

        public void setFlowContainer(FlowElementsContainer flowContainer) {
            this.flowContainer = flowContainer;
        }
    }

    /**
     * The first user task keeps its own next-person setting. Only when it has none does it receive
     * a clone of the process's setting rather than the process's own instance; nothing changes
     * when neither has one.
     */
    private void setAllowNextPersonSettingModel(kd.bos.workflow.bpmn.model.Process process) {
        UserTask userTask = BpmnModelUtil.getFirstUserTask(process);
        if (null != userTask) {
            AllowNextPersonSettingModel allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
            if (null == allowNextPersonSettingModel && null != process) {
                allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
                if(null != allowNextPersonSettingModel){
                    userTask.setAllowNextPersonSettingModel(allowNextPersonSettingModel.clone());
                }
            }
        }
    }

}
