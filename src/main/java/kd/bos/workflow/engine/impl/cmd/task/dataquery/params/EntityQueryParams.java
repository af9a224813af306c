package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

/**
 * What the entity managers need to read one page (or the count) of process or task data for a user:
 * the user, the page, the client, the query type, who asks, and the main entity's fields, filters and order.
 */
public class EntityQueryParams {

	private Long userId;
	/**
	 * Start and limit are 0 unless set; the count command leaves them that way.
	 */
	private int start;
	private int limit;
	/**
	 * The client, for example "pc" as the message center count sets it.
	 */
	private String endType;
	private String queryType;
	/**
	 * Who asks, for example "messageCenter".
	 */
	private String source;
	private MainEntityQueryParams mainEntityQueryParams;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public MainEntityQueryParams getMainEntityQueryParams() {
		return mainEntityQueryParams;
	}

	public void setMainEntityQueryParams(MainEntityQueryParams mainEntityQueryParams) {
		this.mainEntityQueryParams = mainEntityQueryParams;
	}
}
