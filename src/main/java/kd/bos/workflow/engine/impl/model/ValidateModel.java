/*
 * Pairs one historic activity instance with one testing path item so the two travel together; both
 * are set by the constructor, can be replaced through the setters, and are stored without null
 * checks.
 */
package kd.bos.workflow.engine.impl.model;

import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class ValidateModel {
	private HistoricActivityInstanceEntity hisActInst;
	private TestingPathEntity pathItem;
	public ValidateModel(HistoricActivityInstanceEntity hisActInst, TestingPathEntity pathItem) {
		this.hisActInst = hisActInst;
		this.pathItem = pathItem;
	}
	public TestingPathEntity getPathItem() {
		return pathItem;
	}
	public void setPathItem(TestingPathEntity pathItem) {
		this.pathItem = pathItem;
	}
	public HistoricActivityInstanceEntity getHisActInst() {
		return hisActInst;
	}
	public void setHisActInst(HistoricActivityInstanceEntity hisActInst) {
		this.hisActInst = hisActInst;
	}
}
