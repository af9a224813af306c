/*
 * Maps the plugin type codes class, script, operation and function to localized display names from
 * the bos-wf-engine resources; any other code maps to an empty string.
 */
package kd.bos.workflow.engine.extitf;

import kd.bos.dataentity.resource.ResManager;

/**
 * 扩展点插件类型枚举
 *
 */
public interface ExternalInterfaceType {

	public static String getTypeName(String type) {
		switch(type) {
		case "class":
			return ResManager.loadKDString("Java插件","ExternalInterfaceType_1","bos-wf-engine");
		case "script":
			return ResManager.loadKDString("脚本","ExternalInterfaceType_2","bos-wf-engine");
		case "operation":
			return ResManager.loadKDString("操作","ExternalInterfaceType_3","bos-wf-engine");
		case "function":
			return ResManager.loadKDString("函数","ExternalInterfaceType_4","bos-wf-engine");
		default:
			return "";
		}
	}
	
}
