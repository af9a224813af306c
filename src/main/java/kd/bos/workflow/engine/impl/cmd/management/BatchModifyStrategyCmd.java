/*
 * Command that takes process keys and a new strategy key but stores neither; execute reads nothing
 * from the context and always returns an empty string.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 不做任何修改，直接返回空字符串
 */
public class BatchModifyStrategyCmd implements Command<String> {

	public BatchModifyStrategyCmd(List<String> procKeys, String newStrategyKey) {
	}

	@Override
	public String execute(CommandContext commandContext) {

		return "";
	}
}
