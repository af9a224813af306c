/*
 * Returns the opinion of the newest circulation handling log for a task as a locale string, or an
 * empty string when there is none. The task id comes from the execution's current task when there
 * is one, and only otherwise from param.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/**
 *解析流程任务相关的实现类
 *   <br>参数列表：
 *   <p>DynamicObject : 动态对象（wf_hitaskinst 或 wf_task）。
 *   <br>返回类型：String
 */
public class TaskCirculationOpinionParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // A null param returns an empty string even when the execution has a current task.
        if(param==null){
            return "";
        }
        Long taskId = null;
        if(null!=execution){
            AgentTask task = execution.getCurrentTask();
            if(null!=task){
                taskId = task.getId();
            }
        }
        // param is used only when it is a wf_hitaskinst or wf_task record; any other object leaves
        // taskId null, and the result is an empty string.
        if(taskId==null){
            if (param instanceof DynamicObject) {
                DynamicObject hitaskInst = (DynamicObject) param;
                if("wf_hitaskinst".equalsIgnoreCase(hitaskInst.getDataEntityType().getName())
                        ||"wf_task".equalsIgnoreCase(hitaskInst.getDataEntityType().getName())) {
                    taskId = hitaskInst.getLong("id");
                }
            }
        }

        if(taskId!=null){
            QFilter[] filters = {
                    new QFilter("taskid", "=", taskId),
                    new QFilter("type", "=", "circulation")};
			// Sorting by createdate descending puts the newest log first, and that is the one read
			// below.
			DynamicObject[] taskHandleLogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "opinion", filters, "createdate desc");
            if (taskHandleLogs.length > 0){
                return taskHandleLogs[0].getLocaleString("opinion");
            }
        }
        return "";
    }
}
