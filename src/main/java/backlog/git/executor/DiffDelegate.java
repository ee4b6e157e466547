/*
 * Produces line-level edit ranges between two versions of a blob. The blob is addressed either by
 * a path at two revisions or by two object ids. Both routes resolve to object ids and share
 * diffWithObjectId, which diffs the previous version against the current one and copies each JGit
 * Edit into a Diff.
 */
package backlog.git.executor;

import backlog.git.Diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.StringUtils;
import org.gitective.core.BlobUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffDelegate {

    private static Logger log = LoggerFactory.getLogger(DiffDelegate.class);

    private Repository repo;

    public DiffDelegate(Repository repo) {
        this.repo = repo;
    }

    public List<Diff> diff(String path, String current, String previous) {

        if (StringUtils.isEmptyOrNull(previous)) {
            // When no previous revision is given, the first parent is used, so "abc123" becomes
            // "abc123^1".
            previous = current + "^1";
        }

        ObjectId curId = BlobUtils.getId(this.repo, current, path);
        ObjectId preId = BlobUtils.getId(this.repo, previous, path);

        // A path missing on either side, as with an added or deleted file, yields no edits rather
        // than an error.
        if (preId == null || curId == null) {
            return Collections.emptyList();
        }

        if (log.isDebugEnabled()) {
            log.debug("[" + path + "] diff from " + previous + " to " + current);
        }

        return diffWithObjectId(curId, preId);
    }

    public List<Diff> diffWithBlobId(String current, String previous) {
        try {
            ObjectId curId = repo.resolve(current);
            if(curId == null) { throw new IllegalArgumentException("Current '" + current + "' が解決できませんでした"); }

            ObjectId preId = repo.resolve(previous);
            if(preId == null) { throw new IllegalArgumentException("Previous '" + previous + "' が解決できませんでした"); }

            return diffWithObjectId(curId, preId);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private List<Diff> diffWithObjectId(ObjectId curId, ObjectId preId) {
        // Previous is side A and current is side B, so the A ranges index lines of the older blob.
        Collection<Edit> edits = BlobUtils.diff(this.repo, preId, curId);

        List<Diff> ret = new ArrayList<>(edits.size());
        Iterator<Edit> it = edits.iterator();
        while (it.hasNext()) {
            Edit edit = it.next();
            if (log.isDebugEnabled()) {
                log.debug(edit.toString());
            }
            Diff diff = new Diff();
            diff.beginA = edit.getBeginA();
            diff.endA = edit.getEndA();
            diff.beginB = edit.getBeginB();
            diff.endB = edit.getEndB();
            ret.add(diff);
        }
        return ret;

    }
}
