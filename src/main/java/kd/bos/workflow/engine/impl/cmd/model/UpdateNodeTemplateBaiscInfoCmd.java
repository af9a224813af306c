/*
 * Updates the number, name and group of the node template whose id arrives as a string under "id"
 * in the given map. It writes and logs only when at least one of the three values differs. A clone
 * of the entity is taken before any setter runs, so the audit log receives the old and new states.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityConstants;

public class UpdateNodeTemplateBaiscInfoCmd implements Command<Void> {

	private Map<String, Object> basicInformationMap;

	public UpdateNodeTemplateBaiscInfoCmd(Map<String, Object> basicInformationMap) {
		this.basicInformationMap = basicInformationMap;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
		String id = (String) this.basicInformationMap.get("id");
		NodeTemplateEntity nodeTemplateEntity = nodeTemplateEntityManager.findById(Long.valueOf(id));
		// Cloning must happen before the setters below; afterwards both references would show the
		// new values in the audit log.
		NodeTemplateEntity oldTemplateEntity = ((NodeTemplateEntityImpl) nodeTemplateEntity).clone();
		String nodeNumber = (String) this.basicInformationMap.get("nodeNumber");
		// The "nodeName" entry is expected as a map of localized names. Entries "id", "nodeNumber"
		// and "nodeGroup" are cast to String.
		LocaleString nodeName = LocaleString.fromMap((Map) this.basicInformationMap.get("nodeName"));
		String groupId = (String) this.basicInformationMap.get("nodeGroup");
		// Names are compared by their toString form and the group by its string value. When any
		// one differs, all three are written together.
		if (!(nodeNumber.equals(nodeTemplateEntity.getNumber()))
				|| !(nodeName.toString().equals(nodeTemplateEntity.getILocaleStringName().toString()))
				|| !(groupId.equals(String.valueOf(nodeTemplateEntity.getGroupId())))){
			nodeTemplateEntity.setNumber(nodeNumber);
			nodeTemplateEntity.setILocaleStringName(nodeName);
			nodeTemplateEntity.setGroupId(groupId);
			nodeTemplateEntityManager.update(nodeTemplateEntity);
			
			//增加审计日志
			new AddNodeTemplateLogCmd(oldTemplateEntity, nodeTemplateEntity, NodeTemplateLogEntityConstants.OPERATION_CHANGEBASEINFO).execute(commandContext);
		}
		return null;
	}

}
