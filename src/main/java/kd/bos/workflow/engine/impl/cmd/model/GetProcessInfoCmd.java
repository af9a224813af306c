/*
 * Resolves a deployed process definition and turns its stored model JSON into a WFProcess summary.
 * The command is built either from a process number with an optional version, or from a bill with
 * an optional operation. execute picks the matching lookup, loads the definition's resource and
 * hands both to getProcessInfo. getProcessInfo reads the top-level properties object of the
 * resource data and fills the summary through small helpers, each reading one part of that object,
 * with names resolved against the resource's multi-language data. A missing definition, or any
 * exception while building the summary, yields null instead of an error.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBillExceptionOp;
import kd.bos.workflow.engine.dynprocess.freeflow.WFListener;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFVariable;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 获得流程相关信息。
 */
public class GetProcessInfoCmd implements Command<WFProcess>, Serializable {

    private static final long serialVersionUID = -6136573379663911690L;

    /**
     * JSON key for the id entry, shared by the bill exception, listener and variable readers.
     */
    private static final String ID = "id";

    /**
     * 日志。
     */
    private transient Log log = LogFactory.getLog(this.getClass());

    /**
     * 流程标识。
     */
    private String number;

    /**
     * 流程版本。
     */
    private String version;

    /**
     * 单据。
     */
    private DynamicObject bill;

    /**
     * 单据操作。
     */
    private String operation;

    /**
     * Lookup by process number; an empty version or the literal "latest" selects the newest
     * deployed version.
     */
    public GetProcessInfoCmd(String number, String version) {
        this.number = number;
        this.version = version;
    }

    /**
     * Lookup by bill; an empty operation is replaced by "submit" when the definition is looked up.
     */
    public GetProcessInfoCmd(DynamicObject bill, String operation) {
        this.bill = bill;
        this.operation = operation;
    }

