/*
 * Turns a Context into a bare repository path of the form base/[spaceKey/]projectKey/repoName.git.
 * Key segments that could step out of their directory are rejected. The spaceKey level appears
 * only after setUseSpaceKey(true), because the flag defaults to false.
 */
package backlog.git.rpc;

import org.eclipse.jgit.util.StringUtils;

/** コンテキストをリポジトリパスに変換するコンバータ.
 * スペースキーの有無に応じてパスのルールが異なるので、それらを吸収するクラス. */
public class ContextConverter {

  private boolean useSpaceKey;

  public void setUseSpaceKey(boolean useSpaceKey) {
    this.useSpaceKey = useSpaceKey;
  }

  /** コンテキストを渡すとリポジトリパスに変換する.
   * @param repoBase リポジトリのベースディレクトリ
   * @param ctx リポジトリコンテキスト
   * @return　変換したリポジトリパス */
  public String convert(String repoBase, Context ctx) {
    StringBuilder buf = new StringBuilder();
    // An empty or null base gives a relative path, and a slash is added only if one is missing.
    // For example, base "repos", project P and repo x give "repos/P/x.git".
    if (!StringUtils.isEmptyOrNull(repoBase)) {
      buf.append(repoBase);
      if (!repoBase.endsWith("/")) {
        buf.append("/");
      }
    }
    if (useSpaceKey) {
      buf.append(checkSegment(ctx.spaceKey)).append("/");
    }
    buf.append(checkSegment(ctx.projectKey)).append("/");
    buf.append(checkSegment(ctx.repoName)).append(".git");
    return buf.toString();
  }

  /**
   * Throws IllegalArgumentException for any segment that contains a slash or backslash or equals .
   * or .., while null passes through and StringBuilder appends it as the text null.
   */
  private static String checkSegment(String segment) {
    if (segment != null && (segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0 || segment.equals(".")
        || segment.equals(".."))) {
      throw new IllegalArgumentException("invalid repository path segment: " + segment);
    }
    return segment;
  }

}
