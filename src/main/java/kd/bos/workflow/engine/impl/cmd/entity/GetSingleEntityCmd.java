/*
 * Fetches one entity by id from the manager for entityNumber, optionally limited to the given
 * fields, and casts it to the caller's type.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 *
 * <p>查询单条实体</p>
 *
 */
public class GetSingleEntityCmd<T extends Entity> implements Command<T>,Serializable {
	private Log logger = LogFactory.getLog(this.getClass());

    private  Long id;

	private String entityNumber;
	
	private String fields;
	
    private static final long serialVersionUID = 3515788130973260082L;

	public GetSingleEntityCmd(Long id,String entityNumber) {
		this.id = id;
		this.entityNumber = entityNumber;
	}

	public GetSingleEntityCmd(Long id, String entityNumber, String fields) {
		this.id = id;
		this.entityNumber = entityNumber;
		this.fields = fields;
	}

	@Override
	public T execute(CommandContext commandContext) {
		// Any exception from the lookup or the cast is logged at info level with its full stack
		// trace and then swallowed. A failed lookup therefore reaches the caller as a null result,
		// never as an exception.
		try{
			return (T)commandContext.getEntityManagerByEntityNumber(entityNumber).findById(id, fields);
		}catch(Exception e){
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}
}
