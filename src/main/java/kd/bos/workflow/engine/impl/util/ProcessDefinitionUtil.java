/*
 * Every public lookup funnels into getBpmnModel with definition, scheme and instance ids, which
 * picks one cache entry by precedence. Each lookup runs through inCommand, so it works with or
 * without an active command. Scheme and instance entries are built on demand, parsed by the BPMN
 * deployer and stored in the one shared cache under their own id, so they stay as they are until
 * removeBPMNModel drops that id. Building an instance entry may first build its scheme entry,
 * which in turn needs the definition entry.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * Gives the process definitions and BPMN models the engine runs on, through the definition cache
 * of the deployment manager. The cache holds one entry per definition id, per scheme id and per
 * process instance id: a process instance runs on the model of its scheme (or else of its
 * definition) with its dynamic changes (added signers, free flows ...) merged in.
 */
public class ProcessDefinitionUtil {

    private ProcessDefinitionUtil() {
    }

    public static ProcessDefinition getProcessDefinition(Long processDefinitionId) {
        return inCommand(cc -> cc.getDeploymentManager().findDeployedProcessDefinitionById(processDefinitionId));
    }

    /** True when the definition is disabled (suspended). */
    public static boolean isProcessDefinitionSuspended(Long processDefinitionId) {
        // A null suspended flag counts as not suspended.
        Boolean suspended = getProcessDefinition(processDefinitionId).isSuspended();
        return suspended != null && suspended;
    }

    public static boolean existProcessDefinitionByEntityNumber(String entityNumber) {
        // Checks the wf_processdefinition table by its entrabill field directly, without the
        // definition cache or a command.
        return QueryServiceHelper.exists("wf_processdefinition", new QFilter[] { new QFilter("entrabill", "=", entityNumber) });
    }

    /** The model parsed from its JSON, null when the JSON can't be read. */
    public static BpmnModel getBpmnModel(String modelJson) {
        return DynamicProcessDefinitionHelper.getBpmnModel(modelJson);
    }

