/*
 * Creates one process model per template for an app and returns a map from template id to model
 * id. Pass one builds each model's key, category, entity and org, and hands it to
 * CreateModelByTemplateCmd. If an entity mapping was given, pass two reloads the new models' graph
 * resources. EntityProcessor then rewrites them to swap entity and role references and to point
 * subprocess calls at the newly created models. resourceModelMap and modelTemplateMap carry the
 * resource-to-model-to-template links from pass one into pass two.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

public class CreateProcessesByTemplatesCmd implements Command<Map<Long, Long>> {
	private String appId;
	private List<Long> templateIds;
	private EntityProcessor entityProcessor;
	/**
	 * Old entity id to new entity id; never null after the constructor, so the emptiness check in
	 * execute is safe.
	 */
	private Map<String, String> entityIdRelation;
	// 存储资源和模型的关系
	private Map<Long, Long> resourceModelMap;
	// 模型和模板的对应关系
	private Map<Long, Long> modelTemplateMap;
	private Log log;
	/**
	 * Seeded with the current time in milliseconds and incremented per generated number, so
	 * numbers from one run differ by their suffix.
	 */
	private long index; // 用于生成流程编码

	public CreateProcessesByTemplatesCmd(String appId, List<Long> templateIds, Map<String, String> entityMap,
			Map<String, String> roleMap) {
		this.resourceModelMap = new HashMap<Long, Long>();
		this.modelTemplateMap = new HashMap<Long, Long>();
		this.log = LogFactory.getLog(getClass());
		this.index = System.currentTimeMillis();
		this.appId = appId;
		this.templateIds = templateIds;
		this.entityIdRelation = (entityMap != null ? entityMap : new HashMap<String, String>());
		this.entityProcessor = new EntityProcessor(entityIdRelation, roleMap);
	}

	@Override
	public Map<Long, Long> execute(CommandContext commandContext) {
		// Returned empty when the app is unknown or no template ids were given.
		Map<Long, Long> ret = new HashMap<Long, Long>(16);
		DynamicObject app = BizAppServiceHelp.getBizAppByID(appId);
		if (app == null) {
			log.debug(String.format("invalid appId: %s", new Object[] { appId }));
			return ret;
		}
		if (templateIds == null || templateIds.isEmpty()) {
			log.debug("templateIds is null.");
			return ret;
		}

		log.debug(String.format("CreateProcessesByTemplates: appId:%s templateIds:%s entityMap:%s roleMap:%s",
				new Object[] { appId, templateIds, entityIdRelation, entityProcessor.getRoleIdRelationString() }));

		ret = new HashMap<Long, Long>(templateIds.size());
		Date now = WfUtils.now();
		RequestContext requestContext = RequestContext.get();
		long orgId = requestContext.getOrgId();
		long userId = requestContext.getCurrUserId();
		ProcTemplateEntityManager tplManager = commandContext.getProcTemplateEntityManager();
		QFilter[] filters = { new QFilter("id", "in", templateIds) };
		List<ProcTemplateEntity> templates = tplManager.findByQueryFilters(filters);
		// Ids that match no template are dropped by the query, so ret only holds templates that
		// were found.
		if (templates == null || templates.isEmpty()) {
			return ret;
		}

		// The first template's process type picks the single category that every model in this
		// batch is filed under.
		String processType = templates.get(0).getProcessType();
		Long procCategoryId = commandContext.getProcessCategoryEntityManager().getOrCreateCategory(null, appId,
				processType);
		ModelEntity modelEntity = null;
		List<Long> modelIds = new ArrayList<Long>(templates.size());
		for (ProcTemplateEntity template : templates) {
			String procNumber = generateProcNumber(template);
			modelEntity = new ModelEntityImpl();
			modelEntity.setKey(procNumber);
			modelEntity.setBusinessId(procNumber);
			modelEntity.setCategory(procCategoryId);
			modelEntity.setType(template.getProcessType());
			modelEntity.setCreatorId(userId);
			modelEntity.setModifierId(userId);
			modelEntity.setOrgUnitId(orgId);
			String entityId = template.getEntityId();
			String entityNumber = template.getEntityNumber();
			// A mapped entity uses its new id and the number looked up for it; otherwise the
			// template's own entity id and number are kept.
			String newEntityId = (entityId != null ? this.entityIdRelation.get(entityId) : null);
			if (newEntityId != null) {
				modelEntity.setEntraBillId(newEntityId);
				String newEntityNumber = this.entityProcessor.getEntityNumber(newEntityId);
				modelEntity.setEntraBill(newEntityNumber);
			} else {
				modelEntity.setEntraBillId(entityId);
				modelEntity.setEntraBill(entityNumber);
			}
			modelEntity.setName(template.getName());
			modelEntity.setApplicationId(appId);
			modelEntity.setCreateDate(now);

			Long templateId = template.getId();
			// Each model is created by a nested command in the same context, so all of them exist
			// before pass two reads them.
			Long modelId = new CreateModelByTemplateCmd(templateId, modelEntity).execute(commandContext);
			modelIds.add(modelId);
			ret.put(templateId, modelId);
			this.modelTemplateMap.put(modelId, templateId);
		}

		// Without an entity mapping, the graphs stay as copied from the templates, whatever the
		// role map holds.
		if (this.entityIdRelation.isEmpty())
			return ret;
		// Only id and bpmnxmlid are needed, to map each resource id to its model.
		String fields = String.format("%s,%s", new Object[] { "id", "bpmnxmlid" });
		List<ModelEntity> models = commandContext.getModelEntityManager().findModelEntitiesByIds(modelIds, fields);
		for (ModelEntity model : models)
			this.resourceModelMap.put(model.getBPMNXMLID(), model.getId());
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		List<ResourceEntity> resources = resourceManager.findResourcesByIds(this.resourceModelMap.keySet());

		// 替换实体信息、角色等外部依赖
		for (ResourceEntity resource : resources) {
			// ret is passed in so subprocess calls can be redirected from template ids to the new
			// model ids.
			replaceEntityInfoEtc(resourceManager, resource, ret);
		}
		return ret;
	}

	/**
	 * 替换实体信息、角色等外部依赖
	 */
	private void replaceEntityInfoEtc(ResourceEntityManager resourceManager, ResourceEntity resource,
			Map<Long, Long> templateModelMap) {
		String data = resource.getData();
		// Follows the chain resource id to model id to template id filled in pass one.
		Long modelId = this.resourceModelMap.get(resource.getId());
		Long templateId = this.modelTemplateMap.get(modelId);
		// The first call swaps entity and role references for this template and model. The second
		// rewrites subprocess calls using the full template-to-model map, which is why this runs
		// after every model exists.
		String newData = this.entityProcessor.getReplacedData(data, templateId, modelId);
		// 处理调用子流程
		newData = this.entityProcessor.getReplacedData(newData, templateModelMap);
		resource.setData(newData);
		resourceManager.update(resource);
	}

	/**
	 * Builds Proc_entityNumber_type_index. For example, entity number bill on a BizFlow template
	 * with index 1000 gives Proc_bill_bizflow_1000, and the next call uses 1001. A mapped entity's
	 * number replaces the template's.
	 */
	private String generateProcNumber(ProcTemplateEntity template) {
		String type = null;
		String processType = template.getProcessType();
		String entityNumber = template.getEntityNumber();
		String entityId = template.getEntityId();
		if (WfUtils.isNotEmpty(entityId)) {
			String newEntityId = this.entityProcessor.getNewEntityId(entityId);
			if (WfUtils.isNotEmpty(newEntityId)) {
				entityNumber = this.entityProcessor.getEntityNumber(newEntityId);
			}
		}
		// Switching on a String throws when the process type is null; types other than the two
		// named fall to audit.
		switch (processType) {
		case "NoCodeFlow":
			type = "nocode";
			break;
		case "BizFlow":
			type = "bizflow";
			break;
		default:
			type = "audit";
		}

		return String.format("Proc_%s_%s_%s", new Object[] { entityNumber, type, Long.valueOf(this.index++) });
	}
}
