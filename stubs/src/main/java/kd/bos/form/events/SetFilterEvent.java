/* Stand-in for the host platform: the event in which a list's filters are set. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

	private List<QFilter> qFilters;

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}


	public SetFilterEvent() {
		this.qFilters = new ArrayList<>();
	}
}
