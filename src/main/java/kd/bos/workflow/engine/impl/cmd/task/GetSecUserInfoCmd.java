/*
 * Returns the user information map that TaskUtils.getUserInfo builds for the stored user id,
 * without using the command context; the id can be replaced through the setter before execute
 * runs.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskUtils;

public class GetSecUserInfoCmd implements Command<Map<String, Object>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long userid;

	public GetSecUserInfoCmd(Long userid) {
		this.userid = userid;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext){
		// The map is returned as TaskUtils builds it, with no copying or filtering.
		Map<String, Object> userInfos=  TaskUtils.getUserInfo(userid);
		return userInfos;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

}
