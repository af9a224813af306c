/*
 * Mutable holder for one log-parsing pass. It carries the scene and log class, a parser instance,
 * a root block, a current block and a stack of blocks. It also holds process, node, task and bill
 * identifiers, plus two maps for collected basic data and free-form variables. Nothing is
 * validated or synchronized: callers fill fields through setters, and the stack and maps are
 * returned directly, so changes made through getters alter this context.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.workflow.exception.WFException;

/**
 * 一次解析日志采集的上下文：场景、日志块栈、所属流程/节点信息、采集到的参与人等基础数据及临时变量。
 */
public class LogContext {

	private Date startParseTime;
	private SceneType sceneType;
	private LogClassType logClassType;
	private IParseLog parseLog;
	/**
	 * This is only a flag; this class does no database work itself.
	 */
	private boolean insertDB;

	private ILogItem rootLogBlock;
	/**
	 * The root and current blocks are plain fields, and pushing onto the stack changes neither of
	 * them.
	 */
	private ILogItem currentLogBlock;
	/**
	 * The stack is created eagerly, so getLogItemStack never returns null.
	 */
	private Stack<ILogItem> logItemStack = new Stack<>();

	private String activityId;
	private String activityName;
	private String billNo;
	private String businessKey;
	/**
	 * The ids are boxed Longs and stay null until set.
	 */
	private Long processDefinitionId;
	private Long processInstanceId;
	private Long taskId;
	private String entityNum;
	private String name;
	private boolean subProcess;
	private String processType;

	/** 按类型采集的基础数据（如参与人 id） */
	private Map<String, Set<Object>> basicData = new HashMap<>();
	/**
	 * Variables hold arbitrary values for the duration of the pass; keys are free-form strings.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public Date getStartParseTime() {
		return startParseTime;
	}

	public void setStartParseTime(Date startParseTime) {
		this.startParseTime = startParseTime;
	}

	public SceneType getSceneType() {
		return sceneType;
	}

	public void setSceneType(SceneType sceneType) {
		this.sceneType = sceneType;
	}

	public LogClassType getLogClassType() {
		return logClassType;
	}

	public void setLogClassType(LogClassType logClassType) {
		this.logClassType = logClassType;
	}

	public IParseLog getParseLog() {
		return parseLog;
	}

	/**
	 * 按解析类创建解析器。
	 */
	public void setParseLog(Class<?> parseClass) {
		try {
			// Class.newInstance needs an accessible no-argument constructor. A class that does not
			// implement IParseLog fails the cast with a ClassCastException, which is not wrapped.
			this.parseLog = (IParseLog) parseClass.newInstance();
		} catch (ReflectiveOperationException e) {
			// Reflective failures, such as a missing constructor or an abstract class, are
			// rethrown as WFException with the class name.
			throw new WFException("cannot create parse log " + parseClass.getName(), e);
		}
	}

	public boolean isInsertDB() {
		return insertDB;
	}

	public void setInsertDB(boolean insertDB) {
		this.insertDB = insertDB;
	}

	public ILogItem getRootLogBlock() {
		return rootLogBlock;
	}

	public void setRootLogBlock(ILogItem rootLogBlock) {
		this.rootLogBlock = rootLogBlock;
	}

	public ILogItem getCurrentLogBlock() {
		return currentLogBlock;
	}

	public void setCurrentLogBlock(ILogItem currentLogBlock) {
		this.currentLogBlock = currentLogBlock;
	}

	public Stack<ILogItem> getLogItemStack() {
		return logItemStack;
	}

	/**
	 * This method only pushes; callers pop through the stack returned by getLogItemStack.
	 */
	public void addLogItemStack(ILogItem logItem) {
		logItemStack.push(logItem);
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 是否子流程，以字符串形式返回，与解析日志实体的字段一致 */
	public String isSubProcess() {
		// Returns "true" or "false", never null, because the field is a primitive that defaults to
		// false.
		return String.valueOf(subProcess);
	}

	public void setSubProcess(boolean subProcess) {
		this.subProcess = subProcess;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public Map<String, Set<Object>> getBasicData() {
		return basicData;
	}

	public Set<Object> getBasicData(String type) {
		// Returns null for a type that was never set, so callers must check before adding to the
		// set.
		return basicData.get(type);
	}

	public void setBasicData(String type, Set<Object> data) {
		// Replaces any existing set for the type instead of merging; the map keeps a reference to
		// the given set.
		basicData.put(type, data);
	}

	public Object getVariable(String key) {
		// Returns null both for a missing key and for a key stored with a null value, since
		// HashMap.get does not tell them apart.
		return variables.get(key);
	}

	public void setVariable(String key, Object value) {
		variables.put(key, value);
	}

}
