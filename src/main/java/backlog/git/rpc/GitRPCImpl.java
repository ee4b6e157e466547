/*
 * Serves every Git RPC on the server side through the same steps: it maps the Context to a
 * repository path via the converter and repoBase, opens a new GitExecutor on that path, answers
 * with sendResult, and closes the executor in finally. The five handlers from deleteBranch onward
 * turn checked exceptions into the error strings of GitRPC through sendError, while the other
 * handlers catch nothing. Only plots goes through a cache, built from the shared CacheManager. The
 * converter must be set before the first request, because toRepoPath dereferences it;
 * GitRPCServer.getRPCService sets all three fields.
 */
package backlog.git.rpc;

import backlog.git.GitExecutor;
import backlog.git.Plot;
import backlog.git.cache.CacheManager;
import backlog.git.cache.PlotsCache;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.msgpack.rpc.Request;

public class GitRPCImpl implements GitRPCMsgpack {

  /**
   * Handed to the converter on every call; an empty or null value makes the converter build a
   * relative path.
   */
  private String repoBase;

  private ContextConverter converter;

  /**
   * Only plots uses this, wrapping it in a new PlotsCache for each request.
   */
  private CacheManager cacheManager;

  void setRepoBase(String repoBase) {
    this.repoBase = repoBase;
  }

  void setConverter(ContextConverter converter) {
    this.converter = converter;
  }

  void setCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  @Override
  public void getBranches(Request request, Context ctx) {
    // A new executor for each request means no repository handle outlives a call, and the finally
    // below releases it even when the executor or sendResult throws.
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getBranchList());
    } finally {
      executor.close();
    }
  }

  @Override
  public void getTags(Request request, Context ctx) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getTagList());
    } finally {
      executor.close();
    }
  }

  @Override
  public void getBlob(Request request, Context ctx, String path, String revision) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      // The RPC receives path before revision, but GitExecutor.getBlob takes revision first; list
      // below does the same swap.
      request.sendResult(executor.getBlob(revision, path));
    } finally {
      executor.close();
    }
  }

  @Override
  public void getBlobWithBlobId(Request request, Context ctx, String id) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getBlobWithBlobId(id));
    } finally {
      executor.close();
    }
  }

  @Override
  public void list(Request request, Context ctx, String path, String revision) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.list(revision, path));
    } finally {
      executor.close();
    }
  }

  @Override
  public void diff(Request request, Context ctx, String path, String current, String previous) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.diff(path, current, previous));
    } finally {
      executor.close();
    }
  }

  @Override
  public void diffWithBlobId(Request request, Context ctx, String current, String previous) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.diffWithBlobId(current, previous));
    } finally {
      executor.close();
    }
  }

  @Override
  public void history(Request request, Context ctx, String revision, String path, int limit) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.history(revision, path, limit));
    } finally {
      executor.close();
    }
  }

  @Override
  public void historyWithOffset(Request request, Context ctx, String revision, String path, int limit, int offset) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      // Uses the four-argument history overload, whereas history above passes no offset.
      request.sendResult(executor.history(revision, path, limit, offset));
    } finally {
      executor.close();
    }
  }

  @Override
  public void generation(Request request, Context ctx, String revision, String path) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.generation(revision, path));
    } finally {
      executor.close();
    }
  }

  @Override
  public void getHead(Request request, Context ctx) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.head());
    } finally {
      executor.close();
    }
  }

  @Override
  public void revision(Request request, Context ctx, String revision) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getRevision(revision));
    } finally {
      executor.close();
    }
  }

  @Override
  public void plots(Request request, Context ctx) {
    String repoPath = toRepoPath(ctx);
    PlotsCache plotsCache = new PlotsCache(cacheManager);
    GitExecutor executor = new GitExecutor(repoPath);
    try {
      // On a cache hit the executor is opened but never queried. On a miss the plots are computed
      // and stored under repoPath before they are sent, so contexts that map to the same path
      // share one entry.
      List<Plot> plots = plotsCache.get(repoPath).orElseGet(() -> {
        List<Plot> generated = executor.plots();
        plotsCache.set(repoPath, generated);
        return generated;
      });
      request.sendResult(plots);
    } finally {
      executor.close();
    }
  }

  @Override
  public void isBlob(Request request, Context ctx, String rev, String path) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.isBlob(rev, path));
    } finally {
      executor.close();
    }
  }

  @Override
  public void getBranchHistories(Request request, Context ctx, int limit) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getBranchHistories(limit));
    } finally {
      executor.close();
    }
  }

  @Override
  public void getBranchDiffHistories(Request request, Context ctx, String from, String to, int limit) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getBranchDiffHistories(from, to, limit));
    } finally {
      executor.close();
    }
  }

  @Override
  public void getBranchDiffPaths(Request request, Context ctx, String from, String to, int limit) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.getBranchDiffPaths(from, to, limit));
    } finally {
      executor.close();
    }
  }

  @Override
  public void deleteBranch(Request request, Context ctx, String ref, Boolean forceDelete, String userId) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      // NotMergedException must be caught before the multi-catch because it is a subclass of
      // GitAPIException; in the other order the code would not compile, since the subclass catch
      // would be unreachable.
      request.sendResult(executor.deleteBranch(ref, forceDelete, userId));
    } catch (NotMergedException e) {
      // The error string is the only detail the client receives, and the exception itself is
      // neither logged nor sent.
      request.sendError(GitRPC.BRANCH_NOT_MERGED_EXCEPTION);
    } catch (GitAPIException | IOException e) {
      request.sendError(GitRPC.INTERNAL_EXCEPTION);
    } finally {
      executor.close();
    }
  }

  @Override
  public void canMerge(Request request, Context ctx, String base, String topic) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      // Only IOException is mapped here, so any other exception leaves the handler once close has
      // run.
      request.sendResult(executor.canMerge(base, topic));
    } catch (IOException e) {
      request.sendError(GitRPC.INTERNAL_EXCEPTION);
    } finally {
      executor.close();
    }
  }

  @Override
  public void merge(Request request, Context ctx, String base, String topic, String userId, String userName,
      String mailAddress, String message) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.merge(base, topic, userId, userName, mailAddress, message));
    } catch (IOException e) {
      request.sendError(GitRPC.INTERNAL_EXCEPTION);
    } finally {
      executor.close();
    }
  }

  @Override
  public void createSymbolicRef(Request request, Context ctx, Integer prId, String sourceRef) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.createSymbolicRef(prId, sourceRef));
    } catch (IOException e) {
      request.sendError(GitRPC.INTERNAL_EXCEPTION);
    } finally {
      executor.close();
    }
  }

  @Override
  public void updateToNormalRef(Request request, Context ctx, Integer prId, String targetRef) {
    GitExecutor executor = new GitExecutor(toRepoPath(ctx));
    try {
      request.sendResult(executor.updateToNormalRef(prId, targetRef));
    } catch (IOException e) {
      request.sendError(GitRPC.INTERNAL_EXCEPTION);
    } finally {
      executor.close();
    }
  }

  /**
   * Every handler calls this before its try block, so an IllegalArgumentException for a bad key
   * segment is thrown before any executor is created and is not caught by the handlers' catch
   * clauses.
   */
  protected String toRepoPath(Context ctx) {
    return converter.convert(repoBase, ctx);
  }


}
