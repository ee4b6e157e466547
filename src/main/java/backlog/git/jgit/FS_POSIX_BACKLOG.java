package backlog.git.jgit;

import org.eclipse.jgit.util.FS_POSIX_Java6;

/**
 * Backlogデフォルトの{@link FS_POSIX}
 * <p>
 * Backlogにとって独自実装でコマンドを実行する必要がある {@link FS_POSIX} 実装クラスを共通化します。<br>
 * シェルで実行するコマンドに環境変数 BACKLOG_USERNAME, BACKLOG_REPOS_PATH, BACKLOG_FROM_GITRPC を設定します。
 *
 */
public class FS_POSIX_BACKLOG extends FS_POSIX_Java6 {
  private String repoPath;
  private String userId;
  
  /**
   * 新しい {@link FS_POSIX_BACKLOG} を生成します。
   * 
   * @param repoPath リポジトリが存在するファイルシステムパス
   * @param userId プロジェクトメンバーのユーザID
   */
  public FS_POSIX_BACKLOG(String repoPath, String userId) {
    this.repoPath = repoPath;
    this.userId = userId;
  }

  /**
   * Every shell command started through this FS gets these three variables, and they replace any
   * inherited values with the same names. ProcessBuilder's environment rejects null, so repoPath
   * and userId must not be null.
   */
  @Override
  public ProcessBuilder runInShell(final String cmd, final String[] args) {
    ProcessBuilder processBuilder = super.runInShell(cmd, args);
    processBuilder.environment().put("BACKLOG_USERNAME", userId);
    processBuilder.environment().put("BACKLOG_REPOS_PATH", repoPath);
    processBuilder.environment().put("BACKLOG_FROM_GITRPC", "true");
    return processBuilder;
  }

}
