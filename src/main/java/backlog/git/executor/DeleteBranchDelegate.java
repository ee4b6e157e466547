/*
 * Deletes a local branch and runs the repository's receive hooks around the deletion. deleteBranch
 * first checks that the branch exists, then runs the pre-receive hook, deletes the branch through
 * JGit, and finally runs the post-receive hook with the same input line.
 */
package backlog.git.executor;

import backlog.git.ReceiveHookExecutor;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteBranchDelegate {

    private static Logger log = LoggerFactory.getLogger(DeleteBranchDelegate.class);

    private Repository repo;
    private String repoPath;
    private ReceiveHookExecutor hookExecutor;

    void setHookExecutor(ReceiveHookExecutor hookExecutor) {
        this.hookExecutor = hookExecutor;
    }

    public DeleteBranchDelegate(Repository repo, String repoPath) {
        this.repo = repo;
        this.repoPath = repoPath;

        // This is the default hook executor. setHookExecutor can replace it, but only before
        // deleteBranch is called.
        this.hookExecutor = new ReceiveHookExecutor(repo, repoPath);
    }

    public Boolean deleteBranch(String ref, Boolean force, String userId  ) throws GitAPIException, IOException {
        try {
            validExistBranch(ref);

            String normalizeRef = "refs/heads/" + ref;

            // Builds hook input in the "old-id new-id ref" form. The all-zero id as the new value
            // marks a deletion, giving the current tip id, the zero id and "refs/heads/topic".
            String stdinArgs = repo.resolve(normalizeRef).getName() + " " +
                    ObjectId.zeroId().getName() + " " +
                    normalizeRef + "\n";

            hookExecutor.setUserId(userId);

            // executing pre-receive hook
            hookExecutor.executePreReceiveHook(stdinArgs);

            // With force false, JGit refuses an unmerged branch with NotMergedException, which is
            // rethrown without logging. In that case the post-receive hook does not run.
            final DeleteBranchCommand deleteBranch = new Git(repo).branchDelete();
            List<String> ret = deleteBranch
                .setBranchNames(normalizeRef)
                .setForce(force)
                .call();

            hookExecutor.executePostReceiveHook(stdinArgs);

            // True when JGit reports at least one deleted ref name.
            return ret.size() > 0;

        } catch (NotMergedException e) {
            throw e;
        } catch (GitAPIException | IOException e) {
            log.error(e.getMessage());
            throw e;
        }
    }

    private void validExistBranch(String ref) throws GitAPIException {
        // ALL mode also lists remote-tracking refs, but only an exact match with "refs/heads/"
        // plus ref passes. So ref must be the short branch name, such as "topic".
        final ListBranchCommand listBranch = new Git(repo).branchList().setListMode(ListBranchCommand.ListMode.ALL);
        for (Ref branch : listBranch.call()) {
            if (branch.getName().equals("refs/heads/" + ref)) {
                return;
            }
        }
        // RefNotFoundException is a GitAPIException, so deleteBranch logs it and rethrows it.
        throw new RefNotFoundException("Ref is not found : " + ref);
    }

}
