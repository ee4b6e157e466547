/*
 * Maps each branch to the most recent merge base it shares with any other branch, or to null.
 * Branches are ordered newest tip first, and only the first GIT_BRANCH_TRACE_LIMIT of them get a
 * search; the rest map to null. findLatestMergeBase asks getBase for each pairing, which caches
 * walk results under a key that ignores argument order, and walkToBase runs the single MERGE_BASE
 * RevWalk, which execute releases at the end.
 */
package backlog.git.executor;

import backlog.git.GitExecutor;
import backlog.git.rpc.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.StringUtils;
import org.gitective.core.CommitUtils;
import org.gitective.core.GitException;

public class MergeBaseDelegate {

	/** リポジトリ */
	final Repository repo;
	/** マージベースのSHA1のキャッシュ用マップ */
	final Map<String, RevCommit> cache;
	/** マージベース探索用RevWalk */
	final RevWalk baseWalk;
	
	public MergeBaseDelegate(final Repository repo) {
		this.repo = repo;
		cache = new ConcurrentHashMap<String, RevCommit>();
		baseWalk = new RevWalk(repo);
		baseWalk.setRetainBody(false);
		baseWalk.setRevFilter(RevFilter.MERGE_BASE);
	}
	
	public Map<String, String> execute() {
		List<BranchCommit> branches = getOrderedBranchList();
		Map<String, String> ret = new HashMap<String, String>(branches.size());
		int limit = Integer.parseInt(Constants.GIT_BRANCH_TRACE_LIMIT);
		int len = branches.size();
		for (int i = 0; i < len; i++) {
			BranchCommit branch = branches.get(i);
			String name = branch.getName();
			// The limit counts positions in newest-first order, so the branches with older tips
			// are the ones left out.
			if(i < limit) {
				ret.put(name, findLatestMergeBase(branch, branches));
			} else {
				ret.put(name, null);
			}
		}
		// The walk serves this call alone, so its reader is released here.
		baseWalk.release();
		return ret;
	}
	
	/**
	 * リポジトリのブランチの最新コミットから最新のマージベースを探す
	 * @param target
	 * @param branches
	 * @return マージベースのリビジョン番号
	 */
	String findLatestMergeBase(BranchCommit target, List<BranchCommit> branches) {
		RevCommit latest = null;
		for (BranchCommit current : branches) {
			// Branches whose tip is the same commit as the target's, the target itself included,
			// are skipped.
			if (current.commit.getName().equals(target.commit.getName())) {
				continue;
			}
			if(latest != null) {
				// The list is newest first, so once a tip is older than the best base found, the
				// remaining branches are not walked.
				if(latest.getCommitTime() > current.getCommitTime()) {
					break;
				}
			}
			RevCommit baseCommit = getBase(current, target);
			// A base equal to the target's tip means the target is contained in the other branch,
			// which does not count.
			if (baseCommit == null || baseCommit.getName().equals(target.commit.getName())) {
				continue;
			}
			if (latest == null) {
				latest = baseCommit;
			} else {
				if (baseCommit.getCommitTime() > latest.getCommitTime()) {
					latest = baseCommit;
				}
			}
		}
		return latest != null ? latest.getName() : null;
	}
	
	/**
	 * 
	 * @param a
	 * @param b
	 * @return マージベースコミット
	 */
	RevCommit getBase(BranchCommit a, BranchCommit b) {
		String aName = a.commit.getName();
		String bName = b.commit.getName();
		// Concatenating the ids in a fixed order gives both argument orders the same key. Null
		// results are not cached, so unrelated pairs are walked again on each request.
		String cacheKey = StringUtils.compareWithCase(aName, bName) >= 0 ? aName + bName : bName + aName;
		RevCommit ret;
		if (cache.containsKey(cacheKey)) {
			ret = cache.get(cacheKey);
		} else {
			ret = walkToBase(aName, bName);
			if(ret != null) {
				cache.put(cacheKey, ret);
			}
		}
		return ret;
	}
	
	/**
	 * コミット時間の新しい順にブランチのリストを取得する
	 * 
	 * @return List
	 */
	List<BranchCommit> getOrderedBranchList() {
		List<Ref> branches = GitExecutor.getBranches(repo);
		List<BranchCommit> ret = new ArrayList<BranchCommit>();
		for (Ref r : branches) {
			RevCommit commit = CommitUtils.getCommit(repo, r.getObjectId());
			String name = Repository.shortenRefName(r.getName());
			ret.add(new BranchCommit(name, commit));
		}
		// コミット時間で比較
		Collections.sort(ret, new Comparator<BranchCommit>() {
			public int compare(BranchCommit o1, BranchCommit o2) {
				// Descending by commit time; the values are seconds, so the difference fits an
				// int.
				return o2.getCommitTime() - o1.getCommitTime();
			}
		});
		return Collections.unmodifiableList(ret);
	}
	
	/**
	 * ブランチ名とコミット情報をセットにするクラス
	 *
	 */
	static class BranchCommit {
		// コミット
		final RevCommit commit;
		// ブランチ名
		final String name;
		BranchCommit(String name, RevCommit commit) {
			this.commit = commit;
			this.name = name;
		}
		int getCommitTime() {
			return commit.getCommitTime();
		}
		String getName() {
			return name;
		}
	}
	
	/**
	 * Walk to the first commit on all paths from the given revisions that is a
	 * common ancestor
	 *
	 * @param revisions
	 *            the revisions to check for a common ancestor
	 * @return the common ancestor, null if one doesn't exist
	 */
	private RevCommit walkToBase(String... revisions) {
		// Clears the start marks of the previous pair; next() then yields the first common
		// ancestor of the marked commits, or null.
		baseWalk.reset();
		try {
			for (String rev : revisions) {
				RevCommit commit = baseWalk.parseCommit(repo.resolve(rev));
				baseWalk.markStart(commit);
			}
			return baseWalk.next();
		} catch (IOException e) {
			throw new GitException(e, repo);
		}
	}
}
