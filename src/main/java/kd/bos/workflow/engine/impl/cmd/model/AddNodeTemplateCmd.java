/*
 * Validates a NodeTemplate from the API and inserts it as a new node template. The constructor
 * gathers the built-in and extended stencil type codes. execute checks, in order: required fields,
 * that the app exists, the number's format, that the number is not a reserved code, that the group
 * is not the system group, that the stencil type exists, and that the number is unused. The first
 * failed check throws KDBizException with a localized message before anything is written; when all
 * pass, getNodeTemplateEntity builds the entity that is inserted.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

public class AddNodeTemplateCmd implements Command<Void>, Serializable {

	private transient Log log = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = 6335050373399594576L;

	private NodeTemplate template;

	/**
	 * Reserved numbers, gathered once in the constructor, so codes registered after this command
	 * is built are not rejected by it.
	 */
	private Set<String> types = new HashSet<>();

	public AddNodeTemplateCmd(NodeTemplate template) {
		this.template = template;
		types.addAll(ModelConfigUtil.getBuiltInStencilTypes());
		types.addAll(ModelConfigUtil.getAllExtendedStencilTypes());
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (template == null) {
			throw new KDBizException(ResManager.loadKDString("参数不能为空。", "AddNodeTemplateCmd_2", "bos-wf-engine"));
		}
		// The property name is substituted for %s, giving one message per missing field.
		String tipTpl = ResManager.loadKDString("参数属性“%s”不能为空。", "AddNodeTemplateCmd_1", "bos-wf-engine");
		if (WfUtils.isEmpty(template.getStencilType())) {
			throw new KDBizException(String.format(tipTpl, "stencilType"));
		}
		if (WfUtils.isEmpty(template.getName())) {
			throw new KDBizException(String.format(tipTpl, "name"));
		}

		if (WfUtils.isEmpty(template.getNumber())) {
			throw new KDBizException(String.format(tipTpl, "number"));
		}

		if (WfUtils.isEmpty(template.getAppId())) {
			throw new KDBizException(String.format(tipTpl, "appId"));
		}
		logInfo();

		// The app id must be an existing row of bos_devportal_bizapp; this database check runs
		// only after the cheaper empty-field checks pass.
		if (!QueryServiceHelper.exists("bos_devportal_bizapp", template.getAppId())) {
			throw new KDBizException(ResManager.loadKDString("应用找不到，请检查appID是否存在。", "AddNodeTemplateCmd_3", "bos-wf-engine"));
		}
		// Requires a letter followed by at least one letter, digit or underscore, so "a1" and
		// "A_b" pass while "a" (too short) and "1a" (leading digit) are rejected.
		if (!template.getNumber().matches("^[A-Za-z][A-Za-z0-9_]+$")) {
			throw new KDBizException(
					ResManager.loadKDString("“编码”应使用字母、数字、下划线的组合，且必须以字母开头。", "AddNodeTemplateCmd_4", "bos-wf-engine"));
		}

		if (types.contains(template.getNumber())) {
			throw new KDBizException(
					ResManager.loadKDString("节点模板编码不能与系统内置编码相同。", "AddNodeTemplateCmd_5", "bos-wf-engine"));

		}
		// The group id is compared as a string against the system node group id; a null group id
		// passes this check.
		if (String.valueOf(NodeTemplateEntityConstants.SYSTEMNODEID).equals(template.getGroupId())) {
			throw new KDBizException(ResManager.loadKDString("节点模板分组不能选择系统节点分组。",
					"AddNodeTemplateCmd_8", "bos-wf-engine"));
		}
		NodeTemplateEntityManager templateManager = commandContext.getNodeTemplateEntityManager();
		// The stencil type must equal the number of an already stored node template.
		QFilter[] stencilTypeFilters = new QFilter[] { new QFilter("number", "=", template.getStencilType()) };
		boolean stencilTypeExists = templateManager.exist(stencilTypeFilters);
		if (!stencilTypeExists) {
			throw new KDBizException(
					ResManager.loadKDString("参数“stencilType”的值不存在。", "AddNodeTemplateCmd_7", "bos-wf-engine"));
		}
		// The uniqueness check runs just before the insert; a matching number stops the command
		// with nothing written.
		QFilter[] filters = new QFilter[] { new QFilter("number", "=", template.getNumber()) };
		boolean exists = templateManager.exist(filters);
		if (exists) {
			throw new KDBizException(ResManager.loadKDString("“编码”已存在。", "AddNodeTemplateCmd_6", "bos-wf-engine"));
		}
		templateManager.insert(getNodeTemplateEntity());
		return null;
	}

	private void logInfo() {
		String info = "addNodeTemplate: stencilType: %s, name: %s, number: %s, properties: %s, bizIdentification: %s, appId: %s, cloudId: %s, processType: %s, version: %s, status: %s, enable: %s";
		log.debug(String.format(info, template.getStencilType(), template.getName(), template.getNumber(),
				template.getProperties(), template.getBizIdentification(), template.getAppId(), template.getCloudId(),
				template.getProcessType(), template.getVersion(), template.getStatus(), template.getEnable()));
	}

	private NodeTemplateEntity getNodeTemplateEntity() {
		NodeTemplateEntity entity = new NodeTemplateEntityImpl();
		entity.setStencilType(template.getStencilType());
		entity.setName(template.getName());
		entity.setNumber(template.getNumber());
		entity.setAppId(template.getAppId());
		entity.setProperties(template.getProperties());
		entity.setBizIdentification(template.getBizIdentification());
		// The cloud id comes from the app metadata cache; if that cache has no entry, the cloud id
		// is left unset and only a debug line is written.
		AppInfo appInfo = AppMetadataCache.getAppInfo(template.getAppId());
		if (appInfo == null) {
			log.debug(String.format("AppInfo is null. AppId: %s", template.getAppId()));
		} else {
			entity.setCloudId(appInfo.getCloudId());
		}
		if(WfUtils.isNotEmpty(template.getProcessType())) {
		    entity.setProcessType(template.getProcessType());
        }
		if(WfUtils.isNotEmpty(template.getVersion())) {
		    entity.setVersion(template.getVersion());
        }
		// Empty status and enable values fall back to the STATUSVALUE and ENABLEVALUE constants.
		if (WfUtils.isNotEmpty(template.getStatus())){
			entity.setStatus(template.getStatus());
		}else{
			entity.setStatus(NodeTemplateEntityConstants.STATUSVALUE);
		}
		if (WfUtils.isNotEmpty(template.getEnable())){
			entity.setEnable(template.getEnable());
		}else {
			entity.setEnable(NodeTemplateEntityConstants.ENABLEVALUE);
		}
		entity.setProcessType(ModelType.AuditFlow.toString());
		entity.setVersion(NodeTemplateEntityConstants.VERSION_PREMIUM);
		entity.setGroupId(template.getGroupId());
        entity.setEntityId(template.getEntityId());
		// Every template created here is marked not extended, not initialization data and not a
		// system node, whatever the input says.
		entity.setDevelopmentType("D");
		entity.setExtend(false);
		entity.setInitialization(false);
		entity.setSystemNode(false);
		return entity;
	}

}
