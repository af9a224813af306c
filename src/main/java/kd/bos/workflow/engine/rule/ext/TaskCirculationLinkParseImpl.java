/*
 * Builds a link to a task page for a task given as a DynamicObject, and returns an empty string
 * when no link applies. If the task manager of the command context still finds the task by id, a
 * circulation web page is built for it. Otherwise a history record of type wf_hitaskinst gets an
 * audit-task URL in the handled state, keyed by its business key.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

 /**
  *解析变量表达式相关的实现类
  *   <br>参数列表：
  *   <p>DynamicObject : 动态对象
  *   <br>返回类型：String
  */
public class TaskCirculationLinkParseImpl implements IExtExpressionParse {
     @Override
     public Object parseExpression(AgentExecution execution, Object param) {
         if(param==null){
             return "";
         }
         if (param instanceof DynamicObject) {
                 DynamicObject taskDynamicObject = (DynamicObject) param;
                 // The primary key is read through its string form, so its text must parse as a
                 // long.
                 Long taskId = Long.valueOf(taskDynamicObject.getPkValue().toString());
                 TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
                 if(task!=null) {
                     return MessageServiceUtil.buildWebPageForTaskEntityAndCirculation(task);
                 }
                 // Reached only when no task with this id was found.
                 if("wf_hitaskinst".equalsIgnoreCase(taskDynamicObject.getDataEntityType().getName())) {
                     String businessKey = taskDynamicObject.getString("businesskey");
                     return MessageServiceUtil.buildWebPageForAuditTaskUrl(taskId, "handled", businessKey);
                 }
        }
        return "";
    }
}
