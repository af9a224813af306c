/*
 * Exposes event data as a JSON document through the workflow variable-scope type, not through
 * stored variable instances: every loading hook returns null and no parent scope exists. The
 * object is built from either a JSON string or a parsed node, and each getter derives the other
 * form on first use and caches it in its field. The setters replace one form without touching the
 * other, so after a setter call the two forms can disagree.
 */
package kd.bos.bec.engine.el;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;
import kd.bos.workflow.exception.WFErrorCode;

public class EventModelVariableScope extends VariableScopeImpl {

	private static Log log = LogFactory.getLog(EventModelVariableScope.class);

	private static final long serialVersionUID = -7522809959533875L;

	private JsonNode jsonNode;

	private String jsonStr;

	public EventModelVariableScope(String jsonStr) {
		this.jsonStr = jsonStr;
	}

	public EventModelVariableScope(JsonNode jsonNode) {
		this.jsonNode = jsonNode;
	}

	@Override
	protected Collection<VariableInstanceEntity> loadVariableInstances() {
		return null;
	}

	@Override
	protected VariableScopeImpl getParentVariableScope() {
		return null;
	}

	@Override
	protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
		log.debug("enter initializeVariableInstanceBackPointer");
	}

	@Override
	protected VariableInstanceEntity getSpecificVariable(String variableName) {
		return null;
	}

	@Override
	protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
		return null;
	}

	public JsonNode getJsonNode() {

		// Parses only when no node is cached and the string has text; the parsed node is stored so
		// later calls skip parsing. With neither form present the result is null. Any parse
		// failure is rethrown as a condition-parse KDException carrying the stack trace text.
		if (jsonNode == null && WfUtils.isNotEmpty(jsonStr)) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				jsonNode = mapper.readTree(jsonStr);
			} catch (Exception e) {
				throw new KDException(WFErrorCode.conditionParseError(),
						new Object[] { WfUtils.getExceptionStacktrace(e) });
			}
		}
		return jsonNode;
	}

	public void setJsonNode(JsonNode jsonNode) {
		// Leaves jsonStr as it was, so a non-empty cached string keeps being returned by
		// getJsonStr even when it no longer matches this node.
		this.jsonNode = jsonNode;
	}

	public String getJsonStr() {

		// Only fills the string when it is empty; the node is written out as its JSON text.
		if (WfUtils.isEmpty(jsonStr) && jsonNode != null) {
			jsonStr = jsonNode.toString();
		}

		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

	@Override
	public String getDynObjTypeName() {
		return null;
	}

}
