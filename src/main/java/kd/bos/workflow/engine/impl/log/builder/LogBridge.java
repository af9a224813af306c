/*
 * Adapts RunTimeLog to plain text with two markers: {{...}} segments become separate blocks, and
 * each "\n" starts a new log line. The write methods differ only in block handling: opening a
 * block, writing into the open one, ending the open one first, or opening and closing a block
 * around the text. Each returns this so calls can be chained.
 */
package kd.bos.workflow.engine.impl.log.builder;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;

public class LogBridge {

    /**
     * A lazy match between {{ and }}, with the braces excluded by lookarounds. Example:
     * "{{a}}x{{b\nc}}" yields "a" and "b\nc", and x is dropped.
     */
    private static final String REGEX_BLOCK = "(?<=\\{\\{)(.*?)(?=}})";

    private final RunTimeLog log;

    /**
     * If no runtime log is bound yet, one is created and initialised for the address procedure
     * scene.
     */
    public LogBridge() {
        // Reuses the runtime log that RunTimeLog.get returns; a new one is created and initialised
        // for this scene only when there is none.
        RunTimeLog log = RunTimeLog.get();
        if (log == null) {
            log = new RunTimeLog();
            log.init(SceneType.ADDRESS_PROCEDURE, LogClassType.ADDRESS_PROCEDURE_LOG_BLOCK);
        }
        this.log = log;
    }

    /**
     * 提取内容中每个{{}}包裹的部分, 逐个写入新的block
     *
     * @param content 日志内容
     */
    public LogBridge writeLog(String content) {
        // DOTALL lets a segment span several lines.
        Pattern pattern = Pattern.compile(REGEX_BLOCK, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String block = matcher.group();
            this.writeToNextBlock(block);
        }

        return this;
    }

    /**
     * 结束当前block, 再写入内容
     *
     * @param content 日志内容
     */
    public LogBridge writeToPreBlock(String content) {
        // 结束一个Block
        log.endBlock();
        this.writeToThisBlock(content);

        return this;
    }


    /**
     * 在当前block中写入对应的内容
     *
     * @param content 日志内容
     */
    public LogBridge writeToThisBlock(String content) {
        // Guava's Splitter keeps empty pieces, so a trailing or doubled "\n" writes empty lines.
        List<String> lines = Splitter.on("\n").splitToList(content);
        for (String line: lines) {
            log.addlnLog(line);
        }

        return this;
    }

    /**
     * 创建一个新block, 按行写入日志
     * @param content 日志内容
     */
    public LogBridge writeToNextBlock(String content) {
        log.createBlock();

        List<String> lines = Splitter.on("\n").splitToList(content);
        for (String line: lines) {
            log.addlnLog(line);
        }

        return this;
    }

    /**
     * 创建一个新block, 按行写入日志后结束该block
     * @param content 日志内容
     */
    public LogBridge writeToTempBlock(String content) {
        // The block is ended right after writing, so later writeToThisBlock calls do not add to
        // it.
        log.createBlock();

        List<String> lines = Splitter.on("\n").splitToList(content);
        for (String line: lines) {
            log.addlnLog(line);
        }

        log.endBlock();
        return this;
    }

    public LogBridge createBlock() {
        log.createBlock();
        return this;
    }
}
