/*
 * Static helper that turns a stored version string into the next one.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import kd.bos.workflow.engine.WfUtils;

/**
 * 流程版本号：四位数字，不足补零，如 0001、0002。
 */
public class VersionUtils {

	private static final String FIRST_VERSION = "0001";

	private VersionUtils() {
	}

	/**
	 * 下一个版本号；没有版本时为 0001。例：0009 的下一个为 0010。
	 */
	public static String getNextVersion(String version) {
		if (WfUtils.isEmpty(version)) {
			return FIRST_VERSION;
		}
		// Whitespace is trimmed before parsing. 9999 gives 10000, because %04d only pads and never
		// cuts.
		int next = Integer.parseInt(version.trim()) + 1;
		return String.format("%04d", next);
	}

}
