/*
 * Holds the _lockKey_ object of a job's handler configuration: a lock key, a repeat-job strategy
 * and a type, each kept as a raw string and compared by value.
 */
package kd.bos.workflow.engine.impl.cmd.system.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class LockKey {
	@JsonProperty("lockKey")
	private String lockKey;
	@JsonProperty("repeatJobStrategy")
	private String repeatJobStrategy;
	@JsonProperty("type")
	private String type;

	@Override
	public String toString() {
		return "LockKey{" +
				"lockKey='" + lockKey + '\'' +
				", repeatJobStrategy='" + repeatJobStrategy + '\'' +
				", type='" + type + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof LockKey))
			return false;
		LockKey lockKey1 = (LockKey) o;
		return Objects.equal(getLockKey(), lockKey1.getLockKey()) && Objects.equal(getRepeatJobStrategy(),
				lockKey1.getRepeatJobStrategy()) && Objects.equal(getType(), lockKey1.getType());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getLockKey(), getRepeatJobStrategy(), getType());
	}

	public String getLockKey() {
		return lockKey;
	}

	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}

	public String getRepeatJobStrategy() {
		return repeatJobStrategy;
	}

	public void setRepeatJobStrategy(String repeatJobStrategy) {
		this.repeatJobStrategy = repeatJobStrategy;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
