/*
 * Deletes one record by id through the manager looked up for entityNumber and returns null, as a
 * Void command must.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *
 * <p>删除实体</p>
 *
 */
public class DeleteEntityCmd implements Command<Void>,Serializable {



	private Long id;

	private String entityNumber;
	
	private static final long serialVersionUID = 8629310956617661881L;

	/**
	 * The argument order is id first, then entity number, which is the reverse of CountEntityCmd's
	 * constructors.
	 */
	public DeleteEntityCmd(Long id,String entityNumber) {
		this.entityNumber = entityNumber;
		this.id = id;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		commandContext.getEntityManagerByEntityNumber(entityNumber).delete(id);
		return null;
	}
}
