/*
 * Exercises the RPC calls that change refs in the bare repository and checks both the resulting
 * refs and the lines the receive hooks append to hooks.log. setUp builds the branches once and
 * installs the hooks only after the push. clearLog resets the log and the reject marker before
 * each test.
 */
package backlog.git.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.msgpack.rpc.error.RemoteError;

/**
 * master: c1 - c2; merged: c1; unmerged, topic and conflict branch off c1, release off c2. The
 * repository's receive hooks append their input and environment to hooks.log, and pre-receive
 * fails while the file "reject" exists.
 */
public class WriteCallsTest extends RpcTestBase {

  static File log;

  static File reject;

  static RevCommit c1, c2, unmerged, topic;

  static String repoPath;

  @BeforeClass
  public static void setUp() throws Exception {
    createRepository();
    c1 = commit("a.txt", "base\n", "first");
    work.branchCreate().setName("merged").call();
    // Each helper call branches off c1, commits one file and returns to master. conflict sets
    // a.txt to theirs while c2 sets it to mine, so the two cannot merge cleanly.
    unmerged = branch("unmerged", "u.txt", "unmerged\n");
    topic = branch("topic", "topic.txt", "topic\n");
    branch("conflict", "a.txt", "theirs\n");
    c2 = commit("a.txt", "mine\n", "second");
    work.branchCreate().setName("release").call();
    push();
    repoPath = bare.getPath();
    log = new File(tmp.getRoot(), "hooks.log");
    reject = new File(tmp.getRoot(), "reject");
    // The last line of pre-receive is its exit status, so the hook fails while the reject file
    // exists.
    hook("pre-receive", "test ! -e '" + reject + "'");
    hook("post-receive", "");
    startServer();
  }

  private static RevCommit branch(String name, String path, String content) throws Exception {
    RevCommit commit = branch(name, c1, path, content);
    work.checkout().setName("master").call();
    return commit;
  }

  private static void hook(String name, String last) throws Exception {
    File hook = new File(bare, "hooks/" + name);
    // Each hook appends one line: its name, the ref update read from stdin, and the three
    // environment variables that the expected lines check.
    String script = "#!/bin/sh\necho \"" + name + " $(cat) $BACKLOG_USERNAME $BACKLOG_REPOS_PATH $BACKLOG_FROM_GITRPC\""
        + " >> '" + log + "'\n" + last + "\n";
    Files.write(hook.toPath(), script.getBytes("UTF-8"));
    hook.setExecutable(true);
  }

  @Before
  public void clearLog() {
    // Each test starts with an empty log and hooks that accept the update.
    log.delete();
    reject.delete();
  }

  private static List<String> hookLog() throws Exception {
    return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
  }

  private static List<String> hookLines(String line) {
    // A successful update runs pre-receive and then post-receive, each with user u1, the
    // repository path and true from BACKLOG_FROM_GITRPC.
    return Arrays.asList("pre-receive " + line + " u1 " + repoPath + " true",
        "post-receive " + line + " u1 " + repoPath + " true");
  }

  private static ObjectId tip(String ref) throws Exception {
    return bareRepository().resolve(ref);
  }

  @Test
  public void deleteBranchRemovesAMergedBranchAndRunsHooks() throws Exception {
    assertTrue(rpc.deleteBranch(ctx, "merged", false, "u1"));
    assertNull(tip("refs/heads/merged"));
    // Deleting writes the zero id as the new value, so the hook line reads c1, the zero id, then
    // the ref name.
    assertEquals(hookLines(c1.name() + " " + ObjectId.zeroId().name() + " refs/heads/merged"), hookLog());
  }

  @Test
  public void deleteBranchRefusesAnUnmergedOrUnknownBranch() throws Exception {
    RemoteError error = assertThrows(RemoteError.class, () -> rpc.deleteBranch(ctx, "unmerged", false, "u1"));
    assertEquals(GitRPC.BRANCH_NOT_MERGED_EXCEPTION, error.getMessage());
    // The refused branch still points at its commit.
    assertEquals(unmerged, tip("refs/heads/unmerged"));

    error = assertThrows(RemoteError.class, () -> rpc.deleteBranch(ctx, "nosuch", false, "u1"));
    // An unknown branch gives the generic internal error, not the not-merged one.
    assertEquals(GitRPC.INTERNAL_EXCEPTION, error.getMessage());
  }

