package kd.bos.workflow.engine.impl.cmd;

/**
 * 自定义sql执行类接口
 */
public interface CustomSqlExecution<Mapper, ResultType> {

    /**
     * 获取MapperClass
     */
	Class<Mapper> getMapperClass();
    /**
     *  执行MapperMethod
     */
    ResultType execute(Mapper mapper);

}
