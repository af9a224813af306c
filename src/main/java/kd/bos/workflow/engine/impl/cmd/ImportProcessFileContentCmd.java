/*
 * Imports a process exported as DCXML text, either a deployable model or an exported scheme, and
 * reports the outcome in a map. execute checks the content for a "<DeployModel>" or
 * "<ExportScheme>" marker and sends it to the matching import path. Each path deserializes the
 * content and checks the first entry's type against processType. It then picks create or overwrite
 * by counting stored records with the same key, and delegates to DeployModelCmd or
 * ImportSchemeCmd. When forceNew is true, parsing first swaps the process key for a freshly
 * generated number and the key lookup is skipped, so the import always creates. The map holds
 * "success", plus "modelId" on success or "message" on failure.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;

public class ImportProcessFileContentCmd implements Command<Map<String, Object>> {

    private String content;
    private String processType;
    /**
     * Stays null unless the three-argument constructor is used with processType NoCodeFlow; every
     * check goes through Boolean.TRUE.equals, so null behaves like false.
     */
    private Boolean forceNew;
    private Log log = LogFactory.getLog(getClass());

    private static final String KEY_MODELID = "modelId";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";

    public ImportProcessFileContentCmd(String content, String processType) {
        this.content = content;
        this.processType = processType;
    }

    public ImportProcessFileContentCmd(String content, String processType, boolean forceNew) {
        this(content , processType);
        // For any type other than NoCodeFlow the flag is dropped, so those imports still choose
        // between create and overwrite by key lookup.
        if (ModelType.NoCodeFlow.name().equals(processType)) {
            this.forceNew = forceNew;
        }
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Empty content fails at once with a localized message, before any parsing or logging.
        if (WfUtils.isEmpty(this.content)) {
            return failed(new HashMap<>(), getFileContentIsEmptyTip());
        }
        int length = this.content.length();
        // Only a prefix is logged: a 10,000-character file logs characters 0 to 254, and Math.min
        // keeps substring in range when the content is shorter than 255.
        log.debug(String.format("ImportProcessFileContent: %s", this.content.substring(0, Math.min(255, length))));
        // The model marker is tested first, so content holding both markers is imported as a
        // model.
        if (this.content.indexOf("<DeployModel>") > -1) {
            return importProcessModel(commandContext);
        } else if (this.content.indexOf("<ExportScheme>") > -1) {
            return importProcessScheme(commandContext);
        } else {
            log.debug("invalid content.");
        }
        // Content with neither marker returns an empty map, without the "success" key the other
        // paths set.
        return new HashMap<>();
    }

    // 导入流程模型定义。
    private Map<String, Object> importProcessModel(CommandContext commandContext) {
        Map<String, Object> ret = new HashMap<>();
        // success starts true; failed() later sets it to false and adds the message on this same
        // map.
        ret.put(KEY_SUCCESS, true);

        // 解析模型定义
        DeployModel deployModel = null;
        // A deserialization exception is logged and leaves deployModel null, which the check below
        // turns into the parse-failure result.
        try {
            deployModel = getDeployModelFromContent();
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        if (deployModel == null) {
            return failed(ret, getFileContentParsingFailedTip());
        }

        // 待导入的模型定义。
        List<DynamicObject> models = deployModel.getModels();
        // Only the first model's key, name and type drive the checks below, although
        // DeployModelCmd receives the whole deployModel.
        DynamicObject model = models.get(0);

        // 模型信息：编号、名称、类型。
        String processNumber = model.getString("key");
        String processName = model.getString("name");
        String type = model.getString("type");

        // 类型不一致时，导入失败。
        if (!type.equals(this.processType)) {
            return failed(ret, String.format(getInconsistentProcessTypesTip(), this.processType));
        }

        // 判断是新建还是覆盖。
        boolean isCover = false;
        // With forceNew the key was already replaced by a new number, so no lookup runs and the
        // model is created; otherwise any existing model with the same key (count > 0) makes this
        // an overwrite.
        if (!Boolean.TRUE.equals(forceNew)) {
            QFilter[] filters = new QFilter[] {
                    new QFilter("key", "=", processNumber)
            };
            long count = commandContext.getModelEntityManager().countByFilter("id", filters, false);
            isCover = count > 0;
        }

        try {
            // 更新或插入模型。
            Long modelId = new DeployModelCmd(deployModel , isCover).execute(commandContext);
            ret.put(KEY_MODELID, modelId);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            return failed(ret, String.format(getImportFailedTip(), processNumber, processName, e.getMessage()));
        }

        return ret;
    }

    // 根据文件内容，解析流程模型定义信息。
    // 可选：指定模型定义编号为无代码流程的流程编号。
    private DeployModel getDeployModelFromContent() {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        // The content is parsed once just to read the first model's key.
        DeployModel deployModel = (DeployModel) serializer.deserializeFromString(this.content, null);
        if (Boolean.TRUE.equals(this.forceNew)) {
            List<DynamicObject> models = deployModel.getModels();
            DynamicObject model = models.get(0);
            String processNumber = model.getString("key");
            String newProcNumber = getNoCodeProcNumber();
            // Every occurrence of the old key in the raw text is replaced before parsing again, so
            // all references to the key change together; String.replaceAll reads the key as a
            // regular expression.
            String newContent = this.content.replaceAll(processNumber, newProcNumber);
            deployModel = (DeployModel) serializer.deserializeFromString(newContent, null);
        }
        return deployModel;
    }

    // 根据文件内容，解析流程方案定义信息。
    // 可选：指定模型定义编号为无代码流程的流程编号。
    private ExportScheme getExportSchemeFromContent() {
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        // The same two-pass parse as for models, but the key comes from the first process
        // definition of the scheme.
        ExportScheme exportScheme = (ExportScheme) serializer.deserializeFromString(this.content, null);
        if (Boolean.TRUE.equals(this.forceNew)) {
            List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
            DynamicObject processDefinition = processDefinitions.get(0);
            String processNumber = processDefinition.getString("key");
            String newProcNumber = getNoCodeProcNumber();
            String newContent = this.content.replaceAll(processNumber, newProcNumber);
            exportScheme = (ExportScheme) serializer.deserializeFromString(newContent, null);
        }
        return exportScheme;
    }

    // 导入流程方案定义。
    private Map<String, Object> importProcessScheme(CommandContext commandContext) {
        Map<String, Object> ret = new HashMap<>();
        ret.put(KEY_SUCCESS, true);

        // 解析方案定义
        ExportScheme exportScheme = null;
        try {
            // A parse exception is logged and leaves exportScheme null, which becomes the
            // parse-failure result below.
            exportScheme = getExportSchemeFromContent();
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        if (exportScheme == null) {
            return failed(ret, getFileContentParsingFailedTip());
        }

        // 待导入的流程定义。
        List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
        DynamicObject processDefinition = processDefinitions.get(0);

        // 流程定义信息：编号、名称、类型。
        String processNumber = processDefinition.getString("key");
        String processName = processDefinition.getString("name");
        String type = processDefinition.getString("type");

        // 类型不一致时，导入失败。
        if (!type.equals(this.processType)) {
            return failed(ret, String.format(getInconsistentProcessTypesTip(), this.processType));
        }

        // NoCodeFlow turns off validation and, on creation, adds activation and the model-id
        // rewrite after the import.
        boolean isNoCodeFlow = ModelType.NoCodeFlow.name().equals(type);

        // 设置导入参数
        ImportSchemeParameter parameter = new ImportSchemeParameter();
        parameter.setName(processName);
        parameter.setNumber(processNumber);
        // The process number also serves as the file name for the import.
        parameter.setFilename(processNumber);
        parameter.setValidate(!isNoCodeFlow);

        // 判断是新建还是覆盖。
        boolean isCover = false;
        if (!Boolean.TRUE.equals(forceNew)) {
            QFilter[] filters = new QFilter[] {
                    new QFilter("key", "=", processNumber)
            };
            // The overwrite decision counts process definitions with this key, not models as the
            // model path does.
            long count = commandContext.getProcessDefinitionEntityManager().countByFilter("id", filters, false);
            isCover = count > 0;
        }
        ImportType importType = isCover ? ImportType.COVER : ImportType.CREATE;
        parameter.setImportType(importType);

        try{
            // 更新或插入流程定义
            Long modelId = null;
            // Which keys are read from the result depends on the case: "newModelId" and
            // "newProcDefId" when a NoCodeFlow is created, "modelId" otherwise.
            Map<String, Object> map = new ImportSchemeCmd(exportScheme, parameter).execute(commandContext);

            // 新建无代码流程时，要执行以下额外步骤。
            if (isNoCodeFlow && ImportType.CREATE == importType) {

                // 无代码流程新建时，会产生一个新的模型ID。
                // 模型产生后，需把模型资源内容中的旧模型ID替换为新模型ID。
                Long newModelId = (Long)map.get("newModelId");
                Long newProcDefId = (Long)map.get("newProcDefId");

                // The new process definition is activated right after import, before the model
                // resource is rewritten.
                new ActivateProcessDefinitionCmd(newProcDefId, null, null).execute(commandContext);

                if (ModelType.NoCodeFlow.name().equals(this.processType)) {
                    replaceModelIdInJson(commandContext, newModelId);
                }

                // The caller gets the id of the newly created model, not an id carried in the
                // file.
                modelId = newModelId;
            } else {
                modelId = (Long)map.get("modelId");
            }

            ret.put(KEY_MODELID, modelId);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            return failed(ret, String.format(getImportFailedTip(), processNumber, processName, e.getMessage()));
        }

        return ret;
    }

    // 无代码流程导入后，需要更新模型资源内容中的旧模型 ID，为新模型ID。
    private void replaceModelIdInJson(CommandContext commandContext, Long newModelId) {
        // 找到新产生的模型。
        ModelEntity newModel = commandContext.getModelEntityManager().findById(newModelId , "bpmnxmlid");
        if (newModel == null) {
            log.error("model is null.");
            return;
        }

        // 获取模型的资源。
        ResourceEntity modelResource = commandContext.getResourceEntityManager().findById(newModel.getResourceId());
        if (modelResource == null) {
            log.error(String.format("resource is null. %s", newModelId));
            return;
        }
        String data = modelResource.getData();
        if (WfUtils.isEmpty(data)) {
            log.error(String.format("resourceData is null. %s", newModelId));
            return;
        }

        // 若模型资源中的旧模型ID已是正确的,不需要替换。
        JSONObject json = JSON.parseObject(data);
        String resourceId = json.getString("resourceId");
        String newId = String.valueOf(newModelId);
        if (resourceId != null && !resourceId.equals(newId)) {
            modelResource.setData(data.replaceAll(resourceId, newId));
        }

        // 替换多语言资源内容中的模型ID。
        ILocaleString multiData = modelResource.getContent();
        // Each localized value gets the same replacement; entries whose value is null are not
        // copied into the new LocaleString, so they drop out.
        if (multiData != null && resourceId != null) {
            ILocaleString newMultiData = new LocaleString();
            for (Map.Entry<String, String> entry : multiData.entrySet()) {
                String value = entry.getValue();
                if (value != null) {
                    newMultiData.setItem(entry.getKey(), value.replaceAll(resourceId, newId));
                }
            }
            modelResource.setContent(newMultiData);
        }
    }

    /**
     * Mutates and returns the caller's map, so entries set before the failure stay in the result.
     */
    private Map<String, Object> failed(Map<String, Object> ret, String message) {
        ret.put(KEY_SUCCESS, false);
        ret.put(KEY_MESSAGE, message);
        return ret;
    }

    private String getNoCodeProcNumber() {
        // The number is "Proc_", today's date as yyyyMMdd and a long id from the "wf_model"
        // generator, e.g. id 123 gives "Proc_" + date + "_123".
        Long id = ORM.create().genLongId("wf_model");
        return String.format("Proc_%s_%s", new SimpleDateFormat("yyyyMMdd").format(new Date()), id);
    }

    private String getFileContentIsEmptyTip() {
        return ResManager.loadKDString("文件内容为空。", "ImportProcessFileContentCmd_1", "bos-wf-engine");
    }

    private String getFileContentParsingFailedTip() {
        return ResManager.loadKDString("文件内容解析失败。", "ImportProcessFileContentCmd_2", "bos-wf-engine");
    }

    private String getInconsistentProcessTypesTip() {
        // The %s placeholder receives the expected processType.
        return ResManager.loadKDString("流程类型不一致，导入的流程类型不是 %s。", "ImportProcessFileContentCmd_3", "bos-wf-engine");
    }

    private String getImportFailedTip() {
        // Positional arguments: 1 is the process number, 2 the name, 3 the exception message.
        return ResManager.loadKDString("导入流程 %1$s（%2$s）失败，原因：%3$s", "ImportProcessFileContentCmd_4", "bos-wf-engine");
    }
}
