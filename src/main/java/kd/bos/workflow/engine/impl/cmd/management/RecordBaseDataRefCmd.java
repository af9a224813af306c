/*
 * Records one base-data reference for a process definition: the definition's key is looked up and
 * stored with the scheme, type, value, activity and property given to the constructor. The command
 * is Serializable, so it can be stored or passed on before execute runs.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class RecordBaseDataRefCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = -5498867147636781947L;

    /**
     * 流程定义Id
     */
    private Long procDefId;

    /**
     * 分录方案/业务模型
     */
    private Long schemeId;

    /**
     * 表单或者流程
     */
    private String type;

    /**
     * formId或者流程定义Id
     */
    private Long value;

    /**
     * 节点Id或者空字符串
     */
    private String acticityId;
    /**
     * Display name of the node. It stays null when the deprecated constructor is used.
     */
    private ILocaleString activityName;

    /**
     * 属性名，如果是表单则是实体Id，如果是业务状态流转则是status-mapping；
     * 如果是节点跳转任务，则是跳转参数；如果是子流程（通过runtime记录）则是引用分录记录的id。
     */
    private String property;

    /**
     * Older form without an activity name. Records created through it carry a null activityName.
     */
    @Deprecated
    public RecordBaseDataRefCmd(Long procDefId, Long schemeId, String type, Long value, String acticityId,
        String property) {
        super();
        this.procDefId = procDefId;
        this.schemeId = schemeId;
        this.type = type;
        this.value = value;
        this.acticityId = acticityId;
        this.property = property;
    }
    
   /**
    * Full form. activityName is passed through unchanged to the reference record.
    */
   public RecordBaseDataRefCmd(Long procDefId, Long schemeId, String type, Long value, String acticityId,
		ILocaleString activityName, String property) {
		super();
		this.procDefId = procDefId;
		this.schemeId = schemeId;
		this.type = type;
		this.value = value;
		this.acticityId = acticityId;
		this.activityName = activityName;
		this.property = property;
	}

	@Override
    public Void execute(CommandContext commandContext) {
        // Only the "key" field is requested, because the key is the only value read from the
        // definition.
        ProcessDefinitionEntity procEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
        String procnum = null;
        if (procEntity != null) {
            // procnum stays null when no definition exists for procDefId. The record is inserted
            // in either case.
            procnum = procEntity.getKey();
        }

        commandContext.getBaseDataRefRecordManager().insertBaseDataRefRecord(procDefId, schemeId, type, value,
            acticityId, activityName, property, procnum);
        return null;
    }

}
