/*
 * Gathers task ids for one activity (cellId) in one process instance from two sources. First come
 * the wf_task rows whose task definition key equals cellId, then the taskid of wf_hicomment rows
 * of type "comment" for the same process instance and activity. Both lookups go through
 * BusinessDataServiceHelper.load with QFilter arrays, and the ids are appended in that order to
 * one list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskIdByCellIdAndProcInstIdCmd implements Command<ArrayList<Long>> {

    private String cellId;
    private String procInstId;

    public GetTaskIdByCellIdAndProcInstIdCmd(String cellId,String procInstId) {
        this.cellId = cellId;
        this.procInstId = procInstId;
    }

    @Override
    public ArrayList<Long> execute(CommandContext commandContext) {
        QFilter taskDefinitionFilter = new QFilter("taskdefinitionkey","=",cellId);
        // procInstId must be a decimal long; null or text like "abc" throws NumberFormatException
        // before any query runs.
        QFilter taskProcInstFilter = new QFilter("processinstanceid","=",Long.parseLong(procInstId));
        QFilter[] filters = {taskDefinitionFilter,taskProcInstFilter};
        DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task","id,participantname",filters);
        ArrayList<Long> taskIds = new ArrayList<>();
        if (tasks.length > 0) {
            for (DynamicObject task:tasks) {
                taskIds.add(task.getLong("id"));
            }
        }
        // Ids are appended without removing duplicates, so an id present in both sources appears
        // twice in the result.
        QFilter commentTypeFilter = new QFilter("type","=" ,"comment");
        QFilter commentProcInstFilter = new QFilter("processinstanceid","=",Long.parseLong(procInstId));
        QFilter commentActivityFilter = new QFilter("activityid", "=",cellId);
        filters = new QFilter[]{commentProcInstFilter,commentTypeFilter,commentActivityFilter};
        DynamicObject[] hicommentObjects = BusinessDataServiceHelper.load("wf_hicomment", "id,userid,taskid", filters);
        if (hicommentObjects.length > 0) {
            for (DynamicObject hicommentObject : hicommentObjects) {
                taskIds.add(hicommentObject.getLong("taskid"));
            }

        }
        return taskIds;
    }

}
