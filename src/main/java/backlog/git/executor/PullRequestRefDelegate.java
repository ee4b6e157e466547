/*
 * Points refs/pull/<id>/head at a branch, either as a symbolic link that follows the branch or as
 * a plain ref fixed to its current tip. Both methods first resolve refs/heads/<ref> and return
 * false with a warning when it does not exist.
 */
package backlog.git.executor;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pull Request用の参照（refs/pull/<id>/head）を操作する。
 */
public class PullRequestRefDelegate {
	
	private static Logger log = LoggerFactory.getLogger(PullRequestRefDelegate.class);
	
	/** リポジトリ */
	private Repository repo;
	/** Pull Request参照名 */
	private static final String PULL_REQUEST_REF_FORMAT = "refs/pull/%d/head";
	
	public PullRequestRefDelegate(Repository repo) {
		this.repo = repo;
	}
	
	/**
	 * @param id
	 * @param ref 例：features/foo
	 */
	public Boolean createSymbolicRef(Integer id, String ref) throws IOException {
		// True only when the link is newly created; an existing pull request ref yields another
		// result and false.
		try {
			ObjectId refObjectId = repo.resolve("refs/heads/" + ref);
			if(refObjectId == null) {
				log.warn("target ref is not existed [" + ref + "]");
				return false;
			}
			// Detaching makes the update act on the pull request ref itself rather than on any
			// branch it already links to.
			RefUpdate refUpdate = repo.updateRef(getPullRequestRef(id), true);
			RefUpdate.Result result = refUpdate.link("refs/heads/" + ref);
			return result.equals(RefUpdate.Result.NEW);
		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * @param id
	 * @param ref
	 */
	public Boolean updateToNormalRef(Integer id, String ref) throws IOException {
		try {
			ObjectId refObjectId = repo.resolve("refs/heads/" + ref);
			if(refObjectId == null) {
				log.warn("target ref is not existed [" + ref + "]");
				return false;
			}
			// Detaching lets a symbolic pull request ref be replaced by a plain ref holding the
			// branch's current id.
			RefUpdate refUpdate = repo.updateRef(getPullRequestRef(id), true);
			refUpdate.setNewObjectId(refObjectId);
			RefUpdate.Result result = refUpdate.update();
			// Any other result, such as NO_CHANGE or REJECTED, reports false.
			return result.equals(RefUpdate.Result.FAST_FORWARD) || result.equals(RefUpdate.Result.NEW);
		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		}
	}
	
	private String getPullRequestRef(Integer id) {
		// e.g. id 12 gives refs/pull/12/head.
		return String.format(PULL_REQUEST_REF_FORMAT, id);
	}
}
