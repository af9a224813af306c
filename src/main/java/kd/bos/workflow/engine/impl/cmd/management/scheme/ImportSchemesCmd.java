/*
 * Imports a batch of exported process schemes. Each parameter not marked DONOTHING is read back
 * into an ExportScheme with one shared DcxmlSerializer and handed to ImportSchemeCmd. The process
 * definition id that comes back is stored on the parameter. Validation errors are gathered for
 * COVER imports only, and an after-import event may be fired. A close listener is also registered
 * to run the node lifecycle import listeners once the command context closes. After the loop, one
 * operation log entry records the count and the names, and the gathered errors are returned.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

public class ImportSchemesCmd implements Command<List<ValidationError>> {

    /**
     * Also used by the close listeners, which run after execute has returned.
     */
    private Log log = LogFactory.getLog(getClass());
    private List<ImportSchemeParameter> parameters;
    /**
     * Null when the one-argument constructor is used; passed as is to the operation log call.
     */
    private String appId;

    public ImportSchemesCmd(List<ImportSchemeParameter> parameters) {
        this.parameters = parameters;
    }

    public ImportSchemesCmd(List<ImportSchemeParameter> parameters, String appId) {
        this.parameters = parameters;
        this.appId = appId;
    }

    @Override
    public List<ValidationError> execute(CommandContext commandContext) {
        // A null or empty parameter list is rejected before anything is deserialized or logged.
        if (this.parameters == null || this.parameters.isEmpty()) {
            throw new WFIllegalArgumentException(
                ResManager.loadKDString("导入方案所需参数“parameters”为空。", "ImportSchemesCmd_1", "bos-wf-engine", new Object[0]));
        }
        StringBuilder sb = new StringBuilder();
        ExportScheme exportScheme = null;
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        // The serializer is built once, with this setting, and reused for every parameter in the
        // batch.
        serializer.setColloctionIgnorePKValue(true);
        int count = 0;
        boolean isCover;
        // Errors from all COVER imports end up in this one list, which is returned even when
        // empty.
        List<ValidationError> processValidateResults = new ArrayList<ValidationError>();
        for (ImportSchemeParameter parameter : this.parameters) {
            // DONOTHING parameters are skipped entirely: they are not counted, not named in the
            // summary, and trigger no event or listener.
            if (ImportType.DONOTHING == parameter.getImportType()) {
                log.debug(String.format("%s 方案文件不导入", parameter.getFilename()));
                continue;
            }
            isCover = ImportType.COVER == parameter.getImportType();
            exportScheme = (ExportScheme)serializer.deserializeFromString(parameter.getSchemeContent(), null);
            Map<String, Object> validateInformation =
                new ImportSchemeCmd(exportScheme, parameter).execute(commandContext);
            Long processDefinitionId = null;
            // A null or empty map leaves processDefinitionId null and the parameter's id unset,
            // but the parameter is still counted and still gets its event and listener with a null
            // id.
            if (validateInformation != null && !validateInformation.isEmpty()) {
                processDefinitionId = (Long)validateInformation.get("procDefId");
                parameter.setProcessDefinitionId(processDefinitionId);
                if (isCover) {
                    Object validateObject = validateInformation.get("validateResults");
                    if (validateObject != null) {
                        // The value is read through toString as a JSON list of ValidationError
                        // objects.
                        List<ValidationError> validateResults =
                            SerializationUtils.fromJsonStringToList(validateObject.toString(), ValidationError.class);
                        processValidateResults.addAll(validateResults);
                    }
                }
            }
            // Each imported parameter adds text such as "Flow[F01] " to the summary.
            sb.append(parameter.getName()).append('[').append(parameter.getNumber()).append("] ");
            count++;
            // The event is fired only when the engine configuration enables the BEC event
            // dispatcher, and its JSON parameters carry the possibly null processDefinitionId.
            if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("processDefinitionId", processDefinitionId);
                new EventTriggerCmd(ModelEventTypeConstants.AFTER_IMPORT_SCHEME_EVENT, SerializationUtils.toJsonString(params))
                    .execute(commandContext);
            }
            // 执行导入完框架特性注册的监听器
            // 特性回调
            Long procDefId = processDefinitionId;
            // One listener is added per imported parameter and runs when the command context
            // closes, not here; the copied id above lets the anonymous class capture it. An
            // exception from the lifecycle listeners is logged instead of being thrown out of
            // closed.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
                @Override
                public void closed(CommandContext commandContext) {
                    try {
                        NodeLifecycleUtil.executeLifecycleImportSchemesListener(procDefId);
                    } catch (Exception e) {
                        log.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            });
        }
        // A single log entry covers the whole batch; four parameters with one DONOTHING give a
        // count of 3.
        WfUtils.addLogByAppId("wf_processdefinition",
            ResManager.loadKDString("导入流程及方案", "ImportSchemesCmd_2", "bos-wf-engine", new Object[0]),
            String.format(ResManager.loadKDString("共导入%1$s个流程(及方案)，详情：%2$s。", "ImportSchemesCmd_3", "bos-wf-engine", new Object[0]), count,
                sb.toString()), this.appId);
        // Holds only errors from COVER imports; other import types never add to it.
        return processValidateResults;
    }
}
