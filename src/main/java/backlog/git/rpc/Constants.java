/*
 * Reads each setting once, when the class is first loaded, from a JVM system property, falling
 * back to a built-in default. Every value is kept as a String, so GitRPCClient and GitRPCServer
 * parse what they need with Integer.parseInt or Boolean.parseBoolean. A malformed property
 * therefore fails only at that parse.
 */
package backlog.git.rpc;

public class Constants {

  public static final String GIT_RPC_SERVER = System.getProperty("backlog.git.rpc.server.name", "localhost");

  /**
   * Parsed by both GitRPCClient and GitRPCServer, so one property sets the port for both ends.
   */
  public static final String GIT_RPC_PORT = System.getProperty("backlog.git.rpc.server.port", "8969");

  /** リポジトリのベースパス. */
  public static final String GIT_REPOBASE = System.getProperty("backlog.git.rpc.server.repobase", "/data/git");

  public static final String GIT_MAX_BLOB_SIZE = System.getProperty("backlog.git.rpc.server.maxblobsize", "5242880");

  /** SpaceKeyを付加するかどうか. */
  public static final String GIT_CONVERTER_USE_SPACEKEY =
      System.getProperty("backlog.git.rpc.server.converter.use.spacekey", "true");

  /** クライアントでのリクエストタイムアウト(sec). */
  public static final String GIT_CLIENT_TIMEOUT = System.getProperty("backlog.git.rpc.client.timeout", "20");

  public static final String GIT_BRANCH_TRACE_LIMIT =
      System.getProperty("backlog.git.rpc.server.branch.trace.limit", "50");

  /** キャッシュサーバーアドレス. */
  public static final String GIT_CACHE_SERVERS = System.getProperty("backlog.git.rpc.server.cache.servers", "");

}
