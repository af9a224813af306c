/*
 * Inserts, queries and deletes base-data reference records, each tying a base-data id to a process
 * definition, scheme, node and property. Inserts build an entity through create, fill it via the
 * entity setters and hand it to insert. Deletions build QFilter arrays on the same column keys and
 * pass them to deleteByFilters. An activity id of a single space marks a record not tied to a
 * node, which the two clear methods use to separate node-bound records from node-less condition
 * records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BaseDataRefRecordManagerImpl extends AbstractEntityManager<BaseDataRefRecordEntity>
		implements BaseDataRefRecordManager {

	public BaseDataRefRecordManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends BaseDataRefRecordEntity> getManagedEntityClass() {
		return BaseDataRefRecordEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Columns loaded by queries; each name must match a key the entity getters read.
		return "id," + BaseDataRefRecordConstants.PROCDEFID + "," + BaseDataRefRecordConstants.PROCNUM + "," + BaseDataRefRecordConstants.SCHEMEID + ","
				+ BaseDataRefRecordConstants.VALUE + "," + BaseDataRefRecordConstants.TYPE + ","
				+ BaseDataRefRecordConstants.ACTIVITYID + "," + BaseDataRefRecordConstants.PROPERTY;
	}

	@Override
	public void clearBaseDataRefRecord(Long procDefId, Long schemeId) {
		QFilter q1 = new QFilter(BaseDataRefRecordConstants.PROCDEFID, QCP.equals, procDefId);
		QFilter q2 = new QFilter(BaseDataRefRecordConstants.SCHEMEID, QCP.equals, schemeId);
		// activityId=' '和activityId is null表示不带节点的基础数据引用记录
		QFilter q3 = new QFilter(BaseDataRefRecordConstants.ACTIVITYID, QCP.not_equals, " ");
		// Property must be present or equal one of the two condition markers; together with the
		// definition and scheme filters, this limits the deletion to one definition-and-scheme
		// pair.
		QFilter q4 = new QFilter(BaseDataRefRecordConstants.PROPERTY, "is not null", null)
				.or(new QFilter(BaseDataRefRecordConstants.PROPERTY, QCP.equals, BaseDataRefRecordConstants.STARTUPCONDITION))
				.or(new QFilter(BaseDataRefRecordConstants.PROPERTY, QCP.equals, BaseDataRefRecordConstants.SCHEMACONDITION));
		QFilter[] qFilters = new QFilter[] { q1, q2, q3, q4 };
		this.deleteByFilters(qFilters);
	}

	@Override
	@Deprecated
	public void insertBaseDataRefRecord(Long procdefId, Long schemeId, String type, Long value, String activityId,
			String property, String procnum) {
		// Deprecated form: it matches the newer overload except that no activity name is written.
		BaseDataRefRecordEntity bdrrentity = this.create();
		bdrrentity.setProcdefId(procdefId);
		bdrrentity.setSchemeId(schemeId);
		bdrrentity.setType(type);
		bdrrentity.setValue(value);
		bdrrentity.setActivityId(activityId);
		bdrrentity.setProperty(property);
		bdrrentity.setProcnum(procnum);
		this.insert(bdrrentity);
	}

	@Override
	public void insertBaseDataRefRecord(Long procdefId, Long schemeId, String type, Long value, String activityId,
			ILocaleString activityName, String property, String procnum) {
		BaseDataRefRecordEntity bdrrentity = this.create();
		bdrrentity.setProcdefId(procdefId);
		bdrrentity.setSchemeId(schemeId);
		bdrrentity.setType(type);
		bdrrentity.setValue(value);
		bdrrentity.setActivityId(activityId);
		// An empty name is skipped and left unset; a present one is first cut by
		// WfUtils.subILocaleString with limit 255.
		if (WfUtils.isNotEmpty(activityName)) {
			bdrrentity.setActivityName(WfUtils.subILocaleString(activityName, 255));
		}
		bdrrentity.setProperty(property);
		bdrrentity.setProcnum(procnum);
		this.insert(bdrrentity);
	}

	@Override
	public List<BaseDataRefRecordEntity> getExistBaseDataRefs(String type, Long baseDataId) {
		// Returns every record whose value equals baseDataId, across all definitions and schemes.
		QFilter[] qFilters = new QFilter[] { new QFilter(BaseDataRefRecordConstants.VALUE, QCP.equals, baseDataId) };
		return this.findByQueryFilters(qFilters, "procnum", null);
	}

	@Override
	public void clearSchemeCondRuleBaseDataRefRecord(Long procDefId, Long schemeId, String type) {
		// A null scheme is treated as 0; for example procDefId 10 with schemeId null deletes only
		// scheme-0 rows of definition 10.
		schemeId = (schemeId == null ? 0L : schemeId);
		QFilter q1 = new QFilter(BaseDataRefRecordConstants.PROCDEFID, QCP.equals, procDefId);
		QFilter q2 = new QFilter(BaseDataRefRecordConstants.SCHEMEID, QCP.equals, schemeId);
		QFilter q3 = new QFilter(BaseDataRefRecordConstants.TYPE, QCP.equals, type);
		// activityId=' '表示不带节点的基础数据引用记录
		QFilter q4 = new QFilter(BaseDataRefRecordConstants.ACTIVITYID, QCP.equals, " ");
		// Unlike clearBaseDataRefRecord, activity id must equal the single-space marker and
		// property must be a single space or a condition marker, so only node-less records of the
		// given type are removed.
		QFilter q5 = new QFilter(BaseDataRefRecordConstants.PROPERTY, QCP.equals, " ")
				.or(new QFilter(BaseDataRefRecordConstants.PROPERTY, QCP.equals, BaseDataRefRecordConstants.STARTUPCONDITION))
				.or(new QFilter(BaseDataRefRecordConstants.PROPERTY, QCP.equals, BaseDataRefRecordConstants.SCHEMACONDITION));
		QFilter[] qFilters = new QFilter[] { q1, q2, q3, q4, q5 };
		this.deleteByFilters(qFilters);
	}

	@Override
	public void deleteBaseDataRefRecordBySchemeId(Long schemeId) {
		// A null scheme returns with no deletion, so no filter on null is ever built.
		if (schemeId == null) {
			return;
		}
		QFilter[] filters = new QFilter[] { new QFilter(BaseDataRefRecordConstants.SCHEMEID, QCP.equals, schemeId) };
		this.deleteByFilters(filters);
	}
}
