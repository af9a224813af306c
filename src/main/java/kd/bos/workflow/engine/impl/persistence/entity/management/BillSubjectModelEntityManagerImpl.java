/*
 * Loads bill subject model records through the shared entity manager base, which builds them as
 * BillSubjectModelEntityImpl. Each finder builds a one-condition equality filter with
 * createQueryBuilder. It then passes those filters and the full select field list to
 * findOneByCondition, so each of the three returns a single entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillSubjectModelEntityManagerImpl extends AbstractEntityManager<BillSubjectModelEntity> implements BillSubjectModelEntityManager {

	public BillSubjectModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class <? extends BillSubjectModelEntity> getManagedEntityClass() {
		return BillSubjectModelEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// All three finders below pass this list to findOneByCondition, so it decides which
		// columns those lookups request.
		return "id,billid,billname,subjectshowname,billsubject,sample,entityNumber,formKey,formKeyName,billSubjectMobName,billSubjectMob,"
				+ "billsubjectname,creatorid,createdate,modifierid,modifydate,mainfield,biztraceno,biztracenodesc,pushstatusplugin,permissionsplugin,"
				+ " mobileFormKey, mobileFormKeyName,referorganization,businessFieldMappingInfo,filterapprovalrecordplg,viewchatflowpermplugin";
	}

	@Override
	public BillSubjectModelEntity findBillSubjectByBillId(String billId) {
		EntityQueryBuilder<BillSubjectModelEntity> eb = createQueryBuilder().addFilter("billid", "=", billId);
		return findOneByCondition(eb.getFilters(), getSelectFields(), null);
	}

	@Override
	public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
		EntityQueryBuilder<BillSubjectModelEntity> eb = createQueryBuilder().addFilter("entityNumber", "=", entityNumber);
		return findOneByCondition(eb.getFilters(), getSelectFields(), null);
	}

	@Override
	public BillSubjectModelEntity findBillSubjectByBillPKId(String pkId) {
		// pkId must be decimal text. Long.valueOf throws NumberFormatException for null, empty or
		// non-numeric input such as "12a", and it does so before any query runs.
		EntityQueryBuilder<BillSubjectModelEntity> eb = createQueryBuilder().addFilter("id", "=", Long.valueOf(pkId));
		return findOneByCondition(eb.getFilters(), getSelectFields(), null);
	}
}
