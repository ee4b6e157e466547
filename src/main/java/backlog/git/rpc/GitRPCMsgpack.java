/*
 * Declares the server-side form of each Git RPC, which GitRPCServer hands to msgpack-rpc's
 * MethodDispatcher together with a GitRPCImpl. Each method takes the incoming Request first,
 * followed by the same arguments as the GitRPC method of the same name. Every method returns void,
 * because the answer goes back through sendResult or sendError on the Request. Since the
 * dispatcher resolves requests by method name, each name here must stay equal to its name in
 * GitRPC.
 */
package backlog.git.rpc;

import org.msgpack.rpc.Request;

public interface GitRPCMsgpack {

  public void getBranches(Request request, Context ctx);

  public void getTags(Request request, Context ctx);

  public void getHead(Request request, Context ctx);

  public void getBlob(Request request, Context ctx, String path, String revision);

  public void getBlobWithBlobId(Request request, Context ctx, String blobId);

  public void list(Request request, Context ctx, String path, String revision);

  public void diff(Request request, Context ctx, String path, String current, String previous);

  public void diffWithBlobId(Request request, Context ctx, String current, String previous);

  public void history(Request request, Context ctx, String rev, String path, int limit);

  /**
   * Has its own name rather than overloading history, because dispatch goes by method name alone;
   * the same holds for getBlobWithBlobId and diffWithBlobId.
   */
  public void historyWithOffset(Request request, Context ctx, String rev, String path, int limit, int offset);

  public void generation(Request request, Context ctx, String rev, String path);

  public void revision(Request request, Context ctx, String rev);

  public void plots(Request request, Context ctx);

  public void isBlob(Request request, Context ctx, String rev, String path);

  public void getBranchHistories(Request request, Context ctx, int limit);

  public void getBranchDiffHistories(Request request, Context ctx, String from, String to, int limit);

  public void getBranchDiffPaths(Request request, Context ctx, String from, String to, int limit);

  public void deleteBranch(Request request, Context ctx, String ref, Boolean forceDelete, String userId);

  public void canMerge(Request request, Context ctx, String base, String topic);

  public void merge(Request request, Context ctx, String base, String topic, String userId, String userName,
      String mailAddress, String message);

  public void createSymbolicRef(Request request, Context ctx, Integer prId, String sourceRef);

  public void updateToNormalRef(Request request, Context ctx, Integer prId, String targetRef);

}
