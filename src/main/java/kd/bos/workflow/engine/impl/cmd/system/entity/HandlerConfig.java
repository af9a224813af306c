/*
 * Maps the JSON handler configuration stored on a job to typed fields, with nested Variables and
 * LockKey objects and a request-context object under _requestContext_. build parses a job's
 * configuration, and acquireInitiator derives the starting user's id from the parsed result.
 * equals, hashCode and toString all cover the same seven fields.
 */
package kd.bos.workflow.engine.impl.cmd.system.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * @ClassName HandlerConfig
 * @Description 作业配置
 */

public class HandlerConfig {
	@JsonProperty("variables")
	private Variables variables;

	/**
	 * The JSON key is _requestContext_. Its userid is the initiator fallback when the variables
	 * carry no initiator.
	 */
	@JsonProperty("_requestContext_")
	private ContextParam Requestcontext;

	@JsonProperty("_lockKey_")
	private LockKey LockKey;

	@JsonProperty("entityNumber")
	private String entityNumber;

	@JsonProperty("businessKey")
	private String businessKey;

	@JsonProperty("biztraceno")
	private String bizTraceNo;

	/**
	 * This field is filled from the JSON key submit, not from operation.
	 */
	@JsonProperty("submit")
	private String operation;

	@Override
	public String toString() {
		return "configEntity{" +
				"variables=" + variables +
				", Requestcontext=" + Requestcontext +
				", LockKey=" + LockKey +
				", entityNumber='" + entityNumber + '\'' +
				", businessKey='" + businessKey + '\'' +
				", bizTraceNo='" + bizTraceNo + '\'' +
				", operation='" + operation + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof HandlerConfig))
			return false;
		HandlerConfig that = (HandlerConfig) o;
		return Objects.equal(getVariables(), that.getVariables()) && Objects.equal(getRequestcontext(),
				that.getRequestcontext()) && Objects.equal(getLockKey(), that.getLockKey()) && Objects.equal(
				getEntityNumber(), that.getEntityNumber()) && Objects.equal(getBusinessKey(), that.getBusinessKey()) &&
				Objects.equal(getBizTraceNo(), that.getBizTraceNo()) && Objects.equal(getOperation(),
				that.getOperation());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getVariables(), getRequestcontext(), getLockKey(), getEntityNumber(), getBusinessKey(),
				getBizTraceNo(), getOperation());
	}

	public Variables getVariables() {
		return variables;
	}

	public void setVariables(Variables variables) {
		this.variables = variables;
	}

	public ContextParam getRequestcontext() {
		return Requestcontext;
	}

	public void setRequestcontext(ContextParam requestcontext) {
		Requestcontext = requestcontext;
	}

	public LockKey getLockKey() {
		return LockKey;
	}

	public void setLockKey(LockKey lockKey) {
		LockKey = lockKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getBizTraceNo() {
		return bizTraceNo;
	}

	public void setBizTraceNo(String bizTraceNo) {
		this.bizTraceNo = bizTraceNo;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * Unknown keys are ignored, and a parse failure returns an empty config, whose getters all
	 * return null, instead of throwing.
	 */
	public static HandlerConfig build(JobEntity job) {
		String configuration = job.getJobHandlerConfiguration();
		ObjectMapper JSON = new ObjectMapper();
		JSON.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		HandlerConfig handlerConfig = new HandlerConfig();
		try {
			handlerConfig = JSON.readValue(configuration, HandlerConfig.class);
			return handlerConfig;
		} catch (JsonProcessingException e) {
			return new HandlerConfig();
		}
	}

	/**
	 * Uses the same lookup order as SendMessageToCreator. "123" under variables gives 123, while
	 * no initiator anywhere, or a value such as "abc", gives 0 instead of an exception.
	 */
	public Long acquireInitiator() {
		String initiator = "";
		if (this.getVariables() != null && this.getVariables().getInitiator() != null) {
			initiator = this.getVariables().getInitiator();
		} else if (this.getRequestcontext() != null) {
			initiator = this.getRequestcontext().getUserid();
		}
		try {
			return Long.valueOf(initiator);
		} catch (NumberFormatException ignore) {
			return 0L;
		}
	}

}
