/*
 * Deletes the node templates whose numbers are in the given list, writing a delete log for each
 * and dropping its cached stencil config timestamp. It then removes the matching rows from the
 * node tool box. Ids collected while deleting templates drive this second phase: rows of the
 * default "wf_nodetoolbox" record that reference a deleted template id are gathered by their own
 * row id. Those rows are deleted in one batch, using the entry type taken from a freshly created
 * tool-box object.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeToolBoxEntityConstants;

public class DeleteNodeTemplateByNumberCmd implements Command<Void>, Serializable {
	
	private static final long serialVersionUID = 4981718448634544228L;
	
	/**
	 * Used in an "in" filter and to size the id lists; numbers that match no template are simply
	 * not found.
	 */
	private List<String> nodeTemplateNumbers;

	public DeleteNodeTemplateByNumberCmd(List<String> nodeTemplateNumbers){
		this.nodeTemplateNumbers = nodeTemplateNumbers;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
		QFilter[] filters = { new QFilter("number", "in", nodeTemplateNumbers)};
		//根据查询条件查询出需要删除的节点模板
		List<NodeTemplateEntity> deleteNodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
		//结合节点析取出删除的节点模板id的集合
		List<Long> nodeTemplateIds = new ArrayList<>(nodeTemplateNumbers.size());
		// 批量删除符合条件的节点模板
		for (NodeTemplateEntity nodeTemplateEntity : deleteNodeTemplates) {
			// The id is kept before the template is deleted, so that tool-box rows can still be
			// matched against it afterwards.
			nodeTemplateIds.add(nodeTemplateEntity.getId());
			// 删除节点模板
			nodeTemplateEntityManager.delete(nodeTemplateEntity);
			//节点模板删除日志
			new AddNodeTemplateLogCmd(null, nodeTemplateEntity, "delete").execute(commandContext);
			//移除节点配置缓存时间戳
			WfCacheHelper.removeStencilConfigTime(nodeTemplateEntity.getNumber());
		}
		
		//处理节点工具箱
		//过滤符合条件的节点工具箱集合
		List<Long> toolConfigPks = new ArrayList<>(nodeTemplateNumbers.size());
		// Only the single tool box stored under DEFAULTID is scanned for references.
		DynamicObject toolBox = BusinessDataServiceHelper.loadSingle(NodeToolBoxEntityConstants.DEFAULTID, "wf_nodetoolbox");
		DynamicObjectCollection nodeTemplateDynaCollection = toolBox.getDynamicObjectCollection(NodeToolBoxEntityConstants.NODETEMPLATEENTRYENTITY);
		for (DynamicObject dynamicObject : nodeTemplateDynaCollection) {
			// Each entry row's referenced template id is checked against the deleted ids, and
			// matching rows contribute their own row id for deletion.
			if(nodeTemplateIds.contains(dynamicObject.get("nodetemplate.id"))) {
				toolConfigPks.add(dynamicObject.getLong("id"));
			}
		}
		
		//批量删除符合条件的工具箱
		DynamicObject newToolBox = BusinessDataServiceHelper.newDynamicObject("wf_nodetoolbox");
		// The new object is not saved; it is used only to obtain the entry's dynamic object type,
		// which DeleteServiceHelper.delete needs together with the primary keys.
		DynamicObjectCollection toolConfigCollection = newToolBox.getDynamicObjectCollection(NodeToolBoxEntityConstants.NODETEMPLATEENTRYENTITY);
		// When no tool-box row referenced a deleted template, an empty key array is passed.
		DeleteServiceHelper.delete(toolConfigCollection.getDynamicObjectType(), toolConfigPks.toArray(new Long[toolConfigPks.size()]));
		
		return null;
	}
	
}
