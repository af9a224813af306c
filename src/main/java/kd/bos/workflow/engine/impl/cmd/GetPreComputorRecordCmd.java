/*
 * Wraps a pre-computation record lookup as a command. The constructor stores the instance id,
 * definition id, business object and mode. execute passes them, with the command context, to
 * PreComputorHelper.getPreComputorRecord and returns its result as is.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;

public class GetPreComputorRecordCmd implements Command<IPreComputorRecord> {
    private Long processInstanceId;
    private Long processDefinitionId;
    private DynamicObject dynamicObject;
    private String preComputorMode;
    /**
     * All values are stored as given, with no null checks.
     */
    public GetPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId, DynamicObject dynamicObject, String preComputorMode) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.dynamicObject = dynamicObject;
        this.preComputorMode = preComputorMode;
    }

    @Override
    public IPreComputorRecord execute(CommandContext commandContext) {
        return PreComputorHelper.getPreComputorRecord(processInstanceId, processDefinitionId, dynamicObject, commandContext, this.preComputorMode);
    }

}
