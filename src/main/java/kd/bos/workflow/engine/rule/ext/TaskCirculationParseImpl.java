/*
 * Returns the owner of the newest circulation handling log for a task, or an empty string when
 * there is none. The task id is resolved as in TaskCirculationOpinionParseImpl: the execution's
 * current task first, then a wf_hitaskinst or wf_task record passed as param.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;

/**
 *解析流程任务相关的实现类
 *   <br>参数列表：
 *   <p>DynamicObject : 动态对象（wf_hitaskinst 或 wf_task）。
 *   <br>返回类型：String
 */
public class TaskCirculationParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // A null param returns an empty string before the execution is looked at.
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
        // Any other param type or entity leaves taskId null, and the method returns an empty
        // string.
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

			// Newest first, so index 0 is the latest circulation log; ownerid is also loaded for
			// the fallback below.
			DynamicObject[] taskHandleLogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "ownerid,owner", filters, "createdate desc");
            if (taskHandleLogs.length > 0){
                ILocaleString owner = taskHandleLogs[0].getLocaleString("owner");
                // When the stored owner name is empty, the name is looked up by ownerid instead.
                if (WfUtils.isEmpty(owner)) {
                    owner = WfUtils.findUserName(taskHandleLogs[0].getLong("ownerid"));
                }
                return owner;
            }
        }
        return "";
    }
}
