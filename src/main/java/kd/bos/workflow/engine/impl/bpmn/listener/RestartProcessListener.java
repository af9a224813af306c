/*
 * Restarts a process after a rejection. notify rebuilds the start variables from the JSON in
 * restartVariables, adds the process definition and scheme ids, and runs TryTriggerProcessCmd on
 * the business object in the current command context. Returned jobs are inserted at once but sent
 * to the message queue only from a close listener, after that context has closed.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 驳回重新寻址时，重新触发流程
 */
public class RestartProcessListener implements ExecutionListener {

    private static final long serialVersionUID = 2480709956801930763L;
    
    private Log logger = LogFactory.getLog(RestartProcessListener.class);
    
    @Override
    public void notify(AgentExecution execution) {
        Map<String, Object> variables = new HashMap<String, Object>(16);
        String jsonVar = (String)execution.getVariable("restartVariables");
        // Without saved variables, the restart is skipped with only a debug log.
        if(WfUtils.isEmpty(jsonVar)) {
            logger.debug("驳回重新寻址没有获取到变量表信息");
            return;
        } else {
            variables = SerializationUtils.fromJsonString(jsonVar, Map.class);
        }
        // wfProcessDefineId and wfSchemeId must hold numeric values; a missing one becomes the
        // string "null" and Long.valueOf throws NumberFormatException.
        Long procdefId = Long.valueOf(String.valueOf(execution.getVariable("wfProcessDefineId")));
        Long schemeId = Long.valueOf(String.valueOf(execution.getVariable("wfSchemeId")));
        String operation = (String)execution.getVariable("wfOperation");
        
        // The definition id is stored as a string and the scheme id as a Long.
        variables.put("procdefid", procdefId.toString());
        variables.put("wfSchemeId", schemeId);
        DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        // The command takes an array, here holding only the one business object.
        DynamicObject[] objs = new DynamicObject[] {obj};

        logger.debug(String.format("驳回重新寻址的流程id、方案id、业务主键、实体编码为：%1$s，%2$s，%3$s，%4$s", procdefId, schemeId, execution.getBusinessKey(), execution.getEntityNumber()));
        
        CommandContext commandContext = Context.getCommandContext();
        List<JobEntity> jobs = new TryTriggerProcessCmd(objs, operation, variables).execute(commandContext);
        if(jobs != null && !jobs.isEmpty()) {
            logger.debug("驳回重新寻址创建job成功");
            for(JobEntity job : jobs) {
                commandContext.getJobEntityManager().insert(job);
            }
            // Sending is deferred to closed() so the jobs reach the queue only after the context
            // that inserted them has closed; with no jobs, nothing is inserted or sent.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("RestartProcessListener") {
                @Override
                public void closed(CommandContext commandContext) {
                    logger.debug("驳回重新寻址重新启动流程发送消息");
                    JobUtil.sendJobToMQ(jobs);
                }
            });
        }
    }
}
