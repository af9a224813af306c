/*
 * Loads a process event by id and returns a JSON array with one object per entry row, holding that
 * entry's id, number and name.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntryEntity;

public class GetProcessEventParamsCmd implements Command<JSONArray> {
    private Long id;

    public GetProcessEventParamsCmd(Long id) {
        this.id = id;
    }

    @Override
    public JSONArray execute(CommandContext commandContext) {
        ProcessEventEntity processEventEntity = commandContext.getProcessEngineConfiguration().getProcessEventManager().findById(id);
        JSONArray jsonArray = new JSONArray();
        // An unknown id, or an event without an entry list, yields an empty array rather than
        // null, so callers can iterate the result directly.
        if(processEventEntity!=null){
            List<ProcessEventEntryEntity> processEventEntryEntities = processEventEntity.getEntryentity();
            if(processEventEntryEntities!=null){
                for (ProcessEventEntryEntity eventEntryEntity:processEventEntryEntities){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id",eventEntryEntity.getId());
                    jsonObject.put("number",eventEntryEntity.getEntryNumber());
                    // The name is stored in its toString form, so the JSON holds plain text rather
                    // than the name object.
                    jsonObject.put("name",eventEntryEntity.getEntryName().toString());
                    jsonArray.add(jsonObject);
                }

            }
        }

        return jsonArray;
    }
}
