/*
 * Base class for the collectors. It holds the component builder, the address procedure and a
 * LogBridge, and offers two helpers that each log a list as blocks and return its text. Subclasses
 * implement buildMsg; setBuilder and setAddressProcedure must be called first, because buildMsg
 * and the helpers dereference both.
 */
package kd.bos.workflow.engine.impl.log.builder;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.SchemePathItem;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

/**
 * description: 消息收集器, 不关心消息种类，按模式执行收集
 */
public abstract class MsgCollector {

    protected ComponentBuilder builder;

    protected AddressProcedure addressProcedure;

    /**
     * Created together with the collector, so it binds to whatever runtime log RunTimeLog.get
     * returns at that moment.
     */
    protected LogBridge log = new LogBridge();

    public abstract String buildMsg();

    /**
     * 按一定规则构建出需要的消息
     * @param list 数据
     * @return 所有需要消息
     */
    protected String logContentList(List<AlternativeProcess> list) {
        // One block is opened for the list. For each candidate, the tips go into the open block,
        // the parsed condition into its own closed block, and the status line after it.
        this.log.createBlock();
        List<String> contentList = new ArrayList<>(list.size());

        for (AlternativeProcess item: list) {
            String contentTips = builder.getContentTips(item);
            String contentParserResult = builder.getContentParserResult(item);
            String result = builder.getStartConditionMsg(item.getStartConditionStatus());

            log.writeToThisBlock(contentTips);
            log.writeToTempBlock(contentParserResult);
            log.writeToThisBlock(result);

            // The three parts of each candidate are joined without separators, and candidates are
            // separated by "\n". An empty list returns "" after opening an empty block.
            contentList.add(
                    contentTips
                    + contentParserResult
                    + result
            );
        }

        return Joiner.on("\n").join(contentList);
    }

    protected String logSchemeList(List<SchemePathItem> schemePathItems, SchemePathItem targetScheme) {
        // This is the same early exit as in getSchemeMsg, so no scheme blocks are logged when that
        // text would be empty. targetScheme must be non-null here.
        if (targetScheme.getDefaultScheme() && schemePathItems.size() == 1) {
            return "";
        }

        this.log.createBlock();
        // Null default flags count as non-default, matching getSchemeMsg.
        List<SchemePathItem> collect = schemePathItems.stream().filter(item -> item.getDefaultScheme() == null || !item.getDefaultScheme())
                .collect(Collectors.toList());
        List<String> contentList = new ArrayList<>(schemePathItems.size());
        for (SchemePathItem item: collect) {

            String schemeTips = builder.getSchemeTips(item);
            String schemeParserResult = builder.getSchemeParserResult(item);
            String schemaConditionMsg = builder.getSchemaConditionMsg(item.getConditionStatus());

            log.writeToThisBlock(schemeTips);
            log.writeToTempBlock(schemeParserResult);
            log.writeToThisBlock(schemaConditionMsg);
            contentList.add(schemeTips + schemeParserResult + schemaConditionMsg);
        }

        return Joiner.on("\n").join(contentList);
    }


    public void setBuilder(ComponentBuilder builder) {
        this.builder = builder;
    }

    public void setAddressProcedure(AddressProcedure addressProcedure) {
        this.addressProcedure = addressProcedure;
    }
}
