/*
 * Numbers and builds modify-log rows for dynamic configuration schemes. generateLatestVersion
 * finds the highest revision already logged for a scheme and returns the next one. generateEntity
 * turns one map of element change parameters into a new entity, converting the values through
 * ModelModifyLogUtils.handleSpecial and stamping the DYNAMIC_CONFIG_SCHEME type that the revision
 * query filters on. The entity is returned without being inserted.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class ModelModifyLogEntityManagerImpl extends AbstractEntityManager<ModelModifyLogEntity>
		implements ModelModifyLogEntityManager {

	public ModelModifyLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ModelModifyLogEntity> getManagedEntityClass() {
		return ModelModifyLogEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Lists 20 columns; oldval_tag and content_tag are not among them, so loaded entities
		// carry only the oldval and content values.
		return "id,revision,procdefid,procnum,schemeid,elementid,elementname,group,groupname,property,propertyname,modifierid,modifydate,operation,oldval,content,type,comment,elementtype,elementtypename";
	}

	@Override
	public Integer generateLatestVersion(Long schemeId) {
		// Only rows of the DYNAMIC_CONFIG_SCHEME type are counted, which is the type
		// generateEntity sets.
		String sql = "SELECT MAX(FREVISION) as revision FROM t_wf_modelmodifylog "
				+ "WHERE FSCHEMEID = ? "
				+ "AND FTYPE = ?;";
		// Starts at 0 so the result is 1 if the data set yields no row.
		Integer maxVersion = 0;
		try (DataSet ds = DB.queryDataSet("wf.engine.generateSchemeRecordLatestVersion", DBRoute.workflow, sql,
				new Object[] { schemeId, ModelModifyLogUtils.DYNAMIC_CONFIG_SCHEME })) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				maxVersion = row.getInteger(ModelModifyLogEntityConstants.REVISION);
			}
		}
		// The next revision is the maximum plus one: a highest logged revision of 4 gives 5, and a
		// scheme with no rows gives 1, through either a null maximum or the 0 start.
		return maxVersion != null ? (maxVersion + 1) : 1;
	}
	
	@Override
	public ModelModifyLogEntity generateEntity(ResourceEntity resourceEntity, IModelModifyLog entity, kd.bos.workflow.bpmn.model.Process process, Map<String, Object> eleParams) {
		// eleParams, entity and process must all be non-null, since each is dereferenced below.
		ModelModifyLogEntity mmlEntity = create();
		mmlEntity.setProcdefId(entity.getProcDefId());
		mmlEntity.setProcnum(process.getNumber());
		mmlEntity.setSchemeId(entity.getSchemeId());
		String elementId = null;
		// instanceof is false for a missing key or for a value of another type, so such a
		// parameter is skipped and its field stays unset; each key below follows the same pattern.
		if (eleParams.get("flowElementId") instanceof String) {
			elementId = (String)eleParams.get("flowElementId");
			mmlEntity.setElementId(elementId);
		}
		String elementName = null;
		if (eleParams.get("flowElementName") instanceof String) {
			elementName = (String)eleParams.get("flowElementName");
		}
		// An empty flowElementName falls back to the element id, so with flowElementId "task1" and
		// flowElementName "" the plain name becomes "task1".
		if (WfUtils.isEmpty(elementName)) {
			elementName = elementId;
		}
		String multiKey = BpmnModelUtil.getActivityNameMultiKey(elementId);
		// The localized name is looked up in the resource under a key built from the element id,
		// with the plain name passed in as well.
		ILocaleString localElementeName = BpmnModelUtil.getMultiLangFieldValueFromResource(resourceEntity, multiKey, elementName);
		mmlEntity.setElementName(localElementeName);
		String property = null;
		if (eleParams.get("property") instanceof String) {
			property = (String)eleParams.get("property");
			mmlEntity.setProperty(property);
		}
		ILocaleString propName = null;
		if (eleParams.get("propertyName") instanceof ILocaleString) {
			propName = (ILocaleString)eleParams.get("propertyName");
			mmlEntity.setPropertyName(propName);
		}
		String group = null;
		if (eleParams.get("group") instanceof String) {
			group = (String)eleParams.get("group");
			mmlEntity.setGroup(group);
		}
		Object groupName = eleParams.get("groupName");
		// The group name may arrive localized or as a plain String; a String is wrapped in a new
		// LocaleString.
		if (groupName instanceof ILocaleString) {
			mmlEntity.setGroupName((ILocaleString)eleParams.get("groupName"));
		} else if (groupName instanceof String) {
			mmlEntity.setGroupName(new LocaleString(groupName.toString()));
		}
		String operation = null;
		if (eleParams.get("operation") instanceof String) {
			operation = (String)eleParams.get("operation");
			mmlEntity.setOperation(operation);
		}
		String elementType = null;
		if (eleParams.get("elementType") instanceof String) {
			elementType = (String)eleParams.get("elementType");
			mmlEntity.setElementType(elementType);
		}
		ILocaleString elementTypeName = null;
		if (eleParams.get("elementTypeName") instanceof ILocaleString) {
			elementTypeName = (ILocaleString)eleParams.get("elementTypeName");
			mmlEntity.setElementTypeName(elementTypeName);
		}
		String oldVal = null;
		if (eleParams.get("oldValue") instanceof String) {
			oldVal = (String)eleParams.get("oldValue");
			// The raw old and new values go to the detail tag fields as given; the main fields get
			// their handleSpecial forms further down.
			mmlEntity.setDetailOldval(oldVal);
		}
		String newVal = null;
		if (eleParams.get("newValue") instanceof String) {
			newVal = (String)eleParams.get("newValue");
			mmlEntity.setDetailContent(newVal);
		}
		String path = null;
		if (eleParams.get("path") instanceof String) {
			path = (String)eleParams.get("path");
		}
		String semanticOldVal = ModelModifyLogUtils.handleSpecial(path, elementType, oldVal);
		mmlEntity.setOldval(semanticOldVal);
		String semanticNewVal = ModelModifyLogUtils.handleSpecial(path, elementType, newVal);
		// Runs after setOperation, so if the converted new value is empty, setContent replaces the
		// operation with "delete".
		mmlEntity.setContent(semanticNewVal);
		mmlEntity.setType(ModelModifyLogUtils.DYNAMIC_CONFIG_SCHEME);
		Integer revision = null;
		// The revision comes only from eleParams; this method does not call generateLatestVersion,
		// so without an Integer under "revision" the entity has none.
		if (eleParams.get("revision") instanceof Integer) {
			revision = (Integer)eleParams.get("revision");
			mmlEntity.setRevision(revision);
		}
		return mmlEntity;
	}
	
}
