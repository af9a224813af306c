/*
 * Overrides chosen properties of one activity inside a running process instance and stores them as
 * a dynNodeProperty dynamic resource rather than changing the shared definition. Every requested
 * key must be in the fixed whitelist or in the configured allow list, or the command throws before
 * writing. For each language key, the node's JSON is merged with the new values: from the stored
 * resource if that language already has content, otherwise from the base flow element. Only values
 * that differ are written. If any language changed, the resource is updated or created and the
 * instance's BPMN model is rebuilt.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

/**
 * 修改bpmn模型元素属性信息
 */
public class UpdateBpmnModelPropertysCmd implements Command<Void> {

    /** 只有以下节点属性可以更新 **/
    private static Set<String> whiteList = new HashSet<>(10);
    static {
        // Keys are matched exactly against the inner map keys of params, dotted names included.
        whiteList.add("allowSendTodo");
        // 允许转交
        whiteList.add("allowTransfer");
        whiteList.add("allowCoordinate");
        // 抄送模式属性
        whiteList.add("circulateModel.circulateWhenMatch");
        // 多实例执行方式
        whiteList.add("countersigned");
        // 加签类型
        whiteList.add("dountersign.signType");
    }

    private Long procInstId;
    private String actId;
    /**
     * The outer key is a language code and the inner map goes from property name to new value;
     * checks and merging repeat per language.
     */
    private Map<String, Map<String, Object>> params;

    public UpdateBpmnModelPropertysCmd(Long procInstId, String actId, Map<String, Map<String, Object>> params) {
        this.procInstId = procInstId;
        this.actId = actId;
        this.params = params;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // 1.检查是否参数合法
        ExecutionEntity processExecution = commandContext.getExecutionEntityManager().findProcessInstanceById(procInstId);
        // No running process execution means the instance cannot be changed.
        if (processExecution == null) {
            throw new WFException(String.format("processExecution is null may have ended, procInstId=%s", procInstId));
        }

        // process
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(null, procInstId);
        if (process == null) {
            throw new WFException(String.format("process is null, procInstId=%s", procInstId));
        }

        // flow element
        FlowElement flowElement = process.getFlowElement(actId);
        if (flowElement == null) {
            throw new WFException(String.format("flowElement is null, procInstId=%s, actId=%s", procInstId, actId));
        }

        // property
        if (WfUtils.isEmptyForMap(params)) {
            // Empty params is a no-op, but only after instance, process and activity have been
            // validated.
            return null;
        }

        // 2.检查属性是否可以被修改
        Set<String> notAllowChangeProperties = new HashSet<>(10);
        // Collects keys outside the whitelist from every language; the Set removes repeats.
        for (Map<String, Object> param : params.values()) {
            for (String key : param.keySet()) {
                if (!whiteList.contains(key)) {
                    notAllowChangeProperties.add(key);
                }
            }
        }
        // 白名单之外的属性，再按配置项检查是否允许修改
        StringJoiner notAllowChangePropertiesStr = new StringJoiner(",");
        // The configuration is read only when some key falls outside the whitelist.
        if (WfUtils.isNotEmptyForCollection(notAllowChangeProperties)) {
            Set<String> allowChangeProperties = WfConfigurationUtil.getAllowChangeProperties();
            for (String property : notAllowChangeProperties) {
                if (!allowChangeProperties.contains(property)) {
                    notAllowChangePropertiesStr.add(property);
                }
            }
        }

        // Example: params {zh_CN: {allowTransfer: true, foo: 1}} with foo missing from the
        // configuration throws "properties[foo] is not allow change", and nothing is stored.
        if (notAllowChangePropertiesStr.length() > 0) {
            throw new WFException(String.format("properties[%s] is not allow change", notAllowChangePropertiesStr.toString()));
        }

        // 3.执行这个命令
        DynamicResourceEntityManager manager = commandContext.getDynamicResourceEntityManager();
        // The resource is looked up by instance, activity and type; its content holds one JSON
        // string per language.
        DynamicResourceEntity dynResource = manager.findByActivityIdAndType(procInstId, actId,
                "dynNodeProperty");

        ILocaleString content;
        if (dynResource != null) {
            content = dynResource.getContent();
        } else {
            content = new LocaleString();
        }

        boolean isChanged = false;
        for (Map.Entry<String, Map<String, Object>> param : params.entrySet()) {
            String lang = param.getKey();
            String newContent;
            // A language with no stored content starts from the deployed node. Later updates start
            // from that language's stored JSON, so earlier overrides are kept.
            if (WfUtils.isEmpty(content.get(lang))) {
                // 第一次更新属性内容，这个时候需要按照base节点内容处理
                newContent = initContent(lang, flowElement, null, param.getValue());
            } else {
                // 非第一次更新属性内容，需要按照old dyn节点属性处理
                newContent = initContent(lang, null, content.get(lang), param.getValue());
            }

            // 内容改变标志
            if (WfUtils.isNotEmpty(newContent)) {
                // A null result means no property differed, so that language keeps its old
                // content.
                content.setItem(lang, newContent);
                isChanged = true;
            }
        }

        // 无属性变更时不需要更新
        if (isChanged) {
            // An existing resource is updated in place; otherwise a new one is filled in and
            // inserted.
            if (dynResource != null) {
                // 更新
                dynResource.setContent(content);
                manager.update(dynResource);
            } else {
                // 新增
                dynResource = manager.create();
                dynResource.setContent(content);
                dynResource.setActivityId(actId);
                dynResource.setProcessInstanceId(procInstId);
                dynResource.setName("dyn." + process.getNumber() + ".bpmn20.json");
                dynResource.setType("dynNodeProperty");

                // 从历史流程实例取流程定义id
                HistoricProcessInstanceEntityManager hisProcessInstanceMgr =
                        commandContext.getHistoricProcessInstanceEntityManager();
                HistoricProcessInstanceEntity procInstance = hisProcessInstanceMgr.findById(procInstId, "processDefinitionId");
                // The definition id is set only when the historic instance is found.
                if (procInstance != null) {
                    dynResource.setProcessDefineId(procInstance.getProcessDefinitionId());
                }

                // After writing, the model is reloaded so the new properties take effect.
                manager.insert(dynResource);
            }

            // 4.清空缓存并重新加载模型
            clearCacheAndReload(commandContext, processExecution);
        }

        return null;
    }

