package kd.bos.workflow.engine.extitf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The bills waiting at an aggregating flow, by entity number, handed to the aggregation plug-in.
 */
public class AggregateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so putBills works without setup.
	 */
	private Map<String, Set<String>> bills = new HashMap<>();

	public Map<String, Set<String>> getBills() {
		return bills;
	}

	public void setBills(Map<String, Set<String>> bills) {
		this.bills = bills;
	}

	@Override
	public String toString() {
		return "AggregateInfo [bills=" + bills + "]";
	}

	public void putBills(String entityNumber, Set<String> billPks) {
		// The set is stored by reference and replaces any set already held for the entity; it is
		// not merged.
		bills.put(entityNumber, billPks);
	}

}
