/*
 * Data holder pairing string keys with jsoup Elements, along with an entry string, an isNotSeq
 * flag, two single Element references and an Elements collection. Its fields are package-private,
 * so same-package code can read and write them directly as well as through the accessors.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.util.Pair;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TableAttrText {
    List<Pair<String, Element>> keys;
    String entry;
    boolean isNotSeq;
    Element trToDel;
    Element trToPrepEnd;
    Elements blankSeq;

    /**
     * n only pre-sizes the keys list. entry and the two Element fields start null, and blankSeq
     * starts as an empty collection. keys and blankSeq have no setters, so callers fill the
     * collections returned by their getters.
     */
    public TableAttrText(int n, boolean isNotSeq) {
        this.keys = Lists.newArrayListWithExpectedSize(n);
        this.isNotSeq = isNotSeq;
        blankSeq = new Elements();
    }

    public List<Pair<String, Element>> getKeys() {
        return keys;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public boolean isNotSeq() {
        return isNotSeq;
    }

    public void setNotSeq(boolean notSeq) {
        isNotSeq = notSeq;
    }

    public Element getTrToDel() {
        return trToDel;
    }

    public void setTrToDel(Element trToDel) {
        this.trToDel = trToDel;
    }

    public Element getTrToPrepEnd() {
        return trToPrepEnd;
    }

    public void setTrToPrepEnd(Element trToPrepEnd) {
        this.trToPrepEnd = trToPrepEnd;
    }

    public Elements getBlankSeq() {
        return blankSeq;
    }
}
