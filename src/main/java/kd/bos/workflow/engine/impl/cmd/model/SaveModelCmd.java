/*
 * Saves a workflow design model together with its graph JSON resource, as a command run inside a
 * CommandContext. execute rejects a null model, and for a model with no id but a key it rejects a
 * key already in use. saveOrUpdateModel then gives new models an id, stores the graph resource
 * through saveResources and inserts or updates the model row. It also processes the graph's
 * dynamic parts and, when the engine's event dispatcher is enabled, fires an after-save event. A
 * close listener runs node lifecycle save listeners once the command context closes, and any
 * failure while saving is rethrown as a KDException carrying the model-save error code.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.NewEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Holds the model to save and an optional resources map. The one-argument constructor leaves
 * resources null, which isWizardSave treats as a normal, non-wizard save.
 */
public class SaveModelCmd implements Command<Map<String, Object>>, Serializable {

	private static Log logger = LogFactory.getLog(SaveModelCmd.class);
	private static final long serialVersionUID = 1L;
	protected ModelEntity model;
	/**
	 * Read by key: featuresConfig, a list used to build a default graph, or graph_json, the
	 * editor's graph as a JSON string.
	 */
	protected Map<String, Object> resources;

	public SaveModelCmd(ModelEntity model) {
		this.model = model;
	}

	public SaveModelCmd(ModelEntity model, Map<String, Object> resources) {
		this.model = model;
		this.resources = resources;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		if (model == null) {
			throw new WFIllegalArgumentException("model is null");
		}

		// Key uniqueness is checked only for new models, meaning those with an empty id; an update
		// keeps its key without a new check.
		if ((WfUtils.isEmpty(model.getId())) && (WfUtils.isNotEmpty(model.getKey()))) {
            if (!commandContext.getProcessEngineConfiguration().getRepositoryService()
                .validateUniqueModelByKey(model.getKey())) {
            	throw new WFIllegalArgumentException(
            			String.format(ResManager.loadKDString("编码“%s”已存在。", "SaveModelCmd_1", "bos-wf-engine", new Object[0]), model.getKey()));
            }
		}

		return saveOrUpdateModel(commandContext);
	}

