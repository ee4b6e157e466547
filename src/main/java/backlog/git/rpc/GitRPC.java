/*
 * Declares the synchronous calls that GitRPCClient hands out through client.proxy. Each call is
 * sent as a msgpack-rpc request named after the method and waits for the reply, bounded by the
 * client's request timeout. Every method matches, by name and argument order, a method in
 * GitRPCMsgpack, where the server gets the same arguments after a leading Request and answers
 * through sendResult instead of returning. Changing a signature on one side only breaks that
 * match. Context always comes first, and the server turns it into a repository path.
 */
package backlog.git.rpc;

import backlog.git.Blob;
import backlog.git.BranchPathDiff;
import backlog.git.Diff;
import backlog.git.Generation;
import backlog.git.History;
import backlog.git.Path;
import backlog.git.Plot;
import backlog.git.Revision;

import java.util.List;
import java.util.Map;

public interface GitRPC {

  /**
   * GitRPCImpl sends this through sendError when one of its handlers from deleteBranch onward
   * catches IOException or GitAPIException, so clients can compare the error text with this
   * constant.
   */
  public static final String INTERNAL_EXCEPTION = "internal exception occurred";

  /**
   * Sent instead of INTERNAL_EXCEPTION only by deleteBranch, when the executor throws
   * NotMergedException.
   */
  public static final String BRANCH_NOT_MERGED_EXCEPTION = "branch is not merged";

  public List<String> getBranches(Context ctx);

  public List<String> getTags(Context ctx);

  public String getHead(Context ctx);

  public Blob getBlob(Context ctx, String path, String revision);

  public Blob getBlobWithBlobId(Context ctx, String blobId);

  public List<Path> list(Context ctx, String path, String revision);

  public List<Diff> diff(Context ctx, String path, String current, String previous);

  public List<Diff> diffWithBlobId(Context ctx, String current, String previous);

  public History history(Context ctx, String rev, String path, int limit);

  public History historyWithOffset(Context ctx, String rev, String path, int limit, int offset);

  public Generation generation(Context ctx, String rev, String path);

  public Revision revision(Context ctx, String rev);

  public List<Plot> plots(Context ctx);

  public Boolean isBlob(Context ctx, String rev, String path);

  public Map<String, List<String>> getBranchHistories(Context ctx, int limit);

  public History getBranchDiffHistories(Context ctx, String from, String to, int limit);

  public BranchPathDiff getBranchDiffPaths(Context ctx, String from, String to, int limit);

  public Boolean deleteBranch(Context ctx, String ref, Boolean forceDelete, String userId);

  public Boolean canMerge(Context ctx, String base, String topic);

  public String merge(Context ctx, String base, String topic, String userId, String userName, String mailAddress,
      String message);

  public Boolean createSymbolicRef(Context ctx, Integer prId, String sourceRef);

  public Boolean updateToNormalRef(Context ctx, Integer prId, String targetRef);

}
