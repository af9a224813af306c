/*
 * Holds the records exported for workflow schemes and writes them as indented DCXML through a
 * shared ExportSchemeBinder. The records run from scheme, process definition, model, config and
 * deployment rows to participant settings, conditional rules, roles, resources and comment
 * configuration. Callers add DynamicObject items to the live lists returned by the getters, then
 * call toDeployFile once the lists are complete. All lists start empty and have no setters, so no
 * list getter returns null.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

public class ExportScheme {

	private static final long serialVersionUID = -7126287230799713288L;

	/**
	 * A single binder instance is reused by every toDeployFile call and returned by getDCBinder.
	 */
	private static final ExportSchemeBinder DEPLOY_SCHEME_BINDER = new ExportSchemeBinder();

	private String bosVersion;

	/**
	 * Each list appears in the output as a collection property because its getter carries
	 * CollectionPropertyAttribute with Object as the item type.
	 */
	private List<DynamicObject> schemes = new ArrayList<>();
	private List<DynamicObject> processDefinitions = new ArrayList<>();
	private List<DynamicObject> processModel = new ArrayList<>();
	private List<DynamicObject> processConfigs = new ArrayList<>();
	private List<DynamicObject> deployments = new ArrayList<>();
	private List<DynamicObject> participantmodelcfgs = new ArrayList<>();
	private List<DynamicObject> conditionalrules = new ArrayList<>();
	private List<DynamicObject> resources = new ArrayList<>();
	private List<DynamicObject> roles = new ArrayList<>();
	private List<DynamicObject> billSubject = new ArrayList<>();
	private List<DynamicObject> categories = new ArrayList<>();
	private List<DynamicObject> orgType = new ArrayList<>();

	// 移动端的表单配置和待办汇总配置
	private List<DynamicObject> mobileFormConfig = new ArrayList<>();
	private List<DynamicObject> mobileBillSummaryCfg = new ArrayList<>();
	//通用审批意见配置
	private List<DynamicObject> commonAuditComment = new ArrayList<>();
	//通用审批意见组配置
	private List<DynamicObject> auditCommentGroup = new ArrayList<>();

	private List<DynamicObject> expressionExtension = new ArrayList<>();

	//关键审批人
	private List<DynamicObject> keyAuditor = new ArrayList<>();

	/**
	 * Defaults to true, the same value that the DefaultValueAttribute on isMultilanguage declares.
	 */
	private boolean multilanguage = true;

	@SimplePropertyAttribute
	public String getBosVersion() {
		// An unset version is fixed to "1.0" on first read and stored, so later reads and
		// serialization see the same value. Setting null later brings the default back on the next
		// read.
		if(bosVersion==null){
			bosVersion="1.0";
		}
		return bosVersion;
	}
	public void setBosVersion(String bosVersion) {
		this.bosVersion = bosVersion;
	}
	//单据关联
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getBillSubject() {
		return billSubject;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getSchemes() {
		return schemes;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessDefinitions() {
		return processDefinitions;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessModel() {
		return processModel;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessConfigs() {
		return processConfigs;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getDeployments() {
		return deployments;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getParticipantmodelcfgs() {
		return participantmodelcfgs;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getConditionalrules() {
		return conditionalrules;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getResources() {
		return resources;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getRoles() {
		return roles;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getCategories() {
        return categories;
    }

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getOrgType() {
		return orgType;
	}

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getMobileFormConfig() {
		return mobileFormConfig;
	}

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getMobileBillSummaryCfg() {
		return mobileBillSummaryCfg;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getCommonAuditComment() {
		return commonAuditComment;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getAuditCommentGroup() {
		return auditCommentGroup;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getExpressionExtension() {
		return expressionExtension;
	}

	/**
	 * Static, so the binder can be obtained without building an ExportScheme.
	 */
	public static DcBinder getDCBinder() {
		return DEPLOY_SCHEME_BINDER;
	}

	public DeployFile toDeployFile(String fileName) {
		// Each call makes its own serializer with indentation and newlines, so repeated exports
		// share only the binder.
		DcxmlSerializer serializer = new DcxmlSerializer(getDCBinder());
		serializer.setIndent(true);
		serializer.setNewlines(true);
		// The result is a String rather than a stream, so the whole export is held in memory
		// before it is wrapped in the DeployFile.
		String fileContent = serializer.serializeToString(this, null);
		return new DeployFile(fileName, fileContent);
	}
	/**
	 * Serialized under the explicit name Multilanguage.
	 */
	@SimplePropertyAttribute(name="Multilanguage")
	@DefaultValueAttribute("true")
	public boolean isMultilanguage() {
		return multilanguage;
	}
	public void setMultilanguage(boolean multilanguage) {
		this.multilanguage = multilanguage;
	}
	/**
	 * Returns the live key-auditor list, so items added here go into the next toDeployFile output.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getKeyAuditor() {
		return keyAuditor;
	}
}