    /**
     * Reads the old value from the base element when one is given, otherwise from the stored JSON
     * properties.
     */
    private Object getPropValue(FlowElement flowElement, JSONObject propertyJSON, String propName) {
        if (flowElement == null) {
            return propertyJSON.get(propName);
        } else {
            return flowElement.getPropertyValue(propName);
        }
    }

    /**
     * 初始化更新节点属性内容
     */
    private String initContent(String lang, FlowElement flowElement, String oldContent, Map<String, Object> params) {
        // On a first update this stays a fresh object, so only changed properties are stored. On
        // later updates it is replaced below by the stored property set, so new values are added
        // on top of earlier overrides.
        JSONObject newProperties = new JSONObject();
        String originalContent;
        if (flowElement != null) {
            // Wraps a clone of the element in a throwaway one-process model so the codec output
            // has the stored shape, with the node under childShapes. The clone keeps the live
            // element out of that model.
            BpmnModel newBpmnModel = new BpmnModel();
            kd.bos.workflow.bpmn.model.Process newProcess = new kd.bos.workflow.bpmn.model.Process();
            newBpmnModel.addProcess(newProcess);
            FlowElement newFlowElement = flowElement.clone();
            newProcess.addFlowElement(newFlowElement);
            originalContent = GraphCodecUtils.convertBpmnModelToJSON(newBpmnModel);
        } else {
            originalContent = oldContent;
        }

        JSONObject contentJSON = JSON.parseObject(originalContent);
        JSONArray childShapes = contentJSON.getJSONArray("childShapes");
        // Only the first shape is used; content written by this method holds exactly one node.
        JSONObject nodeJSON = childShapes.getJSONObject(0);
        JSONObject propertyJSON = nodeJSON.getJSONObject("properties");
        if (flowElement == null) {
            newProperties = propertyJSON;
        }

        for (Map.Entry<String, Object> param : params.entrySet()) {
            String propName = param.getKey();

            // 如果属性没有发生变化，则无需更新
            Object oldValue = getPropValue(flowElement, propertyJSON, propName);
            Object newValue = param.getValue();
            if (oldValue != null) {
                // A localized old value is compared in the language being updated.
                if (oldValue instanceof ILocaleString) {
                    oldValue = ((ILocaleString)oldValue).get(lang);
                }

                // Both sides are compared as strings. For example, old Boolean true and new "true"
                // count as equal and are skipped, while a null old value always counts as changed.
                if (String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                    continue;
                }
            }

            newProperties.put(propName, newValue);
        }

        // 没有有效属性更新
        if (WfUtils.isEmptyForMap(newProperties)) {
            // Null tells the caller this language needs no write.
            return null;
        }

        nodeJSON.put("properties", newProperties);
        // childShapes is rebuilt to hold just the updated node.
        childShapes.clear();
        childShapes.add(nodeJSON);
        contentJSON.put("childShapes", childShapes);

        return contentJSON.toJSONString();
    }

    private void clearCacheAndReload(CommandContext commandContext, ExecutionEntity processExecution) {
        // Rebuilds the instance's BPMN model through DynProcessProcessorHelper so the stored
        // overrides are applied.
        DynProcessProcessorHelper.updateBpmnModel(processExecution, commandContext);
    }

}