  @Test
  public void canMerge() {
    assertTrue(rpc.canMerge(ctx, "master", "topic"));
    assertFalse(rpc.canMerge(ctx, "master", "conflict"));
  }

  @Test
  public void mergeCommitsOntoTheBaseBranchAndRunsHooks() throws Exception {
    String id = rpc.merge(ctx, "master", "topic", "u1", "Bob", "bob@example.com", "Merge topic");
    assertNotNull(id);
    assertEquals(id, tip("refs/heads/master").name());
    RevCommit merge = new RevWalk(bareRepository()).parseCommit(ObjectId.fromString(id));
    // The base branch's tip comes first among the parents and the merged branch second.
    assertEquals(Arrays.asList(c2, topic), Arrays.asList(merge.getParents()));
    assertEquals("Bob", merge.getAuthorIdent().getName());
    assertEquals("bob@example.com", merge.getAuthorIdent().getEmailAddress());
    assertEquals("Merge topic", merge.getFullMessage());
    assertEquals(hookLines(c2.name() + " " + id + " refs/heads/master"), hookLog());
  }

  @Test
  public void mergeOfAConflictingPairMovesNothing() throws Exception {
    assertNull(rpc.merge(ctx, "release", "conflict", "u1", "Bob", "bob@example.com", "Merge"));
    assertEquals(c2, tip("refs/heads/release"));
    // A conflict returns null before any hook runs, so the log stays empty.
    assertEquals(Collections.emptyList(), hookLog());
  }

  @Test
  public void mergeRejectedByPreReceiveLeavesTheBranch() throws Exception {
    Files.write(reject.toPath(), new byte[0]);
    assertThrows(RemoteError.class,
        () -> rpc.merge(ctx, "release", "topic", "u1", "Bob", "bob@example.com", "Merge"));
    assertEquals(c2, tip("refs/heads/release"));
  }

  @Test
  public void mergeWhoseRefUpdateFailsIsAnErrorAndRunsNoPostReceive() throws Exception {
    // An existing lock file makes the ref update on release fail after pre-receive has run; the
    // finally block removes it so release stays usable by the other tests.
    File lock = new File(bare, "refs/heads/release.lock");
    Files.write(lock.toPath(), new byte[0]);
    try {
      RemoteError error = assertThrows(RemoteError.class,
          () -> rpc.merge(ctx, "release", "topic", "u1", "Bob", "bob@example.com", "Merge"));
      assertEquals(GitRPC.INTERNAL_EXCEPTION, error.getMessage());
    } finally {
      lock.delete();
    }
    assertEquals(c2, tip("refs/heads/release"));
    // Only the pre-receive line is logged, since post-receive does not run when the update fails.
    assertEquals(1, hookLog().size());
    assertTrue(hookLog().get(0).startsWith("pre-receive "));
  }

  @Test
  public void createSymbolicRefLinksThePullRequestRef() throws Exception {
    assertTrue(rpc.createSymbolicRef(ctx, 1, "topic"));
    // A missing branch gives false and leaves no pull ref behind.
    assertFalse(rpc.createSymbolicRef(ctx, 3, "nosuch"));
    Repository repo = bareRepository();
    Ref ref = repo.getRef("refs/pull/1/head");
    assertTrue(ref.isSymbolic());
    assertEquals("refs/heads/topic", ref.getTarget().getName());
    assertNull(repo.getRef("refs/pull/3/head"));
  }

  @Test
  public void updateToNormalRefMakesThePullRequestRefPlain() throws Exception {
    assertTrue(rpc.createSymbolicRef(ctx, 2, "topic"));
    // Turns the symbolic pull ref into a plain ref holding topic's commit id.
    assertTrue(rpc.updateToNormalRef(ctx, 2, "topic"));
    Ref ref = bareRepository().getRef("refs/pull/2/head");
    assertFalse(ref.isSymbolic());
    assertEquals(topic, ref.getObjectId());
  }

}
