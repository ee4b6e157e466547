/*
 * One commit node of the log graph, as returned by GitExecutor.plots, with its parents, tags,
 * branches, lane and commit time.
 */
package backlog.git;

import java.io.Serializable;
import java.util.List;

/**
 * log graph base data
 *
 */
@org.msgpack.annotation.Message
public class Plot implements Comparable<Plot>, Serializable {

    private static final long serialVersionUID = -8547458188625338283L;

    public String revision;
    public List<String> parents;
    public List<String> tags;
    public List<String> branches;
    public int lane;
    public int commitTime;
    /**
     * authorWhen and compacted are skipped by msgpack, yet compareTo still reads authorWhen as a
     * tie-breaker.
     */
    @org.msgpack.annotation.Ignore
    public long authorWhen;

    @org.msgpack.annotation.Ignore
    public boolean compacted = false;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("revision=").append(revision);
        buf.append(",");
        buf.append("lane=").append(lane);
        buf.append(",");
        buf.append("commitTime=").append(commitTime);
        buf.append(",");
        buf.append("authorWhen=").append(authorWhen);
        // Null lists are left out of the text instead of being printed as null.
        if (parents != null) {
            buf.append(",");
            buf.append("parents=").append(parents);
        }
        if (tags != null) {
            buf.append(",");
            buf.append("tags=").append(tags);
        }
        if (branches != null) {
            buf.append(",");
            buf.append("branches=").append(branches);
        }
        return buf.toString();
    }
    /**
     * Sorts ascending by commitTime. For example, 100 against 160 gives -60, so the first plot
     * comes earlier. When both times are equal, authorWhen decides, so commits made in the same
     * second still get a stable order.
     */
    @Override
    public int compareTo(Plot o) {
        //sort by commitTime
        int commitDiff = this.commitTime - o.commitTime;
        if(commitDiff != 0){
            return commitDiff;
        }

        //if same commitTime, sort by authorWhen
        return Long.compare(this.authorWhen, o.authorWhen);
    }
}
