/* Stand-in for the host platform: the filters of a shown list. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private List<QFilter> qFilters;
	private QFilter filter;

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}


	public ListFilterParameter() {
		this.qFilters = new ArrayList<>();
	}
}
