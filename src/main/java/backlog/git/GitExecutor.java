package backlog.git;

import backlog.git.executor.BlobDelegate;
import backlog.git.executor.DeleteBranchDelegate;
import backlog.git.executor.DiffDelegate;
import backlog.git.executor.ListDelegate;
import backlog.git.executor.MergeBaseDelegate;
import backlog.git.executor.MergeDelegate;
import backlog.git.executor.PullRequestRefDelegate;
import backlog.git.filter.TrackTargetFilter;
import backlog.git.plot.PlotBuilderFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.gitective.core.BlobUtils;
import org.gitective.core.CommitUtils;
import org.gitective.core.TreeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Git Executor class
 * Response all request, execute sub-class module.
 */
public class GitExecutor {

    private static Logger log = LoggerFactory.getLogger(GitExecutor.class);

    public Repository repo;

    public String repoPath;

    public GitExecutor(String repoPath) {
        this.repo = init(repoPath);
        this.repoPath = repoPath;
        if (log.isDebugEnabled()) {
            log.debug("Repository " + repoPath + " initialized");
        }
    }

    /**
     * Init and create new connection the repository
     *
     * @param repoPath repository full path string, this is physical path
     * @return repository object
     */
    public static Repository init(String repoPath) {
        final File path = new File(repoPath);
        // The lenient key accepts either the repository directory or a work tree containing it.
        // Passing true requires an existing repository, and the IOException surfaces as
        // RuntimeException.
        final RepositoryCache.FileKey location = RepositoryCache.FileKey.lenient(path, FS.DETECTED);

        try {
            return RepositoryCache.open(location, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get branch list
     *
     * @return list of branches
     */
    public List<String> getBranchList() {
        final List<Ref> branches = getBranches(repo);
        final List<String> ret = new ArrayList<>(branches.size());
        for (final Ref ref : branches) {
            // Short names drop the refs/heads/ prefix, so the sorted result holds plain branch
            // names.
            ret.add(Repository.shortenRefName(ref.getName()));
        }
        Collections.sort(ret);
        return ret;
    }

    public static List<Ref> getBranches(Repository repo) {
        try {
            final Git git = new Git(repo);
            return git.branchList().call();
        } catch (GitAPIException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Get tags list
     *
     * @return list of tags
     */
    public List<String> getTagList() {
        // getTags is keyed by short tag name. Copying the keys into a new list allows sorting
        // them.
        final List<String> ret = new ArrayList<>(repo.getTags().keySet());
        Collections.sort(ret);
        return ret;
    }

    /**
     * Get HEAD name
     *
     * @return name of HEAD
     */
    public String head() {
        try {
            // Returns the short branch name, or the commit id when HEAD is detached.
            return repo.getBranch();
        } catch (IOException e) {
            log.error("HEAD が解決できませんでした" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * List up all path info by git directory list
     *
     * @param rev  branch name or tag or sha1
     * @param path git directory from repository git root
     * @return all path value list
     */
    public List<Path> list(String rev, String path) {
        return new ListDelegate(repo).execute(rev, path);
    }

    /**
     * Get blob of contain data
     * Use get target path and branch
     *
     * @param rev  rev branch name or tag or sha1
     * @param path git path from repository git root
     * @return blob container
     */
    public Blob getBlob(String rev, String path) {
        return new BlobDelegate(repo).getBlob(rev, path);
    }

    /**
     * Get blob of contain data
     * Use use git blob id
     *
     * @param id blob object sha1
     * @return blob container
     */
    public Blob getBlobWithBlobId(String id) {
        return new BlobDelegate(repo).getBlobWithBlobId(id);
    }

    /**
     * Open stream to read from file
     *
     * @param rev  get branch name
     * @param path file path
     * @return input stream of file
     */
    public ObjectStream openStream(String rev, String path) {
        return BlobUtils.getStream(repo, rev, path);
    }

    /**
     * Create diff data between current and previous.
     * Get java collection data
     *
     * @param path     target path
     * @param current  current file sha1 data
     * @param previous previous file sha1 data
     * @return line diff list
     */
    public List<Diff> diff(String path, String current, String previous) {
        return new DiffDelegate(repo).diff(path, current, previous);
    }

    /**
     * Create diff data between current and previous.
     *
     * @param current  current file sha1 data
     * @param previous previous file sha1 data
     * @return line diff list
     */
    public List<Diff> diffWithBlobId(String current, String previous) {
        return new DiffDelegate(repo).diffWithBlobId(current, previous);
    }

    /**
     * change log history
     *
     * @param rev   rev branch name or tag or sha1
     * @param path  file path, empty if all path value
     * @param limit max record size
     * @return History list
     */
    public History history(String rev, String path, int limit) {
        return generateHistory(rev, path, limit, null);
    }

    public History history(String rev, String path, int limit, int offset) {
        return generateHistory(rev, path, limit, offset);
    }

    private History generateHistory(String rev, String path, int limit, RevFilter revFilter) {
        return generateHistory(rev, path, limit, revFilter, 0);
    }

    private History generateHistory(String rev, String path, int limit, int offset) {
        return generateHistory(rev, path, limit, null, offset);
    }

    /**
     * change log history
     *
     * @param rev       rev branch name or tag or sha1
     * @param path      file path, empty if all path value
     * @param limit     max record size
     * @param offset    history offset
     * @param revFilter rev filter
     * @return History list
     */
    private History generateHistory(String rev, String path, int limit, RevFilter revFilter, int offset) {

        History ret = new History();
        ret.last = false;

        // get start id
        RevWalk walk = new RevWalk(repo);
        // Only commit names are read, so bodies are dropped to save memory.
        walk.setRetainBody(false);
        try {
            ObjectId resolve = repo.resolve(rev);
            RevCommit start = walk.parseCommit(resolve);
            walk.markStart(start);

            // With a path, only commits that change that path are returned. An empty or null path
            // walks every commit.
            if (!StringUtils.isEmptyOrNull(path)) {
                walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(path), TreeFilter.ANY_DIFF));
            }

            if (revFilter != null) {
                walk.setRevFilter(revFilter);
            }

            // if limit less 0, do get all list
            int max = limit > 0 ? limit + 1 : Integer.MAX_VALUE;

            int count = 0;
            int skip = offset;
            List<String> revisions = new ArrayList<>();
            RevCommit commit;
            // Commits skipped for offset do not count toward max, so offset 40 with limit 20 reads
            // at most 61 commits.
            while (((commit = walk.next()) != null) && count < max) {
                if (skip > 0) {
                    skip--;
                } else {
                    revisions.add(commit.getName());
                    count++;
                }
            }
            int resultSize = revisions.size();
            // limit とサイズをチェックして残りがない場合を探す
            // lastはresultSizeがlimitと同じ場合、そのlistで最後ということなのでtrue
            ret.last = limit < 0 || resultSize <= limit;
            // With 21 collected for limit 20, index 20 is removed and stored as next, leaving
            // exactly 20 revisions.
            if (!ret.last) {
                ret.next = revisions.remove(limit);
            }
            ret.revisions = revisions;
        } catch (Exception e) {
            // Unlike the other queries, a failure here, such as an unresolvable rev, is logged and
            // returns an empty history with last false.
            log.error(e.getMessage());
            ret.revisions = Collections.emptyList();
            return ret;
        } finally {
            // Runs on every exit path, including the early return from the catch.
            walk.dispose();
        }
        return ret;
    }

    /**
     * Get given version commit generation
     *
     * @param rev  given
     * @param path given
     * @return revision generation
     */
    public Generation generation(String rev, String path) {
        RevWalk walk = new RevWalk(repo);
        walk.setRetainBody(false);
        try {

            ObjectId currentId = repo.resolve(rev);
            RevCommit me = walk.parseCommit(currentId);
            // Marking rev uninteresting and starting from every branch tip limits the walk to
            // commits not reachable from rev, which is where its children are.
            walk.markUninteresting(me);
            for (final Ref ref : getBranches(repo)) {
                // The peeled id is used when present, otherwise the ref's own id.
                ObjectId objectId = getCommitObjectId(ref);
                walk.markStart(walk.lookupCommit(objectId));
            }
            // With a path, only descendants that change it can be reported as children.
            if (!StringUtils.isEmptyOrNull(path)) {
                walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(path), TreeFilter.ANY_DIFF));
            }
            List<String> children = new ArrayList<>();
            RevCommit commit;
            while ((commit = walk.next()) != null) {
                int len = commit.getParentCount();
                for (int i = 0; i < len; i++) {
                    String parent = commit.getParent(i).getName();
                    // Parents are compared with the resolved id, so rev may be any name for the
                    // commit.
                    if (parent.equals(me.getName())) {
                        children.add(commit.getName());
                    }
                }
            }
            List<String> parents = new ArrayList<>();
            int len = me.getParentCount();
            for (int i = 0; i < len; i++) {
                parents.add(me.getParent(i).getName());
            }

            Generation ret = new Generation();
            ret.me = me.getName();
            ret.parents = parents;
            ret.children = children;

            return ret;
        } catch (Exception e) {
            log.error(e.getMessage());
            // Unlike history, failures here propagate as RuntimeException.
            throw new RuntimeException(e);
        } finally {
            walk.dispose();
        }
    }


    public Revision getRevision(String rev) {
        try {
            RevCommit commit = CommitUtils.getCommit(repo, rev);
            Revision ret = new Revision();
            ret.message = commit.getFullMessage();
            ret.revision = commit.getName();
            ret.updated = new Date();
            // Commit time is in seconds and Date needs milliseconds: 1000 s becomes 1000000 ms.
            ret.updated.setTime(((long) commit.getCommitTime()) * 1000);
            ret.author = convert(commit.getAuthorIdent());
            ret.committer = convert(commit.getCommitterIdent());
            return ret;
        } catch (NullPointerException e) {
            log.error("指定したリビジョンが見つかりません : " + e.getMessage());
            throw e;
        }
    }

    public List<Plot> plots() {
        return PlotBuilderFactory.create(repo).get();
    }

    /**
     * Is file?
     *
     * @param rev  branch name or tag or sha1
     * @param path file path
     * @return true if target is file
     */
    public Boolean isBlob(String rev, String path) {
        // The repository root is a tree, so an empty or null path is never a blob.
        if (StringUtils.isEmptyOrNull(path)) {
            return false;
        }
        return BlobUtils.getId(repo, rev, path) != null;
    }

    /**
     * Get branch and contain commits map.
     *
     * @param limit commit log limit
     * @return branch and commit list map
     */
    public Map<String, List<String>> getBranchHistories(int limit) {
        Map<String, String> mergeBases = new MergeBaseDelegate(repo).execute();

        final Map<String, List<String>> ret = new HashMap<>(mergeBases.size());
        // One walk is shared by every branch's TrackTargetFilter and disposed once at the end.
        RevWalk checkWalk = new RevWalk(repo);
        checkWalk.setRetainBody(false);
        try {
            for (Map.Entry<String, String> entity : mergeBases.entrySet()) {
                final String branch = entity.getKey();
                final String mergeBase = entity.getValue();
                final History history = generateHistoryFromMergeBase(branch, mergeBase, checkWalk, limit);
                // A branch whose history fails maps to an empty list, because generateHistory logs
                // errors instead of throwing.
                ret.put(branch, history.revisions);
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        } finally {
            checkWalk.dispose();
        }
        return ret;
    }

    private History generateHistoryFromMergeBase(String branch, String mergeBase, RevWalk checkWalk, int limit) throws IOException {
        TrackTargetFilter filter = null;
        // Without a merge base no filter is applied, and the branch is read up to limit as a plain
        // log.
        if (mergeBase != null) {
            ObjectId target = repo.resolve(mergeBase);
            filter = new TrackTargetFilter(checkWalk, target);
        }
        return generateHistory(branch, null, limit, filter);
    }

    /**
     * 2 branch diff history both has.
     *
     * @param from  start branch
     * @param to    end of branch
     * @param limit log limit
     * @return diff history
     */
    public History getBranchDiffHistories(String from, String to, int limit) {
        History ret = new History();
        try {
            // if limit less 0, do get all list
            final int max = limit > 0 ? limit + 1 : Integer.MAX_VALUE;
            final Git git = new Git(repo);
            LogCommand logCommand = git.log();
            // addRange lists commits reachable from to but not from from. Both names are resolved
            // before the walk.
            Iterable<RevCommit> commits = logCommand.addRange(repo.resolve(from), repo.resolve(to))
                    .setMaxCount(max)
                    .call();
            ret.revisions = StreamSupport.stream(commits.spliterator(), false).map(AnyObjectId::getName).collect(Collectors.toList());
            ret.last = limit < 0 || ret.revisions.size() <= limit;
            if (!ret.last) {
                // The extra commit is dropped but, unlike generateHistory, not kept in next, which
                // stays null.
                ret.revisions.remove(limit);
            }
            return ret;
        } catch (GitAPIException | IOException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 2 branch diff history paths both has.
     *
     * @param from  start branch
     * @param to    end of branch
     * @param limit log limit
     * @return diff history
     */
    public BranchPathDiff getBranchDiffPaths(String from, String to, int limit) {
        TreeWalk treeWalk = null;
        BranchPathDiff ret = new BranchPathDiff();
        ret.last = true;
        try {
            // Paths are diffed from the merge base of from and to, so changes made only on from
            // are left out.
            RevCommit base = CommitUtils.getBase(repo, from, to);
            treeWalk = TreeUtils.diffWithCommits(repo, base, repo.resolve(to));
            while (treeWalk.next()) {
                // Subtrees are entered, so only file paths are reported, never directories.
                if (treeWalk.isSubtree()) {
                    treeWalk.enterSubtree();
                } else {
                    BranchPathDiff.PathDiff pathDiff = new BranchPathDiff.PathDiff();
                    pathDiff.name = treeWalk.getPathString();
                    pathDiff.oldId = treeWalk.getObjectId(0).name();
                    pathDiff.newId = treeWalk.getObjectId(1).name();
                    ret.diffs.add(pathDiff);
                    // Stops as soon as limit paths are collected, so last is false even when that
                    // path was the final one. A limit of 0 or less stops after the first path.
                    if (ret.diffs.size() >= limit) {
                        ret.last = false;
                        return ret;
                    }
                }
            }
            return ret;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        } finally {
            if (treeWalk != null) {
                treeWalk.release();
            }
        }
    }

    /**
     * Delete branch
     *
     * @param ref    target branch
     * @param force  force deletion
     * @param userId user id
     * @return delete result true:success, false:fail
     * @throws GitAPIException error definition
     */
    public Boolean deleteBranch(String ref, Boolean force, String userId) throws GitAPIException, IOException {
        return new DeleteBranchDelegate(repo, this.repoPath).deleteBranch(ref, force, userId);
    }

    /**
     * check merge is ok?
     *
     * @param base  base branch
     * @param topic branch merge from
     * @return true if merge is ok
     * @throws IOException error definition
     */
    public Boolean canMerge(String base, String topic) throws IOException {
        return new MergeDelegate(this.repo, this.repoPath).canMerge(base, topic);
    }
    public String merge(String base, String topic, String userId, String userName, String mailAddress, String message) throws IOException {
        return new MergeDelegate(this.repo, this.repoPath).merge(base, topic, userId, userName, mailAddress, message);
    }

    /**
     * Create symbolic pull request ref by pull request number
     *
     * @param id  pull request number
     * @param ref target branch
     * @return true if success
     * @throws IOException error definition
     */
    public Boolean createSymbolicRef(Integer id, String ref) throws IOException {
        return new PullRequestRefDelegate(repo).createSymbolicRef(id, ref);
    }

    /**
     * Update symbolic ref to get pull request commit object
     *
     * @param id  from number
     * @param ref target branch
     * @return update result OK:true, NG:false
     */
    public Boolean updateToNormalRef(Integer id, String ref) throws IOException {
        return new PullRequestRefDelegate(repo).updateToNormalRef(id, ref);
    }

    /**
     * Convert from Ref to ObjectId
     *
     * @param ref branch/tag ref definition
     * @return commit object id
     */
    static ObjectId getCommitObjectId(final Ref ref) {
        // Annotated tags peel to the object they point at. Other refs have no peeled id and fall
        // back to their own id.
        ObjectId objectId = ref.getPeeledObjectId();
        if (null == objectId) {
            objectId = ref.getObjectId();
        }
        return objectId;
    }

    /**
     * convert PersonIdent to POJO
     *
     * @param person jgit PersonIdent
     * @return Person POJO
     */
    static Person convert(PersonIdent person) {
        final Person ret = new Person();
        ret.emailAddress = person.getEmailAddress();
        ret.name = person.getName();
        return ret;
    }

    public void close() {
        // The repository came from RepositoryCache, so closing releases this executor's use of the
        // shared instance.
        repo.close();
    }
}
