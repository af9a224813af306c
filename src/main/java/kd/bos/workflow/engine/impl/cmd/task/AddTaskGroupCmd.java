/*
 * Creates one to-do task group from a caller-given rule and localized name, stores it through the
 * command context's group entity manager, and returns the new id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;

public class AddTaskGroupCmd implements Command<Long> {

    private String rule;
    private ILocaleString name;

    public AddTaskGroupCmd(String rule, ILocaleString name) {
        this.rule = rule;
        this.name = name;
    }

    @Override
    public Long execute(CommandContext commandContext) {

        // Every field is set on the new entity before the single insert below writes it.
        TaskToDoGroupEntity groupEntity = commandContext.getTaskToDoGroupEntityManager().create();
        // 分组号码与ORM生成的ID相同
        Long groupId = ORM.create().genLongId(groupEntity.getDynObjTypeName());
        groupEntity.setId(groupId);
        groupEntity.setGroupNumber(groupId);
        groupEntity.setName(this.name);
        groupEntity.setRule(this.rule);
        commandContext.getTaskToDoGroupEntityManager().insert(groupEntity);

        // The returned id is also the group number, so a caller holding either value has the
        // other.
        return groupId;
    }

}
