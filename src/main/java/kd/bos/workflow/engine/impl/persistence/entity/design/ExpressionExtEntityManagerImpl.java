/*
 * Loads expression extension records from the wf_expressionext entity as ExpressionExtEntityImpl
 * instances filled from the listed select fields. It can find a record by its number and report
 * whether that number is already in use.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ExpressionExtEntityManagerImpl extends AbstractEntityManager<ExpressionExtEntity> implements ExpressionExtEntityManager {

	public ExpressionExtEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ExpressionExtEntity> getManagedEntityClass() {
		return ExpressionExtEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// The select list is a literal string not tied to DesignConstants, so every name must
		// match the accessor keys exactly, including the mixed case of expressionTemplate.
		return "entitynumber,expressionTemplate,structurenumber,parseclass,number,name,controltype,valuetype,comparetype,hasquotes,valueentitynumber,order,valuecomboitems,usecount,modifydate,createdate,type,ispreinsdata";
	}

	@Override
	public String getEntityName() {
		return "wf_expressionext";
	}

	@Override
	public ExpressionExtEntity findByNumber(String number){
		QFilter filter = new QFilter(DesignConstants.NUMBER, "=", number);
		// Only the first match is returned, so when several records share a number, the result
		// depends on the order findByQueryFilters returns them in; no match gives null.
		List<ExpressionExtEntity> entitys = this.findByQueryFilters(new QFilter[] { filter },true);
		if((entitys!= null)&&!(entitys.isEmpty())){
			return entitys.get(0);
		}
		return null;
	}

	@Override
	public boolean hasUsed(String number) {
		ExpressionExtEntity entity = findByNumber(number);
		// True only when a record exists and its use count is above zero; an unknown number gives
		// false.
		if((entity != null)&&(entity.getUsecount()>0)){
			return true;
		}else{
			return false;
		}
	}

}
