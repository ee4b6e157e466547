package backlog.git.executor;

import backlog.git.Blob;
import backlog.git.rpc.Constants;

import java.io.IOException;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.gitective.core.BlobUtils;
import org.gitective.core.TreeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobDelegate {

    private static Logger log = LoggerFactory.getLogger(BlobDelegate.class);

    private Repository repo;
    /**
     * Read once when the class loads. Blobs over this many bytes are reported as large and are not
     * loaded.
     */
    private static int MAX_BLOB_SIZE = Integer.parseInt(Constants.GIT_MAX_BLOB_SIZE);

    public BlobDelegate(Repository repo) {
        this.repo = repo;
    }

    public Blob getBlob(String rev, String path) {
        ObjectId blobId = BlobUtils.getId(this.repo, rev, path);
        // No blob at this path and rev. A submodule entry has no blob of its own, so it is checked
        // for before failing.
        if (blobId == null) {
            // ブランチ/タグ/SHA に存在しない場合はサブモジュール判別
            if(isSubmodule(rev, path)) {
                Blob ret = new Blob();
                ret.submodule = true;
                ret.large = false;
                ret.text = false;
                ret.content = new byte[]{};
                return ret;
            }
            throw new RuntimeException("オブジェクトが見つかりませんでした");
        }

        return getBlobWithObjectId(blobId);
    }

    public Blob getBlobWithBlobId(String id) {
        try {
            ObjectId blobId = repo.resolve(id);
            if(blobId == null) { throw new IllegalArgumentException("Current '" + id + "' が解決できませんでした"); }

            return getBlobWithObjectId(blobId);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private Blob getBlobWithObjectId(ObjectId blobId) {
        Blob ret = new Blob();
        try {
            // Only a blob is opened, so an id naming any other kind of object fails here with an
            // IOException.
            ObjectLoader loader = repo.open(blobId, org.eclipse.jgit.lib.Constants.OBJ_BLOB);
            ret.size = loader.getSize();
            // getCachedBytes applies its limit only to objects JGit itself treats as large, so the
            // size is checked first. size is already set by then, so large blobs still report it.
            if (ret.size > MAX_BLOB_SIZE) {
                throw new LargeObjectException.ExceedsLimit(MAX_BLOB_SIZE, ret.size);
            }
            byte[] content = loader.getCachedBytes(MAX_BLOB_SIZE);

            ret.large = false;
            // Only text content is returned. Binary and large blobs carry an empty array.
            ret.text = ! RawText.isBinary(content);

            if (ret.text) {
                // バイナリの場合はコンテンツを返さない
                ret.content = content;
            } else {
                ret.content = new byte[]{};
            }
            return ret;
        } catch (LargeObjectException e) {
            ret.large = true;
            ret.text = false;
            ret.content = new byte[]{};
            return ret;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isSubmodule(String rev, String path) {
        // Scans the tree entries at rev, subdirectories included, for an exact path match with
        // gitlink mode. Any error counts as "not a submodule", which makes getBlob throw not found.
        TreeWalk w = TreeUtils.withCommits(repo, rev);
        w.setRecursive(true);
        try {
            while (w.next()) {
                String name = w.getPathString();

                if (name.equals(path)) {
                    if (FileMode.GITLINK.equals(w.getFileMode(0))) {
                        return true;
                    }
                }
            }
            return false;

        } catch (Exception e) {
            log.error("submodule 判別時にエラーが発生しました" + e.getMessage());
            return false;
        } finally {
            // The walk is released on every path, including the early return.
            w.release();
        }
    }
}
