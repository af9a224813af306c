/*
 * Builds an export file for one workflow model by collecting related records into a DeployModel
 * that each loader step adds to. The records are the wf_model record, its category and the
 * category's parent, the BPMN resource text, the bill subject configuration and the base data
 * referenced in that text. The model must be loaded first, because the later steps read from it.
 * The resource text must be loaded before the base data step, because that step scans the text.
 * Once everything is collected, export listeners are triggered. The DeployModel then becomes a
 * DeployFile named after the model key. The protected hooks let subclasses replace single steps.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 *
 * 获取工作流模型文件
 *
 */
public class GetDeployModelFileCmd implements Serializable, Command<DeployFile> {

	private static final long serialVersionUID = 3818433633911856771L;

	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Checked with WfUtils.isEmpty in execute before any database read.
	 */
	private long modelId;
	/**
	 * Appended to the model key to form the file name; for example, key "leave" gives
	 * "leave.process".
	 */
	private static final String FILE_SUFFIX = ".process";

	public GetDeployModelFileCmd(long modelId) {
        this.modelId = modelId;
    }

	@Override
	public DeployFile execute(CommandContext commandContext) {
		// The primitive id is boxed so that WfUtils.isEmpty can check it, and a
		// WFIllegalArgumentException is thrown before any loading when it is empty.
		if(WfUtils.isEmpty(Long.valueOf(modelId))){
			throw new WFIllegalArgumentException(ResManager.loadKDString("流程模型的modelID为空。",
					"GetDeployModelFileCmd_1", "bos-wf-engine", new Object[0]));
		}

		return getDeployModel(commandContext, Long.valueOf(modelId));
	}

	/**
	 * Steps run in a fixed order: model, category, resource, bill subject, base data, then
	 * listeners. Only the model step throws when nothing is found; the other steps skip or log
	 * instead.
	 */
	protected DeployFile getDeployModel(CommandContext commandContext, Long id) {
		DeployModel deploy = getDeployModel();
		DynamicObject model = loadModel(id, deploy);
		loadCategory(deploy, model);
		Long bpmnxmlid = getResourceId(model);
		// Becomes the input for the base data scan, so it must be loaded before
		// loadBaseDatasForModel; when the resource id is empty or its record is absent, it stays
		// "".
		String data = loadResource(deploy, bpmnxmlid);
		loadBillSubject(deploy, model);
		loadBaseDatasForModel(deploy, data);
		// Runs only after every record is in the DeployModel, so listeners see a complete export.
		executeListener(commandContext, model);
		return deploy.toDeployFile(getDeployFileName(model));
	}

	/**
	 * Has two effects: an after-export event that fires right away when the BEC dispatcher is
	 * enabled, and a lifecycle export listener that is deferred until the command context closes.
	 */
	protected void executeListener(CommandContext commandContext, DynamicObject model) {
		String key = model.getString("key");
		if(commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			// The event payload is JSON holding the model key under "processNumber".
			Map<String, Object> params = new HashMap<>(1);
			params.put("processNumber",key);

			// Runs synchronously in the same command context, before the file is built.
			new EventTriggerCmd(ModelEventTypeConstants.AFTER_EXPORT_MODEL_EVENT, SerializationUtils.toJsonString(params))
					.execute(commandContext);
		}

		// Runs when the context closes, after execute has returned. Exceptions are only logged, so
		// they never reach the caller.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
			@Override
			public void closed(CommandContext commandContext) {
				try {
					NodeLifecycleUtil.executeLifecycleExportListener(model);
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		});
	}

	/**
	 * Factory hook that lets subclasses supply their own DeployModel subtype.
	 */
	protected DeployModel getDeployModel() {
		return new DeployModel();
	}

	/**
	 * Returns a primitive long, which getDeployModel boxes into the Long that loadResource checks.
	 */
	protected long getResourceId(DynamicObject model) {
		return model.getLong("bpmnxmlid");
	}

	protected String getDeployFileName(DynamicObject model) {
		String key = model.getString("key");
		return key + FILE_SUFFIX;
	}

	protected String getEntityNumber(DynamicObject model) {
		return model.getString("entrabill");
	}

	/**
	 * Loads the wf_model record by id. It throws KDBizException with the id when nothing comes
	 * back, and otherwise adds the first record to the DeployModel's models.
	 */
	protected DynamicObject loadModel(Long id, DeployModel deploy) {
		DynamicObject[] models = BusinessDataReader.load(new Long[]{id}, EntityMetadataCache.getDataEntityType("wf_model"), Boolean.TRUE);

		if ((models == null) || (models.length == 0)) {
			throw new KDBizException(String.format(ResManager.loadKDString("流程模型信息读取异常，ModelID：%s。",
					"GetDeployModelFileCmd_2", "bos-wf-engine", new Object[0]), id));
		}

		DynamicObject model = models[0];
		deploy.getModels().add(model);

		return model;
	}