	private Map<String, Object> saveOrUpdateModel(CommandContext commandContext) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		try {
			// Decided before an id is generated, because after this point the model always has an
			// id and insert could no longer be told apart from update.
			final boolean isAddNew;
			if (WfUtils.isEmpty(model.getId())) {
				isAddNew = true;
				model.setId(ORM.create().genLongId("wf_model"));
			} else {
				isAddNew = false;
			}
			// Resources are saved before the model row so that the BPMN resource id set by
			// saveResources is stored with the model.
			String modelJson = saveResources(commandContext, model);
			saveOrUpdateBaseModel(commandContext, isAddNew);

			// Receives the graph JSON as returned by saveResources, which may already have had its
			// array element ids repaired.
			BpmnModelUtil.disposeDynamicPartial(modelJson,model.getId());

			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				Map<String, Object> params = new HashMap<String, Object>(5);
				params.put("modelId", model.getId());
				params.put("modelJson", modelJson);
				params.put("processNumber", model.getKey());

				// The event payload holds the model id, the saved graph JSON and the model key,
				// serialized as one JSON string.
				new EventTriggerCmd(ModelEventTypeConstants.AFTER_SAVE_OR_UPDATE_MODEL_EVENT, SerializationUtils.toJsonString(params)).execute(commandContext);
			}
			// Lifecycle save listeners run when the command context closes rather than now. Their
			// exceptions are only logged, so they cannot fail the close.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
				@Override
				public void closed(final CommandContext commandContext) {
					try {
						NodeLifecycleUtil.executeLifecycleSaveListener(SaveModelCmd.this.model,modelJson);
					}catch (Exception e) {
						log.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			});

		} catch (Exception e) {
			// Any exception from the steps above, including one from the event trigger, is wrapped
			// with its message under the model-save error code.
			throw new KDException(e, WFErrorCode.modelSaveError(), new Object[] { e.getMessage() });
		}
		return retMap;
	}

	/**
	 * Parses the graph with Jackson, converts it to a BpmnModel and takes the first user task's
	 * operation string, or else the main process trigger mode when that is non-empty. A parse
	 * error is only logged. A missing main process, or one with neither value, leaves the model
	 * operation unchanged.
	 */
	private void setOperation(String graph_json) {

		JsonNode jsonNode = null;
		try {
			jsonNode = new ObjectMapper().readTree(graph_json);
		} catch (JsonProcessingException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		if (null != jsonNode) {
			BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			// 流程编辑器的第一次保存允许为空，发现该值为空时不更新该字段。
			if (process != null) {
				UserTask firstUser = BpmnModelUtil.getFirstUserTask(process);
				if (firstUser != null) {
					model.setOperation(firstUser.getOperationStr());
				} else if (WfUtils.isNotEmpty(process.getTriggerMode())){
					model.setOperation(process.getTriggerMode());
				}
			}
		}
	}

	/**
	 * BizFlow models are logged under the bpm application type and all others under wf. The method
	 * then inserts or updates the model row and writes a matching add or modify log entry carrying
	 * the model id and key.
	 */
	private void saveOrUpdateBaseModel(CommandContext commandContext, boolean isAddNew) {
		String appType = "wf";
		if("BizFlow".equals(model.getType())) {
			appType = "bpm";
		}
		if (isAddNew) {
			commandContext.getModelEntityManager().insert(model);
			WfUtils.addLog("wf_model",
					ResManager.loadKDString("新增保存流程", "SaveModelCmd_2", "bos-wf-engine", new Object[0]),
					String.format(ResManager.loadKDString("流程ID：%1$s，编码：%2$s。", "SaveModelCmd_3", "bos-wf-engine", new Object[0]),
                        model.getId(), model.getKey()), appType);
		} else {
			commandContext.getModelEntityManager().updateModel(model);
			WfUtils.addLog("wf_model",
					ResManager.loadKDString("修改保存流程", "SaveModelCmd_4", "bos-wf-engine", new Object[0]),
					String.format(ResManager.loadKDString("流程ID：%1$s，编码：%2$s。", "SaveModelCmd_3", "bos-wf-engine", new Object[0]),
                        model.getId(), model.getKey()), appType);
		}
	}

	/**
	 * Produces the graph JSON, stores it in the graph_json resource, extracts multi-language words
	 * and returns the stored JSON. A wizard save builds a default BpmnModel from the model type
	 * and feature configuration. Otherwise the supplied graph_json is used and the model operation
	 * is derived from it, and a failure in that step is only logged.
	 */
	private String saveResources(CommandContext commandContext, ModelEntity modelEntity) {
		String graph_json = null;
		if (isWizardSave()) {
			/*
			 * 向导保存时，根据特性配置自动生成默认流程json
			 */
			BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(
					GraphCodecUtils.getModelTypeByProcessType(modelEntity.getType()),
					(List) resources.get("featuresConfig"));
			graph_json = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);

		} else {
			graph_json = (String) resources.get("graph_json");
			try {
				setOperation(graph_json);
			} catch (Exception e) {
				logger.error("save failed!" + WfUtils.getExceptionStacktrace(e));
			}
		}

		JSONObject root = JSON.parseObject(graph_json);
		// bosVersion is read from the graph's top-level properties object and decides whether
		// older element ids must be rewritten.
		String bosVersion = (String)root.getJSONObject("properties").get("bosVersion");

		// 修正老版本创建的数组元素id
		if (WFEngineVersion.isPreviousVersion(bosVersion, "1.1.631")) {
			graph_json = BpmnDiffUtil.fixArrayElementId(graph_json);
		}

		// Reuses the model's BPMN resource when its id is set and creates one otherwise. The id is
		// then written back so a newly created resource is linked to the model.
		ResourceEntity bpmnResource = updateOrCreateResourceEntity(commandContext, modelEntity.getBPMNXMLID(), graph_json, modelEntity,
				"graph_json");
		modelEntity.setBPMNXMLID(bpmnResource.getId());

		/*
		 * 未发布过的模型使用初始版本号0002，否则升级一次版本号
		 */
		String version = "";
		if (!modelEntity.isPublish()) {
			version = "0002";
		} else {
			// This version is used only for word extraction; the model's own version field is not
			// changed here.
			version = VersionUtils.getNextVersion(modelEntity.getVersion());
		}
		// Expects the model to have a name, since toString is called on it to get the process name
		// text.
		String name = modelEntity.getName().toString();

		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnResource.getId(), name, modelEntity.getId(),
				version, modelEntity.getKey());

		return graph_json;
	}

	/**
	 * Loads the resource by id when one is given. Otherwise it creates and inserts a new
	 * wf_resource and fills it with default multi-language content. In both cases it sets the
	 * graph data, a name of key.type (key P001 and type graph_json give P001.graph_json) and the
	 * request language, then updates the row.
	 */
	private ResourceEntity updateOrCreateResourceEntity(CommandContext commandContext, Long resourceId, String context,
			ModelEntity modelEntity, String type) {

		ResourceEntity entity = null;
		if (WfUtils.isNotEmpty(resourceId)) {
			entity = (ResourceEntity) new GetSingleEntityCmd(resourceId, "wf_resource").execute(commandContext);
		} else {
			entity = (ResourceEntity) new NewEntityCmd("wf_resource").execute(commandContext);
			// Inserted before getDefaultContent runs, because that method builds its templates
			// with the entity's id.
			commandContext.getResourceEntityManager().insert(entity);
			entity.setContent(getDefaultContent(modelEntity, entity));
		}
		entity.setData(context);
		entity.setName(String.format("%s.%s", model.getKey(), type));
		entity.setCurrentLanguage(RequestContext.get().getLang().toString());
		commandContext.getResourceEntityManager().update(entity);
		return entity;
	}

	/**
	 * Builds one JSON template for each language key found in either the model name or the
	 * description. A language present in only one of them still gets a template, holding just the
	 * non-empty text. The method returns an empty LocaleString when both name and description are
	 * null.
	 */
	private ILocaleString getDefaultContent(ModelEntity modelEntity, ResourceEntity resourceEntity) {

		ILocaleString content = new LocaleString();
		Long resourceId = resourceEntity.getId();
		ILocaleString processName = modelEntity.getName();
		ILocaleString description = modelEntity.getDescription();

		if (processName == null && description == null)
			return content;

		if (processName == null) {
			processName = new LocaleString();
		}
		if (description == null) {
			description = new LocaleString();
		}

		// Guava union view: name keys zh_CN and en_US plus description key zh_CN give two loop
		// passes, one per distinct language.
		Set<String> keys = Sets.union(processName.keySet(), description.keySet());

		if (!keys.isEmpty()) {
			for (String key : keys)
			{
				String name = processName.get(key);
				String desc = description.get(key);

				Map<String, Object> template = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(resourceId,
						name != null ? name : "", modelEntity.getId(), modelEntity.getVersion(), key);
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) template.get("data");
				if (WfUtils.isNotEmpty(name))
				{
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("name"), name);
				}

				if (WfUtils.isNotEmpty(desc))
				{
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("documentation"), desc);
				}
				
				// Each language's template is stored as a JSON string under that language key.
				content.put(key, JSON.toJSONString(template));
			}
		}

		return content;
	}

	private boolean isWizardSave() {
		// A non-null featuresConfig entry marks a wizard save; a null map or a missing entry means
		// the graph comes from graph_json.
		if (resources != null && resources.get("featuresConfig") != null) {
			return true;
		}
		return false;
	}
}
