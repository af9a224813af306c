/*
 * Holds a model id together with the DiffElem records that describe how that model's data differs
 * from the default, both set through the constructor or the setters.
 */
package kd.bos.workflow.engine.impl.cmd.model.generate;

import java.util.List;

/**
 * 流程模型扩展
 */
public class ModelExtend {

    //模型ID
    private Long modelId;

    //模型数据跟默认差异信息
    private List<DiffElem> diffElems;
    public ModelExtend(Long id, List<DiffElem> diffElems){
        this.modelId = id;
        this.diffElems = diffElems;
    }
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<DiffElem> getDiffElems() {
        return diffElems;
    }

    public void setDiffElems(List<DiffElem> diffElems) {
        this.diffElems = diffElems;
    }
}
