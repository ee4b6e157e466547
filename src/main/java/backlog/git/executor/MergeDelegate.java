/*
 * Merges a topic branch into a base branch without a working tree. mergeResult runs an in-core
 * recursive merge and yields the result tree, or null on conflicts. canMerge only tests that,
 * while merge writes a two-parent commit, runs the pre-receive hook, moves the base branch without
 * forcing and then runs the post-receive hook. The hook executor is built per repository and can
 * be swapped through the package-level setter.
 */
package backlog.git.executor;

import backlog.git.ReceiveHookExecutor;

import java.io.IOException;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeDelegate {
	
	private static Logger log = LoggerFactory.getLogger(MergeDelegate.class);
	
	/** リポジトリ */
	private Repository repo;
	private String repoPath;
	private ReceiveHookExecutor hookExecutor;
	
	void setHookExecutor(ReceiveHookExecutor hookExecutor) {
		this.hookExecutor = hookExecutor;
	}
	
	public MergeDelegate(Repository repo, String repoPath) {
		this.repo = repo;
		this.repoPath = repoPath;
		this.hookExecutor = new ReceiveHookExecutor(repo, repoPath);
	}
	
	/**
	 * True when both names resolve and the merge has no conflicts; nothing is written.
	 */
	public Boolean canMerge(String base, String topic) throws IOException {
		try {
			ObjectId baseTip = repo.resolve(base);
			ObjectId topicTip = repo.resolve(topic);
			return mergeResult(baseTip, topicTip) != null;
		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns the new commit id, or null when the branches conflict. base is a short branch name,
	 * used both to resolve the tip and to build refs/heads/base.
	 */
	public String merge(String base, String topic, String userId, String userName, String mailAddress, String message) throws IOException {
		RevWalk revWalk = new RevWalk(repo);
		ObjectInserter inserter = repo.newObjectInserter();
		try {
			// マージベースの算出とマージ結果のツリーIDの取得を行う。
			ObjectId baseTip = repo.resolve(base);
			ObjectId topicTip = repo.resolve(topic);
			ObjectId treeId = mergeResult(baseTip, topicTip);
			if(treeId == null) {
				return null;
			}
			CommitBuilder mergeCommit = new CommitBuilder();
			mergeCommit.setTreeId(treeId);
			// base comes first, so the branch's own history stays on the first-parent line.
			mergeCommit.setParentIds(baseTip, topicTip);
			// ユーザープロパティ系
			PersonIdent committer = new PersonIdent(userName, mailAddress);
			mergeCommit.setAuthor(committer);
			mergeCommit.setCommitter(committer);
			mergeCommit.setMessage(message);
			ObjectId mergeCommitId = inserter.insert(mergeCommit);
			// Flushed so the commit is stored before the hooks and the ref update look for it.
			inserter.flush();
			String ref = "refs/heads/" + base;
			// One line in the old-id new-id ref-name form that git receive hooks read on standard
			// input, e.g. for base master the ref part is refs/heads/master.
			String stdinArgs = baseTip.getName() + " " + mergeCommitId.getName() + " " + ref + "\n"; 
			hookExecutor.setUserId(userId);
			hookExecutor.executePreReceiveHook(stdinArgs);
			RefUpdate refUpdate = repo.updateRef(ref);
			refUpdate.setNewObjectId(mergeCommitId);
			// Not forced, so the update is accepted only as a fast-forward from the tip that is
			// the commit's first parent.
			refUpdate.setForceUpdate(false);
			refUpdate.setRefLogIdent(committer);
			// A refused update, such as a lock failure or a base that moved meanwhile, fails the
			// merge before the post-receive hook runs.
			RefUpdate.Result result = refUpdate.update();
			if(!result.equals(RefUpdate.Result.FAST_FORWARD) && !result.equals(RefUpdate.Result.NEW)) {
				throw new IOException("ref update of " + ref + " failed: " + result);
			}
			hookExecutor.executePostReceiveHook(stdinArgs);
			return mergeCommitId.getName();
		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		} finally {
			inserter.release();
			revWalk.release();
		}
	}
	
	private ObjectId mergeResult(ObjectId baseTip, ObjectId topicTip) throws IOException {
		// Returns null when the merge has conflicts. A name that did not resolve fails here, before
		// the merger meets a null id.
		if(baseTip == null || topicTip == null) { throw new IllegalArgumentException("マージ対象のブランチが解決できませんでした"); }
		// The true flag makes the merger in-core: it works on object trees with no index or
		// working tree.
		Merger merger = MergeStrategy.RECURSIVE.newMerger(repo, true);
		merger.merge(new AnyObjectId[] { baseTip, topicTip });
		return merger.getResultTreeId();
	}
}
