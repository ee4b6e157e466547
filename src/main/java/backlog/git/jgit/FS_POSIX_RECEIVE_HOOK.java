/*
 * Runs a repository hook whose file name is fixed at construction, not the name of the Hook passed
 * in, with the environment variables added by FS_POSIX_BACKLOG. runIfPresent hands off to
 * internalRunIfPresent, which finds the script through the overridden findHook. That method looks
 * for hooks/<hookName> inside the repository directory and returns null when no regular file is
 * there.
 */
package backlog.git.jgit;

import java.io.File;
import java.io.PrintStream;

import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.Hook;
import org.eclipse.jgit.util.ProcessResult;

/**
 * 独自実装のreceiveのhookを実行するための {@link FS_POSIX}
 */
public class FS_POSIX_RECEIVE_HOOK extends FS_POSIX_BACKLOG {
  public static final String PRE_RECEIVE = "pre-receive";
  public static final String POST_RECEIVE = "post-receive";
  /**
   * Backlog側で独自実装するGitのhook名
   */
  private String hookName;
  public String getHookName() {
    return this.hookName;
  }


  /**
   * 新しい {@link FS_POSIX_RECEIVE_HOOK} を生成します。
   * 
   * @param repoPath リポジトリが存在するファイルシステムパス
   * @param userId プロジェクトメンバーのユーザID
   * @param hookName Backlog側で独自実装するGitのhookの名前
   */
  public FS_POSIX_RECEIVE_HOOK(String repoPath, String userId, String hookName) {
    super(repoPath, userId);
    this.hookName = hookName;
  }

  public ProcessResult runIfPresent(final Repository repository, final String[] args, final PrintStream outRedirect,
      final PrintStream errRedirect, final String stdinArgs) throws JGitInternalException {
    // null is passed as the Hook because findHook here ignores that argument and uses hookName.
    return super.internalRunIfPresent(repository, null, args, outRedirect, errRedirect, stdinArgs);
  }

  @Override
  public File findHook(Repository repository, Hook hook) {
    File hookFile = new File(new File(repository.getDirectory(), "hooks"), hookName);
    return hookFile.isFile() ? hookFile : null;
  }
}