	/**
	 * Adds the model's category, and adds the category's parent only when the category is a leaf.
	 * For example, leaf category 10 with parentid 3 adds record 10 and then record 3. A category
	 * that is not a leaf adds only itself.
	 */
	protected void loadCategory(DeployModel deploy, DynamicObject model) {
		Long categoryid = 0L;
		Long parentCategoryid = 0L;

		// A model without a category reference leaves categoryid at 0L for the load below.
		DynamicObject category = (DynamicObject)model.get("categoryid");
		if (category != null)
			categoryid = category.getLong("id");

		DynamicObject[] categories = BusinessDataReader.load(new Long[]{categoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"),
				Boolean.FALSE);
		// A result is used only when exactly one record comes back; any other result is logged and
		// the parent step is skipped.
		if ((categories != null) && (categories.length == 1)) {
			deploy.getCategories().add(categories[0]);

			if (categories[0].getBoolean("isleaf"))
				parentCategoryid = categories[0].getLong("parentid");
		} else {
			logger.warn("读取流程子类别信息异常");
		}

		// parentCategoryid stays at its initial 0L unless a single leaf category was read.
		if (WfUtils.isNotEmpty(parentCategoryid)) {
			categories = BusinessDataReader.load(new Long[]{parentCategoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"),
					Boolean.FALSE);
			if ((categories != null) && (categories.length == 1))
				deploy.getCategories().add(categories[0]);
			else
				logger.warn("读取流程父类别信息异常");
		}
	}

	/**
	 * Returns the resource's "data" text after adding its record to the DeployModel, or returns ""
	 * and logs when the id is empty or the record is absent.
	 */
	private String loadResource(DeployModel deploy, Long bpmnxmlid) {
		String data = "";

		if (WfUtils.isNotEmpty(bpmnxmlid)) {
			DynamicObject resource = BusinessDataReader.loadSingle(bpmnxmlid, EntityMetadataCache.getDataEntityType("wf_resource"), Boolean.FALSE);
			if (resource != null) {
				data = resource.getString("data");
				deploy.getResources().add(resource);
			} else {
				logger.warn("读取流程资源信息异常");
			}
		} else {
			logger.warn("流程资源信息为空或缺少");
		}
		return data;
	}

	/**
	 * Finds the bill subject configuration whose entityNumber equals the model's "entrabill"
	 * value, loading only the listed fields. Nothing is added when no record matches.
	 */
	private void loadBillSubject(DeployModel deploy, DynamicObject model) {
		String entityNumber = getEntityNumber(model);
		DynamicObject billSubject = BusinessDataServiceHelper.loadSingle("wf_billsubjectmodel",
				"id,billId,billName,billSubject,entityNumber,formKey,formKeyName,businessFieldMappingInfo",
				new QFilter[]{
						new QFilter("entityNumber", "=", entityNumber)
				});
		if (billSubject != null)
			deploy.getBillSubject().add(billSubject);
	}

	/**
	 * Each call reads the resource text for references to one entity and fills the matching
	 * DeployModel collection.
	 */
	private void loadBaseDatasForModel(DeployModel deploy, String data) {
		ImportExportProcessUtil.loadBaseDataForModel("wf_role", data, true, null, deploy.getRoles());
		ImportExportProcessUtil.loadBaseDataForModel("wf_orgtype", data, true, null, deploy.getOrgType());
		ImportExportProcessUtil.loadBaseDataForModel("wf_keyauditor", data, true, null, deploy.getKeyAuditor());
		ImportExportProcessUtil.loadMobileBillSummaryForModel("bos_mobileformconfig", data, deploy.getMobileFormConfig());
		ImportExportProcessUtil.loadMobileBillSummaryForModel("wf_mbillsummary_cfg", data, deploy.getMobileBillSummaryCfg());

		// Returns the ids used in the next call, so the audit comment groups depend on this step
		// running first.
		Set<Long> auditCommentIds = ImportExportProcessUtil.loadCommonAuditCommentForModel("wf_commonauditcommenttree", data,
				deploy.getCommonAuditComment());
		ImportExportProcessUtil.loadAuditCommentGroupForSchemeOrModel("wf_auditcommentgroup", auditCommentIds, deploy.getAuditCommentGroup());

		// Unlike the role, org type and key auditor calls, this call passes false and the "mc_"
		// prefix.
		ImportExportProcessUtil.loadBaseDataForModel("wf_expressionext", data, false, "mc_", deploy.getExpressionExtension());
	}
}
