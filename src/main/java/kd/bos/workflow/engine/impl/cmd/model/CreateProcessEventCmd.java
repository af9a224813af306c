/*
 * Derives a unique number for a process event by hashing the event number joined with each
 * parameter's "number" value, then looks up stored events under that number through the
 * ProcessEventManager. If one exists it is returned unchanged. Otherwise a new event is built with
 * one entry per non-null parameter object, inserted and returned. The same event number with the
 * same parameter numbers in the same order always hashes to the same value, so repeated calls
 * reuse the stored event.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventManager;

/**
 * 新增流程事件，已存在时直接返回已有的流程事件
 */
public class CreateProcessEventCmd implements Command<ProcessEventEntity>{
		
	/**
	 * Prefix of the key that gets hashed, and also stored as the event number of a new event.
	 */
	private String eventNumber;
	
	private String eventName;
	
	/**
	 * Array of JSON objects, each read for "number" and "name"; array order matters for both the
	 * hash key and the entry sequence.
	 */
	private JSONArray  eventParams;
	
	public CreateProcessEventCmd(String eventNumber , String eventName , JSONArray eventParams ) {
		this.eventNumber = eventNumber;
		this.eventName = eventName;
		this.eventParams = eventParams;
	}
	
	@Override
	public ProcessEventEntity execute(CommandContext commandContext) {
		
		// Key example: event number "E1" with parameter numbers "a" and "b" gives "E1ab"; a
		// parameter with no "number" adds the text "null", because StringBuilder.append of a null
		// Object writes "null".
		StringBuilder onlyNumberStr = new StringBuilder();
		onlyNumberStr.append(eventNumber);
		if(eventParams!= null && eventParams.size() > 0){
			for(int i = 0; i < eventParams.size(); i++) {
				JSONObject jsonObject = eventParams.getJSONObject(i);
				onlyNumberStr.append(jsonObject.get("number"));
			}
		}
		
		String onlyNumber = onlyNumberStr.toString();
		
		//以事件编码和参数编码拼接后的哈希值作为唯一编号
		int uniqueNumber = onlyNumber.hashCode();
		
		ProcessEventManager processEventManager = commandContext.getProcessEngineConfiguration().getProcessEventManager();
		
		// The lookup is by the hashed number alone, not by the raw key string.
		List<ProcessEventEntity> processEventEntities = processEventManager.getProcessEventByNumber(uniqueNumber);
		
		// Only the first matching event is returned; the parameters passed here are not compared
		// against its entries.
		if(processEventEntities != null && processEventEntities.size() > 0) {
			return processEventEntities.get(0);
		}
		
		ProcessEventEntity processEventEntity = ProcessEventEntityImpl.create();
		// New events are stored with enable flag "1".
		processEventEntity.setEnable("1");
		processEventEntity.setEventNumber(eventNumber);
		processEventEntity.setEventName(new LocaleString(eventName));
		processEventEntity.setUniqueNumber(uniqueNumber);
		List<ProcessEventEntryEntity> processEventEntryEntities = new ArrayList<ProcessEventEntryEntity>(); 
		if(eventParams!= null && eventParams.size() > 0){
			for(int i = 0; i < eventParams.size(); i++) {
				JSONObject jsonObject = eventParams.getJSONObject(i);
				if(jsonObject != null) {
					ProcessEventEntryEntity processEventEntryEntity = new ProcessEventEntryEntityImpl();
					processEventEntryEntity.setEntryNumber(jsonObject.getString("number"));
					// A missing name is stored as an empty localized string rather than null.
					processEventEntryEntity.setEntryName(new LocaleString(jsonObject.get("name") == null ? "" : jsonObject.getString("name")));
					// Seq is the index in eventParams, so null objects that are skipped leave
					// gaps, e.g. seq 0 and 2 when index 1 is null.
					processEventEntryEntity.setSeq(i); 
					processEventEntryEntities.add(processEventEntryEntity);
				}
			}
			// Entries are attached only when parameters were given; a parameterless event carries
			// no entry list.
			processEventEntity.setEntryentity(processEventEntryEntities);
		}
		processEventManager.insert(processEventEntity);
		return processEventEntity;
	}
}
