/*
 * Groups participant user ids by business key in two queries. Tasks whose businessKey is in the
 * given array are loaded with only their id and businessKey, which gives a map from task id to
 * business key. Identity links for those task ids are then loaded with userid and taskid, and each
 * user id is appended to its task's business-key list. A null or empty key array, or an empty task
 * or link result, gives an empty map.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetApproversMapByBusinessKeysCmd implements Command<Map<String,List<Long>>> {

    private String[] businessKeys;
    public GetApproversMapByBusinessKeysCmd(String[] businesskeysParam) {
        this.businessKeys = businesskeysParam;
    }

    public Map<String,List<Long>> execute(CommandContext commandContext) {
        Map<String,List<Long>> approversMap=new HashMap<String,List<Long>>();
        if(businessKeys==null||businessKeys.length<1){
            return approversMap;
        }

        QFilter qfilter2=new QFilter("businessKey", "in", businessKeys);
        QFilter[] qfilter= {qfilter2};
        List<TaskEntity> taskList=commandContext.getTaskEntityManager().findByQueryFilters(qfilter, String.format("%s,%s","id","businessKey"), null);
        if(taskList.isEmpty()){
            return approversMap;
        }
        // This task-to-key map lets each identity link, which carries only a task id, be mapped
        // back to its business key.
        Map<Long, String> taskBusKeyMap=new HashMap<Long, String>(taskList.size());
        for (TaskEntity task : taskList) {
            taskBusKeyMap.put(task.getId(),task.getBusinessKey());
        }
        QFilter qfilter1[] = {new QFilter("taskid", "in", taskBusKeyMap.keySet())};
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager().findByQueryFilters(qfilter1, String.format("%s,%s", "userid", "taskid"),null);
        if(participants.isEmpty()){
            return approversMap;
        }
        // The map is replaced here with one presized to the link count; keys that have tasks but
        // no participants are absent from the result.
        approversMap=new HashMap<String,List<Long>>(participants.size());
        for (IdentityLinkEntity participant:participants){
            Long userId =participant.getUserId();
            Long taskId=participant.getTaskId();
            // Links (user 5, task 1) and (user 6, task 2), with both tasks on key B1, give B1 ->
            // [5, 6]; repeated users are kept.
            String businessKey = taskBusKeyMap.get(taskId);
            List<Long> userIds = approversMap.get(businessKey);
            if (userIds == null) {
                userIds=new ArrayList<Long>();
                approversMap.put(businessKey, userIds);
            }
            userIds.add(userId);
        }
        return approversMap;
    }

}
