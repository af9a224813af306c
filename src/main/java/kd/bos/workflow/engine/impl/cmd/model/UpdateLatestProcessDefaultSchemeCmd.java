/*
 * Refreshes the default config scheme of a model's newest process definition with the model's
 * current graph JSON. The definition with the highest id is taken as newest, and its default
 * scheme is looked up. The model's "graph_json" resource is compared to the scheme's resource by
 * shape ids before the scheme is rewritten through UpdateDynamicConfigSchemeCmd. A missing
 * definition or default scheme only logs a warning and ends the command without changes.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.management.scheme.UpdateDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFException;

public class UpdateLatestProcessDefaultSchemeCmd implements Command<Void> {

	private Long modelId;
	private Log log = LogFactory.getLog(this.getClass());
	
	public UpdateLatestProcessDefaultSchemeCmd(Long modelId) {
		this.modelId = modelId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// 流程模型-最新版本流程定义
		QFilter[] filters = new QFilter[] { new QFilter("modelid", "=", modelId) };
		// Only ids are loaded, sorted descending, so element 0 is the definition with the largest
		// id.
		List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager()
				.findByQueryFilters(filters, "id", "id desc");
		if (procDefs.isEmpty()) {
			log.warn(String.format("ProcessDefinitionEntity is null. modelId: %s", modelId));
			return null;
		}
		ProcessDefinitionEntity procDef = procDefs.get(0);
		Long procDefId = procDef.getId();

		// 最新版本流程定义-默认方案
		filters = new QFilter[] { new QFilter("processdefinitionid", "=", procDefId),
				new QFilter("isdefault", "=", true) };
		List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
				.findByQueryFilters(filters);
		if (schemes.isEmpty()) {
			log.warn(String.format("DynamicConfigSchemeEntity is null. modelId: %s, procDefId: %s", modelId,
					procDefId));
			return null;
		}
		ResourceEntity resource = new GetResourceByModelIdAndTypeCmd(modelId,
				"graph_json").execute(commandContext);
		// If several schemes are flagged default, only the first returned is updated.
		DynamicConfigSchemeEntity scheme = schemes.get(0);
		ResourceEntity schemeResource = commandContext.getResourceEntityManager().findById(scheme.getResourceId());
		if (!verifyProcessStructure(resource.getData(), schemeResource.getData())) {  //验证 流程模型 与 默认方案 的差异
			throw new WFException(ResManager.loadKDString("流程模型与流程方案中的节点或线有差异，不能更新。","UpdateLatestProcessDefaultSchemeCmd_1","bos-wf-engine"));
		}
		new UpdateDynamicConfigSchemeCmd(scheme, resource.getData(), null).execute(commandContext);
		return null;
	}

	/**
	 * The check is one-way: it fails only when the model has a shape id the scheme lacks. For
	 * example, model {A,B,C} against scheme {A,B} leaves {C} and fails. Model {A,B} against scheme
	 * {A,B,D} leaves nothing and passes.
	 */
	private boolean verifyProcessStructure(String modelData, String schemeData) {
		Set<String> modelElements = getProcessElementIds(modelData);
		Set<String> schemeElements = getProcessElementIds(schemeData);
		Set<String> difference = Sets.difference(modelElements, schemeElements);
		return difference.isEmpty();
	}
	
	/**
	 * Reads only the top-level "childShapes" array; shapes nested deeper are not visited. Repeated
	 * resource ids collapse into one set entry.
	 */
	private Set<String> getProcessElementIds(String data){
		JSONObject json = JSON.parseObject(data);
		JSONArray childShapes = json.getJSONArray("childShapes");
		Set<String> ret = new HashSet<String>(childShapes.size());
		for (Object obj : childShapes) {
			JSONObject child = (JSONObject) obj;
			ret.add(child.getString("resourceId"));
		}
		return ret;
	}
	
}
