/*
 * Lists the entries directly under a directory at a revision and pairs each with the latest
 * non-merge commit that changed it. execute reads the directory's children, then walks history
 * back from the revision. getChanges names what each commit changed under the directory,
 * createPaths turns still-unclaimed hits into Path values, and children never matched fall back to
 * createUnknownPath. All methods share one TreeWalk and two RevWalks, each reset before reuse, and
 * execute disposes them at the end, so an instance serves a single listing.
 */
package backlog.git.executor;

import backlog.git.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListDelegate {
	
	private static Logger log = LoggerFactory.getLogger(ListDelegate.class);
	
	private Repository repo;

	/** トラッキング用 */
	private RevWalk traverseRevWalk;
	/** rev解析用 */
	private RevWalk parseRevWalk;
	/**
	 * Shared by every method below; each resets it to its own trees and filter before walking, so
	 * calls must not interleave.
	 */
	private TreeWalk treeWalk;
	
	public ListDelegate(Repository repo) {
		this.repo = repo;
		treeWalk = new TreeWalk(repo);
		// Non-recursive, so next() yields only the immediate children of the trees it is reset to.
		treeWalk.setRecursive(false);
		traverseRevWalk = new RevWalk(repo);
		traverseRevWalk.setRetainBody(false);
		parseRevWalk = new RevWalk(repo);
		parseRevWalk.setRetainBody(false);
	}

	public List<Path> execute(String rev, String path) {
		try {
			RevTree root = parseTree(rev, path);
			if(root == null) { return Collections.emptyList(); }
			// Children carry the directory prefix, e.g. path src and child main give src/main;
			// getChanges reports in the same form so the two can be compared.
			List<String> list = tree(root, path);
			int size = list.size();
			if(size == 0) { return Collections.emptyList(); }
			RevCommit start = traverseRevWalk.parseCommit(repo.resolve(rev));
			traverseRevWalk.reset();
			traverseRevWalk.markStart(start);
			// Merge commits are not yielded, so an entry is credited to the nearest non-merge
			// commit that changed it.
			traverseRevWalk.setRevFilter(RevFilter.NO_MERGES);
			Map<String, Path> added = new HashMap<String, Path>(size);
			for(RevCommit c : traverseRevWalk) {
				List<String> changes = getChanges(c, path);
				List<String> targets = new ArrayList<String>();
				for(String p : changes) {
					// Newest commits come first, so the first commit to touch an entry is its
					// latest change; claimed entries are not taken again.
					if(list.contains(p) && !added.containsKey(p)) {
						targets.add(p);
					}
				}
				if(targets.size() == 0) { continue; }
				List<Path> paths = createPaths(targets, c, path);
				for(Path cp : paths) {
					if(!cp.unknownPath) {
						// Computed before the name may be shortened, because list still holds the
						// unshortened path.
						String origPath = append(cp.name, path);
						if(cp.dir) {
							cp.name = shortenDirPath(rev, path, cp.name);
						}
						added.put(append(cp.name, path), cp);
						list.remove(origPath);
					}
				}
				// Stops walking history once every child has a commit.
				if(added.size() == size) {
					break;
				}
			}
			if(added.size() < size) {
				// Children the history walk never reached are kept with unknownPath set.
				for(String p : list) {
					if(!added.containsKey(p)) {
						added.put(p, createUnknownPath(p, root));
					}
				}
			}
			List<Path> ret = new ArrayList<Path>(added.values());
			Collections.sort(ret, new PathComparator());
			return ret;
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			traverseRevWalk.dispose();
			parseRevWalk.dispose();
			treeWalk.release();
		}
	}

	/**
	 * Descends from dirPath while the directory's first entry is a subdirectory with no sibling
	 * after it, appending each name, e.g. src holding only main gives src/main. A first entry that
	 * is a file, or any sibling, stops the descent; on any failure a warning is logged and dirPath
	 * is returned unchanged.
	 */
	String shortenDirPath(String rev, String path, String dirPath) throws Exception {
		StringBuilder skipPath = new StringBuilder(dirPath);
		try {
			RevTree revTree = null;
			while(true) {
				revTree = parseTree(rev, append(skipPath.toString(), path));
				treeWalk.reset(revTree);
				treeWalk.next();
				if(treeWalk.isSubtree()) { // subtreeの数が常に１とは限らない
					if(!treeWalk.next()) {
						skipPath.append("/").append(treeWalk.getPathString());
					} else {
						break;
					}
				} else {
					break;
				}
			}
		} catch(Exception e) {
			String format = "スキップされるパスの追加処理でエラーが発生しました : rev=[%s], dirPath=[%s], skipPath=[%s]";
			log.warn(String.format(format, rev, dirPath, skipPath.toString()));
			return dirPath;
		}
		return skipPath.toString();
	}
	/**
	 * 変更があったファイル一覧からPathを取得する。
	 * @param changedPaths
	 * @param commit
	 * @param path
	 * @return
	 */
	private List<Path> createPaths(List<String> changedPaths, RevCommit commit, String path) {
		List<Path> ret = new ArrayList<Path>(changedPaths.size());
		List<String> paths = new ArrayList<String>(changedPaths.size());
		for(String cp : changedPaths) {
			// The walk starts inside path, so filters need names relative to it; toName keeps only
			// the last segment, e.g. src/main becomes main.
			paths.add(toName(cp));
		}
		String rev = commit.getName();
		try{
			RevTree tree = parseTree(rev, path);
			treeWalk.reset(tree);
			treeWalk.setFilter(PathFilterGroup.createFromStrings(paths));
			while(treeWalk.next()) {
				Path p = new Path();
				p.revision = rev;
				p.name = toName(treeWalk.getPathString());
				ObjectId objectId = treeWalk.getObjectId(0);
				FileMode fileMode = treeWalk.getFileMode(0);
				p.submodule = FileMode.GITLINK.equals(fileMode);
				p.unknownPath = false;
				// A submodule entry's id is a commit in the submodule, not an object here, so it
				// becomes the revision instead of being parsed.
				if (p.submodule) {
					p.revision = objectId.getName();
					p.dir = false;
				} else {
					RevObject object = parseRevWalk.parseAny(objectId);
					p.dir = object.getType() == Constants.OBJ_TREE;
				}
				ret.add(p);
			}
		} catch(Exception e) {
			log.error("パスの生成処理でエラーが発生しました" + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			// Cleared so later walks over the shared TreeWalk are not filtered by these names.
			treeWalk.setFilter(null);
		}
		return ret;
	}
	/** 不明なパスのPath情報を生成 */
	private Path createUnknownPath(String unknownPath, RevTree root) {
		// revision stays unset; only dir is looked up, by scanning root's immediate children for
		// the name.
		Path ret = new Path();
		ret.name = toName(unknownPath);
		ret.unknownPath = true;
		try {
			treeWalk.reset(root);
			while(treeWalk.next()) {
				if(ret.name.equals(treeWalk.getPathString())) {
					ObjectId objectId = treeWalk.getObjectId(0);
					RevObject object = parseRevWalk.parseAny(objectId);
					ret.dir = object.getType() == Constants.OBJ_TREE;
					break;
				}
			}
		} catch(Exception e) {
			log.error("不明なパスの生成処理でエラーが発生しました" + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			treeWalk.reset();
		}
		return ret;
	}

	/**
	 * Lists, as full paths, the entries under path that the commit changed against its parents. A
	 * commit without the directory yields nothing; when no parent has it, as for a root commit,
	 * every entry counts; one parent with an equal tree id means nothing changed. Otherwise an
	 * entry counts when its mode or id differs from any parent, and entries missing from the
	 * commit are skipped.
	 */
	private List<String> getChanges(RevCommit commit, String path) throws Exception {
		int len = commit.getParentCount();
		RevTree root = parseTree(commit.getName(), path);
		List<RevTree> trees = new ArrayList<RevTree>();
		for(int i = 0; i < len; i++) {
			RevCommit p = commit.getParent(i);
			RevTree tree = parseTree(p.getName(), path);
			if(tree != null) {
				trees.add(tree);
			}
		}
		len = trees.size();
		if(root == null || (len == 1 && trees.get(0).getName().equals(root.getName()))) {
			return Collections.emptyList();
		}
		// The commit's tree goes last, so index len is the commit and 0 to len-1 are the parents.
		trees.add(root);
		treeWalk.reset(trees.toArray(new RevTree[len]));
		List<String> ret = new ArrayList<String>();
		if(len == 0) {
			while(treeWalk.next()) {
				ret.add(append(treeWalk.getPathString(), path));
			}
		} else {
			while(treeWalk.next()) {
				boolean changed = false;
				int myMode = treeWalk.getRawMode(len);
				if (myMode == 0) continue;
				for(int i = 0; i < len; i++) {
					int mode = treeWalk.getRawMode(i);
					if(mode != myMode || !treeWalk.idEqual(i, len)) {
						changed = true;
						break;
					}
				}
				if(changed) {
					ret.add(append(treeWalk.getPathString(), path));
				}
			}
		}
		return ret;
	}

	private List<String> tree(RevTree root, String path) {
		List<String> ret = new ArrayList<String>();
		try{
			// reset drops any tree an earlier call left in the walk. The finally block resets it
			// afterwards.
			treeWalk.reset(root);
			while(treeWalk.next()) {
				ret.add(append(treeWalk.getPathString(), path));
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			treeWalk.reset();
		}
		return ret;
	}
	/** パスの末尾の名前を返す（Path.name用） */
	static String toName(String path) {
		// e.g. a/b/ loses its trailing slash and then yields b; null or empty gives an empty name.
		if(StringUtils.isEmptyOrNull(path)) {
			return "";
		}
		int idx = path.lastIndexOf("/");
		if(idx != -1) {
			if(idx == path.length()-1) {
				return toName(path.substring(0, idx));
			}
			return path.substring(idx+1);
		}
		return path;
	}
	/** 親ディレクトリ付きの相対パスを返す */
	private static String append(String name, String path) {
		return StringUtils.isEmptyOrNull(path) ? name : path + "/" + name;
	}

	private RevTree parseTree(String rev, String path) throws Exception {
		// The rev:path form resolves to that directory's tree at the revision, e.g. master:src;
		// null follows when either does not exist.
		String revstr = StringUtils.isEmptyOrNull(path) ? rev : rev + ":" + path;
		ObjectId resolve = repo.resolve(revstr);
		if(resolve == null) {
			return null;
		}
		try {
			return parseRevWalk.parseTree(resolve);
		} catch (MissingObjectException e) {
			log.warn(revstr + " のツリー取得が出来ませんでした。サブモジュールの可能性があります。" + e.getMessage());
			return null;
		}
	}
	/** 比較処理 */
	static class PathComparator implements Comparator<Path> {
		public int compare(Path o1, Path o2) {
			// Directories sort before files, since !dir is false for a directory and false orders
			// before true; ties go by name.
			if(o1.dir != o2.dir) {
				return Boolean.valueOf(!o1.dir).compareTo(!o2.dir);
			} else {
				return o1.name.compareTo(o2.name);
			}
		}
	}
}
