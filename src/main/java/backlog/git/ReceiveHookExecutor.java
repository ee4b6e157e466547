/*
 * Runs a repository's pre-receive or post-receive hook through FS_POSIX_RECEIVE_HOOK. The push
 * input goes to the hook on stdin, and the acting user is passed with it. A hook that runs and
 * exits non-zero becomes a RuntimeException carrying its captured output. Call setUserId before
 * either hook method, because both refuse to run without it.
 */
package backlog.git;

import backlog.git.jgit.FS_POSIX_RECEIVE_HOOK;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.ProcessResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveHookExecutor {

    private static final String RECEIVE_HOOK_EXECUTION_FORMAT = "execute receive hook : repos=[%s], hook=[%s]";
    private static final String RECEIVE_HOOK_EXCEPTION_FORMAT = "fail receive hook : out=[%s], err=[%s]";


    /**
     * logger
     */
    private static Logger log = LoggerFactory.getLogger(ReceiveHookExecutor.class);

    /**
     * repository object
     */
    private Repository repo;

    /**
     * repository path
     */
    private String repoPath;

    /**
     * User ID who auth handler authenticated
     */
    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ReceiveHookExecutor(Repository repo, String repoPath) {
        this.repo = repo;
        this.repoPath = repoPath;
    }

    public void executePreReceiveHook(String stdinArgs) {
        if (userId == null) {
            throw new IllegalStateException("No defined 'userId'");
        }
        execute(new FS_POSIX_RECEIVE_HOOK(repoPath, userId, FS_POSIX_RECEIVE_HOOK.PRE_RECEIVE), stdinArgs);
    }

    public void executePostReceiveHook(String stdinArgs) {
        if (userId == null) {
            throw new IllegalStateException("No defined 'userId'");
        }
        execute(new FS_POSIX_RECEIVE_HOOK(repoPath, userId, FS_POSIX_RECEIVE_HOOK.POST_RECEIVE), stdinArgs);
    }

    /**
     * Captures the hook's stdout and stderr in memory, so a failure message can include what the
     * hook printed.
     */
    public void execute(FS_POSIX_RECEIVE_HOOK fs, String stdinArgs) {
        execute(fs, stdinArgs, new ByteArrayOutputStream(), new ByteArrayOutputStream());
    }

    public void execute(FS_POSIX_RECEIVE_HOOK fs, String stdinArgs, OutputStream out, OutputStream err) {
        log.info(String.format(RECEIVE_HOOK_EXECUTION_FORMAT, repoPath, fs.getHookName()));
        PrintStream hookOutRedirect = new PrintStream(out);
        PrintStream hookErrRedirect = new PrintStream(err);

        // The hook gets an empty argument list; stdinArgs is fed to it as standard input.
        final ProcessResult receiveHookResult = fs.runIfPresent(repo, new String[]{}, hookOutRedirect, hookErrRedirect, stdinArgs);

        // Only a hook that actually ran (status OK) and exited non-zero fails. For example, exit
        // code 1 throws with the out and err text. A missing hook yields another status and passes
        // silently.
        if (ProcessResult.Status.OK.equals(receiveHookResult.getStatus()) && receiveHookResult.getExitCode() != 0) {
            throw new RuntimeException(String.format(RECEIVE_HOOK_EXCEPTION_FORMAT, out.toString(), err.toString()));
        }
    }
}
