/*
 * Carries two settings for running a command: context reuse and transaction propagation. The
 * defaults are reuse allowed and REQUIRED. No method changes an existing instance; each variant
 * method returns a new object.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;

/**
 * 命令执行配置：是否可复用已有命令上下文，及事务传播方式。
 */
public class CommandConfig {

	private boolean contextReusePossible;
	private TransactionPropagation propagation;

	public CommandConfig() {
		this.contextReusePossible = true;
		this.propagation = TransactionPropagation.REQUIRED;
	}

	public CommandConfig(boolean contextReusePossible) {
		this.contextReusePossible = contextReusePossible;
		this.propagation = TransactionPropagation.REQUIRED;
	}

	public CommandConfig(boolean contextReusePossible, TransactionPropagation transactionPropagation) {
		this.contextReusePossible = contextReusePossible;
		this.propagation = transactionPropagation;
	}

	protected CommandConfig(CommandConfig commandConfig) {
		this.contextReusePossible = commandConfig.contextReusePossible;
		this.propagation = commandConfig.propagation;
	}

	public boolean isContextReusePossible() {
		return contextReusePossible;
	}

	public TransactionPropagation getTransactionPropagation() {
		return propagation;
	}

	/**
	 * Copies this config through the protected copy constructor and changes only the flag, so
	 * propagation is kept and the receiver stays unchanged.
	 */
	public CommandConfig setContextReusePossible(boolean contextReusePossible) {
		CommandConfig config = new CommandConfig(this);
		config.contextReusePossible = contextReusePossible;
		return config;
	}

	/** 新开事务执行；新事务不复用外层命令上下文 */
	public CommandConfig transactionRequiresNew() {
		// Starts from a default config, so the receiver's own settings are discarded.
		CommandConfig config = new CommandConfig();
		config.contextReusePossible = false;
		config.propagation = TransactionPropagation.REQUIRES_NEW;
		return config;
	}

	public CommandConfig transactionNotSupported() {
		// Same pattern with NOT_SUPPORTED propagation: reuse is turned off and nothing is taken
		// from the receiver.
		CommandConfig config = new CommandConfig();
		config.contextReusePossible = false;
		config.propagation = TransactionPropagation.NOT_SUPPORTED;
		return config;
	}

}
