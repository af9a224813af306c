/*
 * Renders a JSON array of compensation entries, each an error code plus an operation, as one line
 * per entry. Each object gets the translated error-code label and the code. Its operation string
 * is then resolved to a ServiceInfo through AutoTaskUtil and described: an operation type shows
 * its forward name and number, any other type shows ExternalInterfaceUtil's formatted value, and a
 * class type also lists each parameter. A null or empty array returns the input unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;

public class CompensateOperationsSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public CompensateOperationsSemanticizer(String path) {
		this.path = path;
	}

	@Override
	public String convert(String value, String elementType) {
		JSONArray jsonArray= JSON.parseArray(value);
		if(jsonArray==null||jsonArray.isEmpty()) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<jsonArray.size();i++) {
			Object obj=jsonArray.get(i);
			// Entries that are not objects add no text but still get a line break, so line
			// positions match array positions.
			if(obj instanceof JSONObject) {
				JSONObject jsonObj=(JSONObject) obj;
				String errorCode=jsonObj.getString("errorcode");
				sb.append(translate("errorcode")).append(":").append(errorCode).append("；");
				Object operation=jsonObj.get("operation");
				if(operation instanceof String) {
					ServiceInfo info=AutoTaskUtil.getServiceInfoFromString((String)operation);
					if(info!=null) {
						String extItf=info.getExtItf();
						// For an operation type, extItf holds forward and forward_name, shown as
						// "name(number)".
						if("operation".equals(info.getType())) {
							Map<String,Object> m = ExternalInterfaceUtil.castJSONToMap(ExternalInterfaceUtil.getExtItfValue(extItf));
							Object number = m.get("forward");
							Object name = m.get("forward_name");
							sb.append(name).append("(").append(number).append(")");
						}
						else{
							sb.append(ExternalInterfaceUtil.getFormattedShowValue(extItf));
							if("class".equals(info.getType())){
								// For a class type, extItf is parsed again as a map, and every
								// item in params is appended as number, type and value, plus its
								// zh_CN entry when name is a map.
								Map<String,Object> valMap=SerializationUtils.fromJsonString(extItf, Map.class);
								Object params=valMap.get("params");
								if(params instanceof List) {
									for(Map<String,Object> item:(List<Map<String,Object>>)params) {
										String numberDesc=ResManager.loadKDString("；参数编码：", "CompensateOperationsSemanticizer_0", "bos-wf-engine");
										String typeDesc=ResManager.loadKDString("；参数类型：", "CompensateOperationsSemanticizer_1", "bos-wf-engine");
										String valDesc=ResManager.loadKDString("；参数值：", "CompensateOperationsSemanticizer_2", "bos-wf-engine");
										sb.append(numberDesc).append(item.get("number"))
										  .append(typeDesc).append(item.get("type"))
										  .append(valDesc).append(item.get("value"));
										Object pName=	item.get("name");
										if(pName instanceof Map) {
											String nameDesc=ResManager.loadKDString("；参数名称：", "CompensateOperationsSemanticizer_3", "bos-wf-engine");
											sb.append(nameDesc).append(((Map<String,String>)pName).get("zh_CN"));
										}
									}
								}
							}
						}
					}
				}
			}
			// Newline only between entries, none after the last.
			if(i!=jsonArray.size()-1) {
				sb.append("\n");
			}
		}
		String showValue = sb.toString();
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}
	@Override
	public String translate(String prop) {
		// The same localized label is returned for every prop, so the errorcode key in convert
		// always shows this text.
		return ResManager.loadKDString("当异常发生时", "BackNodeSemanticizer_0", "bos-wf-engine");
	}

}
