package kd.bos.workflow.engine.rule.expression.property;

import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * An expression property offered in the condition and expression editors: what it is (name,
 * number, full name, path, expression text), how its value is compared and entered (compare type,
 * value type, control type, combo items, quotes) and where it sits in the bill structure.
 */
public class ExpressionProperty implements IExpressionProperty {

	private String id;
	private String name;
	private String number;
	private String fullName;
	private String type;
	private String parseType;
	private String prefix;
	private String description;
	private String path;
	private String expression;
	private String param;
	private String comparetype;
	private String valuetype;
	private String controlType;
	private String dataType;
	private boolean hasquotes = true;
	private String structurenumber;
	private String entityNumber;
	private int multiPropKey;
	private Integer order;
	private List<ComboItem> items;
	private String sample;
	private String entryPath;
	private int entryCount;
	private String orgFunc;
	private String groupId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getParseType() {
		return parseType;
	}

	public void setParseType(String parseType) {
		this.parseType = parseType;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getComparetype() {
		return comparetype;
	}

	public void setComparetype(String comparetype) {
		this.comparetype = comparetype;
	}

	public String getValuetype() {
		return valuetype;
	}

	public void setValuetype(String valuetype) {
		this.valuetype = valuetype;
	}

	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Whether values of the property are written in quotes in expressions; true unless said
	 * otherwise.
	 */
	public boolean isHasquotes() {
		return hasquotes;
	}

	public void setHasquotes(boolean hasquotes) {
		this.hasquotes = hasquotes;
	}

	public String getStructurenumber() {
		return structurenumber;
	}

	public void setStructurenumber(String structurenumber) {
		this.structurenumber = structurenumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public int getMultiPropKey() {
		return multiPropKey;
	}

	public void setMultiPropKey(int multiPropKey) {
		this.multiPropKey = multiPropKey;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public List<ComboItem> getItems() {
		return items;
	}

	public void setItems(List<ComboItem> items) {
		this.items = items;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	public String getEntryPath() {
		return entryPath;
	}

	public void setEntryPath(String entryPath) {
		this.entryPath = entryPath;
	}

	/**
	 * How many entries deep the property lies in the bill.
	 */
	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	public String getOrgFunc() {
		return orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
