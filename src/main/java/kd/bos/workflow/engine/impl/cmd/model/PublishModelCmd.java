/*
 * Publishes one or more design models as a single deployment and returns the deployment id. It
 * first checks the license against the count of enabled processes. It then adds each model's BPMN
 * resource to one deployment builder, sets either immediate or dated activation, applies the name
 * and any per-model properties, and deploys. After deploying it writes an operation log and, when
 * event dispatch is enabled, fires an after-publish event describing the last model and the newest
 * process definition. It also registers a listener that runs the publish lifecycle hooks when the
 * command context closes. When a caller has preset the processDefinitionId context attribute, the
 * new definition id is written back into it.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.sql.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * 发布流程定义。
 *
 */
public class PublishModelCmd implements Command<Long> {

    /**
     * When this is null or empty, execute returns null after the license check and deploys
     * nothing.
     */
    private Long[] modelIds;
    
    /**
     * When this is null, execute replaces it with "publish" plus the current millisecond time, so
     * the same instance keeps that generated name if run again.
     */
    private String deployName;
    
    /**
     * When this is null, definitions are activated at once; otherwise activation is scheduled for
     * this date.
     */
    private Date activationDate;
    
    /**
     * Per-model settings keyed by the model id as a string; they are copied in only when the
     * builder is a DeploymentBuilderImpl.
     */
    private Map<String, Map<String, Object>> deploymentProperties;
    
    public PublishModelCmd(Long[] modelIds, String deployName, Date activationDate) {
    	this.modelIds = modelIds;
    	this.deployName = deployName;
    	this.activationDate = activationDate;
    }
    
    public PublishModelCmd(Long[] modelIds) {
        this.modelIds = modelIds;
    }
    
    public PublishModelCmd(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
        this.modelIds = modelIds;
        this.deploymentProperties = deploymentProperties;
    }

    @Override
    public Long execute(CommandContext commandContext) {
    	
    	// 检查授权节点
    	WFLicenseUtil.checkLicenseAllowCount(commandContext.getProcessDefinitionEntityManager().getEnableProcessCount());

        if (modelIds == null || modelIds.length == 0) {
            return null;
        }
        
        StringBuilder logInfo = new StringBuilder();
        Long logBizId = null;

        DeploymentBuilder deploymentBuilder = commandContext.getProcessEngineConfiguration().getRepositoryService()
            .createDeployment();
        // Declared outside the loop so that afterwards it holds the last model, which supplies the
        // event parameters.
        ModelEntity model = null;
        Set<String> workFlowTypes = new HashSet<>(2);
        for (Long modelId : modelIds) {
            model = commandContext.getModelEntityManager().findById(modelId);
            // An unknown id throws before deploy is called, so a bad id anywhere in the array
            // leaves nothing deployed.
            if (null == model) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("不存在ID为“%s”的流程。", "PublishModelCmd_1", "bos-wf-engine"
                    , new Object[0])
                    , modelId));
            }
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            // The resource is registered under the model key plus a fixed suffix; for example, key
            // "p1" gives "p1.bpmn20.json".
            deploymentBuilder.addString(model.getKey() + "." + "bpmn20.json", modelId, resource);
            // This builds the log text as key/version pairs, for example "p1/3 p2/1 "; logBizId
            // ends as the last model's id.
            logInfo.append(model.getKey()).append('/').append(model.getVersion()).append(' ');
            logBizId = model.getId();

            workFlowTypes.add(model.getType());
        }

        if (activationDate == null) {
            deploymentBuilder.activateProcessDefinitions();
        } else {
            deploymentBuilder.activateProcessDefinitionsOn(activationDate);
        }
        
        if (deployName == null) {
        	deployName = "publish" + System.currentTimeMillis();
        }
        
        deploymentBuilder.name(deployName);
        
        if (deploymentBuilder instanceof DeploymentBuilderImpl) {
        	if (deploymentProperties != null) {
        		((DeploymentBuilderImpl)deploymentBuilder).getDeploymentProperties().putAll(deploymentProperties);
        	}
        }
        
        Deployment deployment = deploymentBuilder.deploy();

        String appType = "wf";
        // "bpm" is chosen only when some model is BizFlow and none is AuditFlow; for example,
        // {BizFlow, AuditFlow} stays "wf".
        if (workFlowTypes.contains("BizFlow") && !workFlowTypes.contains("AuditFlow")) {
            appType = "bpm";
        }
        WfUtils.addLog("wf_model",
            ResManager.loadKDString("发布流程", "PublishModelCmd_2", "bos-wf-engine"
            , new Object[0]),
            String.format(
            ResManager.loadKDString("流程ID：“%1$s”%2$s。", "PublishModelCmd_3", "bos-wf-engine"
            , new Object[0])
            , logBizId, logInfo.toString()), appType);

        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            Map<String, Object> params = new HashMap<>(5);
            if (model != null) {
                params.put("modelId", model.getId());
                params.put("processNumber", model.getKey());
            }
            if (deployment != null) {
                ProcessDefinitionEntity entity =
                    commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByDeploymentId(deployment.getId());
                if (entity != null) {
                    params.put("processDefinitionId", entity.getId());
                    params.put("processVersion", entity.getVersion());

                    // 传递参数
                    if (commandContext.getAttribute("processDefinitionId") != null) {
                        commandContext.addAttribute("processDefinitionId", entity.getId());
                    }

                }
            }
            EventTriggerCmd eventTriggerCmd =
                new EventTriggerCmd(ModelEventTypeConstants.AFTER_PUBLISH_MODEL_EVENT, SerializationUtils.toJsonString(params));
            eventTriggerCmd.execute(commandContext);
        }

        // The lifecycle hooks run when the command context closes, not inline; any exception there
        // is logged and not rethrown, so it cannot undo the publish.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
            @Override
            public void closed(CommandContext commandContext) {
                try {
                    NodeLifecycleUtil.executeLifecyclePublishListener(deployment.getId());
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }

            }
        });

        // Callers get -1 when deploy returns no deployment, which differs from the null returned
        // for empty input.
        Long id = -1L;
        if (deployment != null) {
            id = deployment.getId();
        }
        return id;
    }

}
