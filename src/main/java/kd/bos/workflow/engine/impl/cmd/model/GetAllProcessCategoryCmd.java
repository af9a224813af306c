/*
 * Stateless command that returns exactly the array the process category entity manager of the
 * command context gives back, with no filtering, copying or sorting.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取所有流程分类
 *
 */
public class GetAllProcessCategoryCmd implements Serializable, Command<DynamicObject[]> {

    private static final long serialVersionUID = 7433422832101889008L;

    public GetAllProcessCategoryCmd() {
        super();
    }

    @Override
    public DynamicObject[] execute(CommandContext commandContext) {
        return commandContext.getProcessCategoryEntityManager().getAllProcessCategory();
    }

}
