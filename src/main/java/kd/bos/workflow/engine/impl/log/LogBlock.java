/*
 * Holds one node of the log tree as an ordered queue. StringBuilder entries are lines and other
 * entries are nested blocks. The level sets how far the node's lines are indented when rendered.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.LinkedList;

public class LogBlock implements ILogItem {

    private int level = 0;

    private LinkedList<Object> queue = new LinkedList<>();

    public LogBlock() {}

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void addDataNewLine(String data) {
        // Null adds no line, so a block created without header text starts empty.
        if (data != null) {
            StringBuilder str = new StringBuilder(data);
            queue.addLast(str);
        }
    }

    @Override
    public void addData(String data) {
        // Only a trailing line is extended; the text is dropped when the queue is empty or ends in
        // a child block. The builder is removed and re-added, so the queue order is unchanged.
        if (queue.peekLast() instanceof StringBuilder) {
            StringBuilder log = (StringBuilder)queue.peekLast();
            queue.pollLast();
            queue.addLast(log.append(data));
        }
    }

    @Override
    public LinkedList<Object> getQueue() {
        return queue;
    }

    @Override
    public void addQueueLast(Object value) {
        queue.addLast(value);
    }

    @Override
    public void addQueueFirst(Object value) {
        queue.addFirst(value);
    }

}