    public static BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        return getBpmnModel(processDefinitionId, null, processInstanceId);
    }

    /**
     * The model of the process instance when one is given, else of the scheme when one is given,
     * else of the definition.
     */
    public static BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        return inCommand(cc -> {
            // The instance id wins over the other two, which then serve only as hints: (5, 7, 42)
            // builds or reads the entry of instance 42, (5, 7, null) that of scheme 7, and (5,
            // null, null) that of definition 5.
            if (processInstanceId != null) {
                return getInstanceEntry(cc, processDefinitionId, schemeId, processInstanceId).getBpmnModel();
            }
            // The scheme id is tested with WfUtils.isNotEmpty, while the instance id above is
            // tested only against null.
            if (WfUtils.isNotEmpty(schemeId)) {
                return getSchemeEntry(cc, processDefinitionId, schemeId).getBpmnModel();
            }
            return getDefinitionEntry(cc, processDefinitionId).getBpmnModel();
        });
    }

    public static BpmnModel getBpmnModelByProcDefId(Long processDefinitionId) {
        return getBpmnModel(processDefinitionId, null, null);
    }

    public static BpmnModel getBpmnModelByProcInstId(Long processInstanceId) {
        return getBpmnModel(null, null, processInstanceId);
    }

    public static BpmnModel getBpmnModelBySchemeId(Long schemeId) {
        return getBpmnModel(null, schemeId, null);
    }

    public static Process getProcess(Long processDefinitionId, Long processInstanceId) {
        BpmnModel model = getBpmnModel(processDefinitionId, processInstanceId);
        // A null model gives a null process rather than an exception.
        return model == null ? null : model.getMainProcess();
    }

    public static Process getProcessByProcDefId(Long processDefinitionId) {
        return getProcess(processDefinitionId, null);
    }

    public static Process getProcessByProcInstId(Long processInstanceId) {
        return getProcess(null, processInstanceId);
    }

    public static Process getProcessBySchemeId(Long schemeId) {
        BpmnModel model = getBpmnModelBySchemeId(schemeId);
        return model == null ? null : model.getMainProcess();
    }

    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String flowElementId) {
        Process process = getProcess(processDefinitionId, processInstanceId);
        return process == null ? null : process.getFlowElement(flowElementId, true);
    }

    /** Drops the cached model of the definition, scheme or process instance with this id. */
    public static void removeBPMNModel(Long id) {
        inCommand(cc -> {
            // Removes whatever entry the cache holds under this id, whether it was added here for
            // a scheme or for an instance.
            cc.getDeploymentManager().getProcessDefinitionCache().remove(id);
            return null;
        });
    }

    private static ProcessDefinitionCacheEntry getDefinitionEntry(CommandContext cc, Long processDefinitionId) {
        ProcessDefinition processDefinition = cc.getDeploymentManager().findDeployedProcessDefinitionById(processDefinitionId);
        // Definition entries come from the deployment manager's resolveProcessDefinition; this
        // class does not add them to the cache itself.
        return cc.getDeploymentManager().resolveProcessDefinition(processDefinition);
    }

    /** The scheme's own model (a child scheme's patch applied to its parent's model); the definition's when it has none. */
    private static ProcessDefinitionCacheEntry getSchemeEntry(CommandContext cc, Long processDefinitionId, Long schemeId) {
        DeploymentCache<ProcessDefinitionCacheEntry> cache = cc.getDeploymentManager().getProcessDefinitionCache();
        // A cached scheme entry is returned without reading the scheme again, so later scheme
        // changes take effect only after removeBPMNModel(schemeId).
        ProcessDefinitionCacheEntry entry = cache.get(schemeId);
        if (entry != null) {
            return entry;
        }
        DynamicConfigSchemeEntity scheme = cc.getDynamicConfigSchemeEntityManager().findById(schemeId);
        if (scheme == null) {
            throw new WFObjectNotFoundException("no scheme found with id '" + schemeId + "'", DynamicConfigSchemeEntity.class);
        }
        // An explicit definition id overrides the one stored on the scheme.
        Long procDefId = processDefinitionId != null ? processDefinitionId : scheme.getProcDefId();
        ProcessDefinitionCacheEntry definitionEntry = getDefinitionEntry(cc, procDefId);
        ResourceEntity resource = scheme.getJsonResourceId() == null ? null
                : cc.getResourceEntityManager().findById(scheme.getJsonResourceId());
        // 子方案的资源只是相对父方案的补丁，合并后才是模型
        BpmnModel model = resource == null ? null
                : scheme.isAcquiescence() ? getBpmnModel(resource.getData()) : new GetConfigSchemeBpmnModelCmd(schemeId).execute(cc);
        // With no JSON resource, or no model obtained from it, the definition's entry is returned
        // and nothing is cached under the scheme id, so the lookup is repeated on each call.
        if (model == null) {
            return definitionEntry;
        }
        // The model is parsed before it is cached, so cached entries hold parsed models.
        cc.getProcessEngineConfiguration().getBpmnDeployer().parse(model);
        // The entry pairs the definition's ProcessDefinition with the scheme's model.
        entry = new ProcessDefinitionCacheEntry(definitionEntry.getProcessDefinition(), model, model.getMainProcess());
        cache.add(schemeId, entry, null);
        return entry;
    }

    /**
     * The model of the scheme or definition the instance runs on, with every dynamic resource of
     * the instance merged in (in the language of the request, else the default one).
     */
    private static ProcessDefinitionCacheEntry getInstanceEntry(CommandContext cc, Long processDefinitionId, Long schemeId,
            Long processInstanceId) {
        DeploymentCache<ProcessDefinitionCacheEntry> cache = cc.getDeploymentManager().getProcessDefinitionCache();
        ProcessDefinitionCacheEntry entry = cache.get(processInstanceId);
        if (entry != null) {
            return entry;
        }
        Long procDefId = processDefinitionId;
        Long procSchemeId = schemeId;
        // The historic instance supplies only the ids the caller left out; ids that were passed in
        // take precedence.
        HistoricProcessInstanceEntity procInst = cc.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        if (procInst != null) {
            procDefId = procDefId != null ? procDefId : procInst.getProcessDefinitionId();
            procSchemeId = WfUtils.isNotEmpty(procSchemeId) ? procSchemeId : procInst.getSchemeId();
        }
        // A missing instance fails only when no definition or scheme id was passed in either.
        if (procDefId == null && WfUtils.isEmpty(procSchemeId)) {
            throw new WFObjectNotFoundException("no process instance found with id '" + processInstanceId + "'",
                    HistoricProcessInstanceEntity.class);
        }
        ProcessDefinitionCacheEntry base = WfUtils.isNotEmpty(procSchemeId) ? getSchemeEntry(cc, procDefId, procSchemeId)
                : getDefinitionEntry(cc, procDefId);
        List<DynamicResourceEntity> resources = cc.getDynamicResourceEntityManager().findByProcessInstanceId(processInstanceId);
        // Without dynamic resources the scheme or definition entry is returned and nothing is
        // cached under the instance id.
        if (resources == null || resources.isEmpty()) {
            return base;
        }
        // Merging into a clone keeps the base model, which is shared through the cache, unchanged
        // for other instances.
        BpmnModel model = base.getBpmnModel().clone();
        for (DynamicResourceEntity resource : resources) {
            ILocaleString content = resource.getContent();
            String json = content == null ? null : content.getLocaleValue();
            // Resources with null or empty content are skipped; the rest are merged in list order,
            // each by its own type.
            if (json != null && !json.isEmpty()) {
                DynProcessProcessorHelper.mergeDynBpmnModel(model, json, resource.getType());
            }
        }
        cc.getProcessEngineConfiguration().getBpmnDeployer().parse(model);
        entry = new ProcessDefinitionCacheEntry(base.getProcessDefinition(), model, model.getMainProcess());
        cache.add(processInstanceId, entry, null);
        return entry;
    }

    /** Runs in the current command, or in a new one when called outside the engine. */
    private static <T> T inCommand(Command<T> command) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            // Inside a command the lookup uses that same context instead of starting another
            // command.
            return command.execute(commandContext);
        }
        // Without a context, the command runs on the default process engine's management service
        // as a command of its own.
        return ProcessEngines.getDefaultProcessEngine().getManagementService().executeCommand(command);
    }
}
