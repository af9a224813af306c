package kd.bos.workflow.service;

import java.util.List;

import kd.bos.permission.model.PersonQueryParam;

/**
 * 在引擎中需要找指定人员用到此接口
 */
@FunctionalInterface
public interface WorkflowUserService {
    /**
     * 根据参数查询对应的人员信息
     */
    List<Long> getPerson(PersonQueryParam queryParam);
}
