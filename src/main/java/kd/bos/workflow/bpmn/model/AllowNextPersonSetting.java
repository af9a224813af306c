/*
 * Holds the rules for choosing the persons on the next node. These are a scene, an optional
 * per-node value, an assign way and a reassign flag, all stored as plain strings or a Boolean. The
 * class also defines the string values and keys these fields use, and clone copies all four
 * fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 允许下节点指定人员
 *
 */
public class AllowNextPersonSetting extends BaseElement {

	private String allowNextPersonScene;// only,all,assign

	public static final String SCENENEXTNODEONLY = "only"; // 只允许指定1个节点
	public static final String SCENENEXTNODEALL = "all"; // 允许所有的节点
	public static final String SCENENEXTNODEASSIGN = "assign"; // 指定节点的处理方式
	/**
	 * AllowNextPersonSettingModel.copy reads this value as a JSON object whose keys are node ids,
	 * and writes it back with those ids rewritten for a new model key.
	 */
	private String sceneNextNodeAssignValue;

	private String allowNextPersonWayAssign;// allow,empty,mul,reject
	public static final String WAYASSIGNWHENALLOW = "allow"; // 指派到进行指派人发起指定时设置的人员
	public static final String WAYASSIGNWHENEMPTY = "empty"; // 不指派,人员空置
	public static final String WAYASSIGNWHENMUL = "mul"; // 多人处理
	public static final String WAYNOTASSIGNWHENREJECT = "reject"; // 禁止在进行中指定人员,阻止审批单据
	public static final String WAYSTOPSUBMITWHENEMPTY = "stopsubmit"; // 在没有指定人员的情况下阻止提交
	public static final String WAYASSIGNMULTIOREMPTY = "multiorempty"; // 多人(一人或多人)处理或空置
	/**
	 * Most of these keys spell a field name. DESIGNPARTICIPANTWAY is one example: it holds
	 * "allowNextPersonWayAssign" even though the constant has a different name. AFTERASSIGNNODE
	 * and EMPTYALLOW match no field in this class.
	 */
	public static final String ALLOWNEXTPERSONSCENE = "allowNextPersonScene";
	public static final String SCENENEXTNODEASSIGNVALUE = "sceneNextNodeAssignValue";
	public static final String DESIGNPARTICIPANTWAY = "allowNextPersonWayAssign";
	public static final String AFTERASSIGNNODE = "afterAssignNode";

	public static final String EMPTYALLOW = "emptyallow"; // 是否允许为空

	@Override
	public AllowNextPersonSetting clone() {
		AllowNextPersonSetting clone = new AllowNextPersonSetting();
		clone.setAllowNextPersonScene(allowNextPersonScene);
		clone.setAllowNextPersonWayAssign(allowNextPersonWayAssign);
		clone.setSceneNextNodeAssignValue(sceneNextNodeAssignValue);
		clone.setReAssignPerson(reAssignPerson);
		return clone;
	}
	/**
	 * Declared below clone but set by it like the other fields. It stays null until
	 * setReAssignPerson is called.
	 */
	private Boolean reAssignPerson;

	public Boolean getReAssignPerson() {
		return reAssignPerson;
	}

	public void setReAssignPerson(Boolean reAssignPerson) {
		this.reAssignPerson = reAssignPerson;
	}

	public String getAllowNextPersonScene() {
		return allowNextPersonScene;
	}

	public void setAllowNextPersonScene(String allowNextPersonScene) {
		this.allowNextPersonScene = allowNextPersonScene;
	}

	public String getSceneNextNodeAssignValue() {
		return sceneNextNodeAssignValue;
	}

	public void setSceneNextNodeAssignValue(String sceneNextNodeAssignValue) {
		this.sceneNextNodeAssignValue = sceneNextNodeAssignValue;
	}

	public String getAllowNextPersonWayAssign() {
		return allowNextPersonWayAssign;
	}

	public void setAllowNextPersonWayAssign(String allowNextPersonWayAssign) {
		this.allowNextPersonWayAssign = allowNextPersonWayAssign;
	}

}
