package backlog.git.rpc;

import org.msgpack.annotation.Message;

/** リポジトリのコンテキスト. */
@Message
public class Context {

  /** リポジトリ名. */
  public String repoName;

  /** スペースキー. */
  public String spaceKey;

  /** プロジェクトキー. */
  public String projectKey;

}
