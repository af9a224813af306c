/*
 * Result holder filled by NodeTemplateUtil.getExtAttrDatas, with two maps keyed by node template
 * number: one maps to the template's attribute JSON array, the other to its name.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点扩展属性实体
 *
 */
public class NodeTemplateExtAttrEntity {
	
	private static Log logger = LogFactory.getLog(NodeTemplateExtAttrEntity.class);
	
	public NodeTemplateExtAttrEntity() {
		logger.debug("Auto-generated constructor stub");
	}
	
    /**
     * Package-private with no initializer, so both getters return null until the matching setter
     * has been called.
     */
    Map<String,JSONArray> extAttrMap;
    
    Map<String,String> extNameMap;

	public Map<String,JSONArray> getExtAttrMap() {
		return extAttrMap;
	}

	public void setExtAttrMap(Map<String,JSONArray> extAttrMap) {
		this.extAttrMap = extAttrMap;
	}

	public Map<String,String> getExtNameMap() {
		return extNameMap;
	}

	public void setExtNameMap(Map<String,String> extNameMap) {
		this.extNameMap = extNameMap;
	}
}
