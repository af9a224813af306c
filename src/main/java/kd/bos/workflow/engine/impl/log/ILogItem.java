/*
 * Contract for a log tree node: an ordered queue holding text lines and nested nodes, plus a
 * nesting level.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.LinkedList;

public interface ILogItem {

    void addDataNewLine(String data);
    void addData(String data);
    int getLevel();
    void setLevel(int level);
    LinkedList<Object> getQueue();
    void addQueueLast(Object value);
    void addQueueFirst(Object value);
    
}
