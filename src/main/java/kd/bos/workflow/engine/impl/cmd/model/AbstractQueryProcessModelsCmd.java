/*
 * Template command that turns process model entities into ProcessModel objects with cloud and app
 * ids filled in. Subclasses supply the filters, and a null result returns an empty list without
 * querying. execute first maps every matching entity to a ProcessModel in query order. It then
 * loads all their categories in one query and sets cloud and app ids on the same objects through
 * modelMap. The returned list therefore keeps entity order, with category data added in place.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

public abstract class AbstractQueryProcessModelsCmd implements Command<List<ProcessModel>> {

	protected Log log = LogFactory.getLog(getClass());

	@Override
	public List<ProcessModel> execute(CommandContext commandContext) {

		QFilter[] filters = getQueryFilters(commandContext);
		if (filters == null) {
			return new ArrayList<ProcessModel>();
		}

		List<ModelEntity> entities = commandContext.getModelEntityManager().findByQueryFilters(filters);
		int size = entities.size();
		List<ProcessModel> models = new ArrayList<ProcessModel>(size);

		// Both maps are keyed by model id, so the second pass can reach the ProcessModel objects
		// already placed in the result list.
		Map<Long, ProcessModel> modelMap = new HashMap<Long, ProcessModel>(size);
		Map<Long, Long> modelCategoryMap = new HashMap<Long, Long>(size);

		Long modelId;
		ProcessModel processModel = null;
		for (ModelEntity entity : entities) {

			processModel = new ProcessModel();

			modelId = entity.getId();
			processModel.setId(modelId);
			processModel.setNumber(entity.getNumber());
			processModel.setBusinessId(entity.getBusinessId());
			processModel.setName(LocaleString.fromMap(entity.getName()));
			processModel.setDescription(LocaleString.fromMap(entity.getDescription()));
			processModel.setType(entity.getType());
			processModel.setEntityId(entity.getEntityId());
			processModel.setEntityNumber(entity.getEntityNumber());
			processModel.setOrgId(entity.getOrgId());
			processModel.setOperation(entity.getOperation());

			// Models can share a category; the IN filter below simply receives repeated ids.
			modelCategoryMap.put(modelId, entity.getCategory_2());

			modelMap.put(modelId, processModel);
			models.add(processModel);
		}

		QFilter[] categoryFilters = new QFilter[] { new QFilter("id", "in", modelCategoryMap.values()) };
		// Only id, parentid and applicationid are loaded, which is all the second pass reads.
		String fields = String.format("%s,%s,%s", "id", "parentid", "applicationid");
		List<ProcessCategoryEntity> categories = commandContext.getProcessCategoryEntityManager()
				.findByQueryFilters(categoryFilters, fields, null);
		Map<Long, ProcessCategoryEntity> categoryMap = new HashMap<Long, ProcessCategoryEntity>(categories.size());
		for (ProcessCategoryEntity category : categories) {
			categoryMap.put(category.getId(), category);
		}

		// A category whose parent id equals this value takes the first branch, e.g. parent 10000
		// with application "X" gives cloudId "X" and no app id.
		Long rootCategoryId = 10000L;
		ProcessCategoryEntity category = null;
		ProcessModel model = null;
		for (Map.Entry<Long, Long> entry : modelCategoryMap.entrySet()) {

			modelId = entry.getKey();
			Long categoryId = entry.getValue();
			category = categoryMap.get(categoryId);
			// A model whose category is not found keeps cloud id and app id unset.
			if (category == null) {
				continue;
			}

			model = modelMap.get(modelId);

			Long parentCategoryId = category.getParentId();
			String applicationId = category.getApplicationId();

			if (rootCategoryId.equals(parentCategoryId)) {
				// 2级业务分类
				model.setCloudId(applicationId);
			} else {
				// 3级，找到有2级云id
				DynamicObject bizApp = null;
				// A failed app lookup is logged, not thrown, so the model still gets its app id
				// but no cloud id.
				try {
					bizApp = BizAppServiceHelp.getBizAppByID(applicationId);
				} catch (Exception e) {
					log.warn(WfUtils.getExceptionStacktrace(e));
				}
				if (bizApp != null) {
					DynamicObject bizCloud = (DynamicObject) bizApp.get("bizcloud");
					// The cloud id is taken from the app's "bizcloud" reference.
					model.setCloudId(bizCloud.getString("id"));
				}
				model.setAppId(applicationId);
			}
		}

		return models;
	}

	/**
	 * Returning null makes execute return an empty list without querying models.
	 */
	protected abstract QFilter[] getQueryFilters(CommandContext commandContext);
}
