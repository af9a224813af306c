/*
 * Returns the opinion of the newest coordinate handling log for the execution's current task, or
 * an empty string when there is no task or no such log.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/**
 * 解析加签意见相关的实现类。<br>
 * 取当前任务最近一条加签处理记录的意见，参数不能为空。
 * <p>
 * 返回类型：String
 */
public class TaskCoordinateOptionParseImpl implements IExtExpressionParse {
   @Override
   public Object parseExpression(AgentExecution execution, Object param) {
       // Both param and execution must be non-null; apart from this check, param is not read.
       if(param==null || execution==null){
           return "";
       }
       AgentTask task = execution.getCurrentTask();
       // Without a current task there is nothing to look up, and an empty string is returned.
       if(null!=task){
           Long taskId = task.getId();

           QFilter f1 = new QFilter("taskid", "=", taskId);
           QFilter f2 = new QFilter("type","=","coordinate");
           QFilter[] filters = {f1,f2};

			// Ordered by createdate descending, so index 0 holds the latest coordinate opinion.
			DynamicObject[] taskHandleLogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "opinion", filters, "createdate desc");
           if (taskHandleLogs.length > 0){
               return taskHandleLogs[0].getLocaleString("opinion");
           }
       }
        return "";
    }
}
