/*
 * Carries the file paths that differ between two branches, built by GitExecutor.getBranchDiffPaths
 * from a tree diff of the merge base against the target branch.
 */
package backlog.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@org.msgpack.annotation.Message
public class BranchPathDiff implements Serializable {

    private static final long serialVersionUID = 5388193439961516004L;

    @org.msgpack.annotation.Message
    public static class PathDiff implements Serializable {
        private static final long serialVersionUID = 2086156695411290274L;

        /**
         * name is the full file path; oldId is the blob id on the merge base side and newId the id
         * on the target side.
         */
        public String name;
        public String oldId;
        public String newId;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PathDiff{");
            sb.append("name='").append(name).append('\'');
            sb.append(", oldId='").append(oldId).append('\'');
            sb.append(", newId='").append(newId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * False when the path count reached the caller's limit, so more changes may remain.
     */
    public boolean last;
    public List<PathDiff> diffs = new ArrayList<>();
}
