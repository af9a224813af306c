/*
 * Command returning the count of task to-do group records, counted on the id field with an empty
 * filter array and the flag false.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetToHandleGroupCount implements Command<Long> {
    
    public GetToHandleGroupCount(){}

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskToDoGroupEntityManager().countByFilter("id", new QFilter[0], false);
    }
}
