/* Stand-in for the host platform: a change to a user's personal message settings. */
package kd.bos.message.utils.personalSetting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PersonalSettingInfo {

	public enum UpdateTypeEnum {
		ADDONE, DELETEONE
	}

	public enum SourceTypeEnum {
		TASK, MESSAGE
	}

	private final Long userId;
	private final Long sourceId;
	private final SourceTypeEnum sourceType;
	private final UpdateTypeEnum updateType;
	private final Date date;
	private final Map<String, Object> params = new HashMap<>();

	public PersonalSettingInfo(Long userId, Long sourceId, SourceTypeEnum sourceType, UpdateTypeEnum updateType, Date date) {
		this.userId = userId;
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.updateType = updateType;
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
