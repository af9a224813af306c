/*
 * Carries one indicator measurement from the engine to the devops service, which is why it is
 * Serializable. The shorter constructors fill in defaults, and the free properties keep their
 * insertion order.
 */
package kd.bos.workflow.devopos.info;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One measurement for workflow operations: the indicator number, its dimension value (a process
 * definition, a minute ...), the amount to add, whether amounts of the same dimension add up, and free
 * properties.
 */
public class IndicatorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private Object dimValue;
	private int addCount;
	private boolean accumulate;
	/**
	 * LinkedHashMap keeps keys in the order added, which toString shows. getSpecialProperty hands
	 * out this live map, not a copy.
	 */
	private Map<String, Object> specialProperty = new LinkedHashMap<>();

	public IndicatorInfo() {
	}

	/**
	 * Defaults to adding 1 without accumulating: new IndicatorInfo("n", d) gives addCount 1 and
	 * accumulate false, the same as new IndicatorInfo("n", d, 1, false).
	 */
	public IndicatorInfo(String number, Object dimValue) {
		this(number, dimValue, 1);
	}

	public IndicatorInfo(String number, Object dimValue, int addCount) {
		this(number, dimValue, addCount, false);
	}

	public IndicatorInfo(String number, Object dimValue, int addCount, boolean accumulate) {
		this.number = number;
		this.dimValue = dimValue;
		this.addCount = addCount;
		this.accumulate = accumulate;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Object getDimValue() {
		return dimValue;
	}

	public void setDimValue(Object dimValue) {
		this.dimValue = dimValue;
	}

	public int getAddCount() {
		return addCount;
	}

	public void setAddCount(int addCount) {
		this.addCount = addCount;
	}

	public boolean isAccumulate() {
		return accumulate;
	}

	public void setAccumulate(boolean accumulate) {
		this.accumulate = accumulate;
	}

	public Map<String, Object> getSpecialProperty() {
		return specialProperty;
	}

	/**
	 * Replaces the map that addToSpecialProperty writes to. After this is set to null,
	 * addToSpecialProperty throws NullPointerException.
	 */
	public void setSpecialProperty(Map<String, Object> specialProperty) {
		this.specialProperty = specialProperty;
	}

	@Override
	public String toString() {
		return "IndicatorInfo [number=" + number + ", dimValue=" + dimValue + ", addCount=" + addCount + ", accumulate=" + accumulate + ", specialProperty=" + specialProperty + "]";
	}

	/**
	 * A repeated key overwrites its earlier value while keeping its first position.
	 */
	public void addToSpecialProperty(String key, Object value) {
		specialProperty.put(key, value);
	}

}
