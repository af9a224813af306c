/*
 * Wraps one AllowNextPersonSetting with a match flag. When a model is duplicated, copy rewrites
 * the node ids kept in the setting's JSON per-node value so they point at the new model key. clone
 * copies the flag and clones the setting only when one is present.
 */
package kd.bos.workflow.bpmn.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class AllowNextPersonSettingModel extends BaseElement {

	/** 是否根据条件编辑结果 */
	private boolean allowNextPersonWhenMatch = false;
	private AllowNextPersonSetting allowNextPersonSetting;
	public static final String ALLOWNEXTPERSONWHENMATCH = "allowNextPersonWhenMatch";
	public static final String ALLOWNEXTPERSONSETTING = "allowNextPersonSetting";

	public AllowNextPersonSettingModel clone() {
		AllowNextPersonSettingModel clone = new AllowNextPersonSettingModel();
		clone.setAllowNextPersonWhenMatch(allowNextPersonWhenMatch);
		if (null != allowNextPersonSetting) {
			clone.setAllowNextPersonSetting(allowNextPersonSetting.clone());
		}
		return clone;
	}

	/**
	 * Changes the setting in place and always returns null, so callers must read the result from
	 * this object. Take old key "procA" and new key "procB". A key "procA_3" becomes "procB_3",
	 * because replace swaps every occurrence of the old key. A key "other_7" keeps its tail from
	 * the last "_" and becomes "procB_7". A key with no "_" makes substring(-1) throw. Two keys
	 * that map to the same new id leave only the later value. An empty JSON object leaves the
	 * stored string unchanged.
	 */
	@Override
	public AllowNextPersonSettingModel copy(DuplicateModel model) {
		if (allowNextPersonSetting != null) {
			String nodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
			if(StringUtils.isNotBlank(nodeAssignValue)) {
				String oldModelKey = model.getModelKeyOld();
				String newModelKey = model.getModelKey();
				Map<String, String> nodeAssignMap = SerializationUtils.fromJsonString(nodeAssignValue, Map.class);
				Map<String, String> newNodeAssignMap = new LinkedHashMap<>(nodeAssignMap.size());
				Iterator<Entry<String, String>> it = nodeAssignMap.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, String> entry = it.next();
					String selectNodeId = entry.getKey();
					if(selectNodeId.startsWith(oldModelKey)) {
						String newNodeId = selectNodeId.replace(oldModelKey, newModelKey);
						newNodeAssignMap.put(newNodeId, entry.getValue());
						continue;
					}
					int lastIndex = selectNodeId.lastIndexOf("_");
					String nodeNum = selectNodeId.substring(lastIndex);
					String newNodeId = newModelKey + nodeNum;
					newNodeAssignMap.put(newNodeId, entry.getValue());
				}
				if(newNodeAssignMap.size() > 0) {
					String newAssignValue = SerializationUtils.toJsonString(newNodeAssignMap);
					allowNextPersonSetting.setSceneNextNodeAssignValue(newAssignValue);
				}
			}
		}
		return null;
	}

	public boolean isAllowNextPersonWhenMatch() {
		return allowNextPersonWhenMatch;
	}

	public void setAllowNextPersonWhenMatch(boolean allowNextPersonWhenMatch) {
		this.allowNextPersonWhenMatch = allowNextPersonWhenMatch;
	}

	public AllowNextPersonSetting getAllowNextPersonSetting() {
		return allowNextPersonSetting;
	}

	public void setAllowNextPersonSetting(AllowNextPersonSetting allowNextPersonSetting) {
		this.allowNextPersonSetting = allowNextPersonSetting;
	}

}
