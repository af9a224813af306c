/*
 * Deletes one process definition and the data tied to it. Resource ids are first gathered into a
 * set from several sources: the definition itself, its model when no other version remains, data
 * change logs, resource relations and dynamic config schemes. Each source's rows are deleted only
 * after their ids are read, and then all gathered resources are removed in one filtered delete.
 * After that the definition row goes, followed by rules, configs, logs, delegate settings,
 * subscriptions, participants and analysis statistics keyed by "procdefid" or
 * "processdefinitionid". An operation log entry is written last.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DeleteProcessByProcDefIdCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Column names used when building filters; relation rows link through "newprocdefid" instead.
     */
    private static final String PROCDEFID = "procdefid";

    private static final String NEWPROCDEFID = "newprocdefid";

	/**
	 * Entity managers in the analysis and devops modules are obtained by class name through
	 * getEntityManager rather than through typed getters.
	 */
	private static final String PERSONANALYSISENTITYMANAGER = "kd.bos.workflow.analysis.entity.PersonAnalysisEntityManager";
	
	private static final String PROCANALYSISENTITYMANAGER = "kd.bos.workflow.analysis.entity.ProcAnalysisEntityManager";
	
	private static final String PLUGINPROCINFOENTITYMANAGER = "kd.bos.workflow.devops.entity.PluginProcInfoEntityManager";
	
	private static final String NODEANALYSISENTITYMANAGER = "kd.bos.workflow.analysis.entity.NodeAnalysisEntityManager";
	
    private Long procDefId;

    public DeleteProcessByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null id is rejected before any lookup or delete runs.
        if(procDefId == null) {
            throw new WFIllegalArgumentException("procDefId is null");
        }
        deleteProcessDefinitionInfo(commandContext);
        return null;
    }

    /**
     * 根据流程定义Id删除流程定义相关数据
     */
    private void deleteProcessDefinitionInfo(CommandContext commandContext) {
        // A set, so that a resource id reached from more than one source is deleted once.
        Set<Long> canDeleteResourceId = new HashSet<>(1);
        //从数据库查询流程定义对象
        ProcessDefinitionEntity entity = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        canDeleteResourceId.add(entity.getResourceId());
        Long modelId = entity.getModelId();
        //从数据库里查询是否存在其他版本的流程定义，如果不存在，连带删除模型信息
        QFilter[] modelFilter = {new QFilter("modelid","=",modelId) };
        // The result includes the definition being deleted, so a size of one means it is the last
        // version. For example, with versions 1 and 2 on the model, the size is 2 and the model
        // and its BPMN XML resource are kept.
        List<ProcessDefinitionEntity>list = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(modelFilter,"id",null);
        if(list.size() <= 1) {
            ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId);
            canDeleteResourceId.add(modelEntity.getBPMNXMLID());
            commandContext.getModelEntityManager().delete(modelEntity);
        }
        //删除procdefid = procDefId 的数据日志记录
        //其数据的资源Id是新的实体流程定义原始资源。除此之外，还有其他旧的实体流程定义原始资源。需要手动删除
        QFilter[] procDefFilter = {new QFilter(PROCDEFID,"=",procDefId) };
        // The change logs are read before deleteChangeLogsByProcDefId, otherwise their resource
        // ids would be lost.
        List<ModelDataChangeLogEntity>changeLogList = commandContext.getModelDataChangeLogEntityManager().findByQueryFilters(procDefFilter);
        for(ModelDataChangeLogEntity changeLog : changeLogList) {
            canDeleteResourceId.add(changeLog.getResourceId());
        }
        commandContext.getModelDataChangeLogEntityManager().deleteChangeLogsByProcDefId(procDefId);
        //删除newprocdefId = procdefId的资源关系信息, 该资源关系的新资源ID即为有procdefId的实体流程定义的资源ID。
        //除此之外，还有其他的旧的实体流程定义的资源ID。
        QFilter[] relationFilter = {new QFilter(NEWPROCDEFID,"=",procDefId)};
        // Both the new and the original resource id of each relation are queued for deletion.
        List<ResourceRelationEntity>relationEntities = commandContext.getResourceRelationEntityManager().findByQueryFilters(relationFilter);
        for(ResourceRelationEntity relationEntity : relationEntities) {
            canDeleteResourceId.add(relationEntity.getNewResourceId());
            canDeleteResourceId.add(relationEntity.getOriginalResourceId());
        }
        // getFilters(NEWPROCDEFID) gives newprocdefid = procDefId, the same condition the
        // relations were read with.
        commandContext.getResourceRelationEntityManager().deleteByFilters(getFilters(NEWPROCDEFID));
        //删除动态配置方案，并删除流程定义的所有资源文件。
        List<DynamicConfigSchemeEntity>dyList = commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(procDefId, true);
        for(DynamicConfigSchemeEntity dyEntity : dyList) {
            canDeleteResourceId.add(dyEntity.getJsonResourceId());
            canDeleteResourceId.add(dyEntity.getJsonPatchId());
        }
        commandContext.getDynamicConfigSchemeEntityManager().deleteByFilters(getFilters("processdefinitionid"));
        // This delete must come after every collecting step above; a resource id gathered later
        // would never be removed.
        QFilter[] resourceFilter = {new QFilter("id","in",canDeleteResourceId)};
        commandContext.getResourceEntityManager().deleteByFilters(resourceFilter);
        //删除流程定义
        commandContext.getProcessDefinitionEntityManager().delete(procDefId);
        //删除流程定义关联信息
        commandContext.getConditionRuleEntityManager().deleteByFilters(getFilters(PROCDEFID));
        // Both current and historic condition rules are deleted by "procdefid".
        commandContext.getHistoricConditionalRuleEntityManager().deleteByFilters(getFilters(PROCDEFID));
        commandContext.getProcessConfigEntityManager().deleteByFilters(getFilters(PROCDEFID));
        commandContext.getModifyLogEntityManager().deleteByFilters(getFilters(PROCDEFID));
        //流程解析信息
        commandContext.getProcessInfoEntityManager().deleteProcessInfoByProcDefId(procDefId);
        //流程定义条件结果信息
        commandContext.getConditionParseLogManager().deleteByFilters(getFilters("processdefinitionid"));
        //工作交接日志
        commandContext.getWorksTransferLogEntityManager().deleteByFilters(getFilters("processdefinitionid"));
        //委托设置
        commandContext.getDelegateSettingEntityManager().deleteByFilters(getFilters("processdefinitionid"));
        // Current and historic delegate settings are both removed, matched on
        // "processdefinitionid".
        commandContext.getHistoricDelegateSettingEntityManager().deleteByFilters(getFilters("processdefinitionid"));
        //事件发布订阅信息
        commandContext.getEventSubscriptionEntityManager().deleteEventSubscriptionsByProcessDefinitionId(procDefId);
        //basedata record link
        commandContext.getBaseDataRefRecordManager().deleteByFilters(getFilters(PROCDEFID));
        //delete participant model
        commandContext.getParticipantModelEntityManager().deleteByprocdeId(procDefId);
        //删除流程的统计信息
        commandContext.getEntityManager(PERSONANALYSISENTITYMANAGER).deleteByFilters(getFilters(PROCDEFID));
        // Each analysis and plugin manager deletes its rows by "procdefid", just like the typed
        // managers.
        commandContext.getEntityManager(PROCANALYSISENTITYMANAGER).deleteByFilters(getFilters(PROCDEFID));
        commandContext.getEntityManager(PLUGINPROCINFOENTITYMANAGER).deleteByFilters(getFilters(PROCDEFID));
        commandContext.getEntityManager(NODEANALYSISENTITYMANAGER).deleteByFilters(getFilters(PROCDEFID));
        // The log entry text is localized, and the detail reads, for example, "procDefId:[123]".
        WfUtils.addLog("wf_processdefinition", ResManager.loadKDString("删除流程", "DeleteProcessByProcDefIdCmd_1", "bos-wf-engine"), String.format("procDefId:[%s]", procDefId));
    }

    /**
     * Builds a one-element filter of the form property = procDefId; for example,
     * getFilters("procdefid") matches rows whose procdefid equals this definition's id.
     */
    private QFilter[] getFilters(String property) {
        return new QFilter[] {new QFilter(property, "=", procDefId)};
    }
}