    /**
     * Throws only when both the number and the bill are absent. Returns null when no definition
     * matches or when building the summary throws.
     */
    @Override
    public WFProcess execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(this.number) && this.bill == null) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("参数流程编码(number)和单据信息(bill)不能同时为空。",
                    "GetProcessInfoCmd_1", "bos-wf-engine", new Object[0]));
        }

        ProcessDefinitionEntity processDefinition = null;
        // The number takes precedence: with both a number and a bill set, only the number-based
        // lookup runs and the bill is ignored.
        if (WfUtils.isNotEmpty(this.number)) {
            processDefinition = this.getProcessDefinition(commandContext, this.number, this.version);
        } else {
            processDefinition = this.getProcessDefinition(commandContext, this.bill, this.operation);
        }

        if (processDefinition == null) {
            return null;
        }

        // The model JSON is not held by the definition itself; it lives in a separate resource
        // entity referenced by the definition's resource id.
        ResourceEntity resource = commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
        // Exceptions from parsing or mapping, such as malformed data or a missing properties
        // object, are logged at warn level with their stack trace, so callers see null.
        try {
            return this.getProcessInfo(processDefinition, resource);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * 获得流程定义。
     * @param commandContext			命令上下文
     * @param number					流程编码
     * @param version					流程版本
     * @return ProcessDefinitionEntity	流程定义。
     */
    private ProcessDefinitionEntity getProcessDefinition(final CommandContext commandContext, String number,
                                                         String version) {
        // Any version other than empty or "latest" is passed through as given: "2" looks up that
        // version, while "latest" and "" both become null.
        if (WfUtils.isNotEmpty(version) && !"latest".equals(version)) {
            return BPMNUtil.findProcessDefinition(commandContext, number, version);
        } else {
            return BPMNUtil.findProcessDefinition(commandContext, number, null); // 版本为空，则使用最新版本。
        }
    }

    /**
     * 获得流程定义。
     * @param commandContext			命令上下文
     * @param bill						单据
     * @param operation					操作
     * @return ProcessDefinitionEntity	流程定义。
     */
    private ProcessDefinitionEntity getProcessDefinition(final CommandContext commandContext, DynamicObject bill,
                                                         String operation) {
        // With no operation given, the definition is looked up for the operation "submit".
        if (WfUtils.isEmpty(operation)) {
            operation = "submit";
        }
        return BPMNUtil.findProcessDefinition(commandContext, bill, operation);
    }

    /**
     * 获得流程相关信息。
     * @param procDef		流程定义
     * @param resource		流程模型文件
     * @return WFProcess	流程相关信息
     */
    private WFProcess getProcessInfo(ProcessDefinitionEntity procDef, ResourceEntity resource) {
        // The resource data is parsed as a JSON object, and every helper below reads from its
        // "properties" object.
        JSONObject datas = JSON.parseObject(resource.getData());
        JSONObject properties = datas.getJSONObject("properties");	// 流程节点属性
        // The multi-language data set comes from the same resource and is used only for the two
        // localized names.
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatasFromResource(resource);	// 多语言数据集。

        WFProcess process = new WFProcess();
        process.setNumber(procDef.getKey());
        process.setName(this.getProcessName(properties, multiLangDatas));
        process.setEntraBill(properties.getString("entraBill"));
        process.setEntraBillId(properties.getString("entraBillId"));
        process.setEntraBillName(this.getProcessEntraBillName(properties, multiLangDatas));
        process.setAutoAuditWhenSamePerson(properties.getBoolean("autoAuditWhenSamePerson"));
        process.setBillExceptionOp(this.getBillExceptionOp(properties));
        process.setExecutionListeners(this.getExecutionListeners(properties));
        process.setVariables(this.getVairables(properties));
        return process;
    }

    /**
     * 获得流程名称。
     * @param properties		流程节点属性
     * @param multiLangDatas	多语言数据集
     * @return LocaleString		流程名称
     */
    private LocaleString getProcessName(JSONObject properties, JSONObject multiLangDatas) {
        // Looks up the localized name at path "node_1.name" in the multi-language data, passing
        // the plain "name" property as the default value; the result is cast to LocaleString.
        String namePath = "node_1.name";
        String defaultValue = properties.getString("name");

        return (LocaleString) BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, namePath, defaultValue);
    }

    /**
     * 获得流程单据名称。
     * @param properties		流程节点属性
     * @param multiLangDatas	多语言数据集
     * @return LocaleString		流程单据名称
     */
    private LocaleString getProcessEntraBillName(JSONObject properties, JSONObject multiLangDatas) {
        // Same lookup as getProcessName, using the path "node_1.entraBillName" with the plain
        // "entraBillName" property as the default.
        String namePath = "node_1.entraBillName";
        String defaultValue = properties.getString("entraBillName");

        return (LocaleString) BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, namePath, defaultValue);
    }

    /**
     * 单据特殊情况提交或审批处理。
     * @param properties 	流程节点属性
     * @return List<WFBillExceptionOp>	单据发生异常时操作处理。
     */
    private List<WFBillExceptionOp> getBillExceptionOp(JSONObject properties) {
        // A missing or empty "billExceptionOp" array gives a new empty list, so callers never
        // receive null.
        JSONArray billExceptions = properties.getJSONArray("billExceptionOp");
        if (billExceptions == null || billExceptions.isEmpty()) {
            return new ArrayList<>();
        }

        int size = billExceptions.size();

        JSONObject billException = null;
        WFBillExceptionOp exceptionOp = null;
        List<WFBillExceptionOp> exceptionOps = new ArrayList<>(size);
        // Entries are mapped in array order, one WFBillExceptionOp per element. Only the id,
        // "oper" and "procaction" keys are copied; other keys are ignored.
        for (int i = 0; i < size; i++) {
            billException = billExceptions.getJSONObject(i);
            exceptionOp = new WFBillExceptionOp();
            exceptionOp.setId(billException.getString(ID));
            exceptionOp.setOper(billException.getString("oper"));
            exceptionOp.setProcaction(billException.getString("procaction"));
            exceptionOps.add(exceptionOp);
        }

        return exceptionOps;
    }

    /**
     * 流程执行监听器。
     * @param properties 	流程节点属性
     * @return List<WFListener>	流程执行监听器。
     */
    private List<WFListener> getExecutionListeners(JSONObject properties) {
        // Same empty handling as the bill exception list: with no "executionListeners" array, the
        // result is an empty list.
        JSONArray executionListeners = properties.getJSONArray("executionListeners");
        if (executionListeners == null || executionListeners.isEmpty()) {
            return new ArrayList<>();
        }

        int size = executionListeners.size();

        WFListener listener = null;
        JSONObject executionListener = null;
        List<WFListener> listeners = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            executionListener = executionListeners.getJSONObject(i);
            listener = new WFListener();
            listener.setId(executionListener.getString(ID));
            listener.setEvent(executionListener.getString("event"));
            listener.setImplementation(executionListener.getString("implementation"));
            // The JSON key is all lower case ("implementationtype") while the setter is camel
            // case; renaming either side breaks the mapping.
            listener.setImplementationType(executionListener.getString("implementationtype"));
            listeners.add(listener);
        }

        return listeners;
    }

    /**
     * 流程预定义变量。
     * @param properties 	流程节点属性
     * @return List<WFVariable>	流程预定义变量。
     */
    @SuppressWarnings("all")
    private List<WFVariable> getVairables(JSONObject properties) {
        // Variables are nested two levels deep, under "variableGroup" and then "variables". A
        // missing group, or a missing or empty array, gives an empty list.
        JSONObject variableGroup = properties.getJSONObject("variableGroup");
        if (variableGroup == null) {
            return new ArrayList<>();
        }

        JSONArray vars = variableGroup.getJSONArray("variables");
        if (vars == null || vars.isEmpty()) {
            return new ArrayList<>();
        }

        int size = vars.size();

        JSONObject var = null;
        WFVariable variable = null;
        List<WFVariable> variables = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            var = vars.getJSONObject(i);
            variable = new WFVariable();
            variable.setId(var.getString(ID));
            variable.setName(var.getString("name"));
            variable.setType(var.getString("type"));
            // The default value keeps its parsed JSON type only when it is Serializable, for
            // example the string "abc" or the number 10. A missing key yields null, which fails
            // the instanceof check and leaves the default unset.
            Object value = var.get("defaultvalue");
            if (value instanceof Serializable) {
                variable.setDefaultValue((Serializable) value);
            }
            variable.setDescription(var.getString("description"));
            variables.add(variable);
        }

        return variables;
    }

}
