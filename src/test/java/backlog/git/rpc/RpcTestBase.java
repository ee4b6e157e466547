package backlog.git.rpc;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GitRPCServer as main does, on a free loopback port, over a repobase in a temporary folder
 * holding the bare repository sp/PRJ/app.git, and connects a GitRPCClient to it. Each test class
 * runs in its own JVM (see pom.xml), so system properties set in startServer reach Constants.
 */
public abstract class RpcTestBase {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  protected static GitRPCServer server;

  protected static GitRPCClient client;

  protected static GitRPC rpc;

  /** The work tree that commits are made in; push() copies its refs to the bare repository. */
  protected static Git work;

  protected static File bare;

  protected static Context ctx;

  /** Sets the server's system properties and creates both repositories. Call first. */
  protected static void createRepository() throws Exception {
    File repoBase = tmp.newFolder("repos");
    System.setProperty("backlog.git.rpc.server.repobase", repoBase.getPath());
    bare = new File(repoBase, "sp/PRJ/app.git");
    Git.init().setBare(true).setDirectory(bare).call().close();
    work = Git.init().setDirectory(tmp.newFolder("work")).call();
    ctx = context("app");
  }

  /** The context of repository repoName beside app.git. */
  protected static Context context(String repoName) {
    Context context = new Context();
    context.spaceKey = "sp";
    context.projectKey = "PRJ";
    context.repoName = repoName;
    return context;
  }

  /** Seconds; each commit is a minute after the one before, so history order is fixed. */
  private static long time = 1500000000;

  protected static RevCommit commit(String path, String content, String message) throws Exception {
    return commit(path, content.getBytes("UTF-8"), message);
  }

  protected static RevCommit commit(String path, byte[] content, String message) throws Exception {
    write(path, content);
    time += 60;
    PersonIdent alice = new PersonIdent("Alice", "alice@example.com", new Date(time * 1000), TimeZone.getTimeZone("UTC"));
    return work.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call();
  }

  /** Creates branch name at start, checks it out and commits path there, named after the branch. */
  protected static RevCommit branch(String name, RevCommit start, String path, String content) throws Exception {
    work.checkout().setCreateBranch(true).setName(name).setStartPoint(start).call();
    return commit(path, content, name);
  }

  /** Writes and adds a file for the next commit. */
  protected static void write(String path, byte[] content) throws Exception {
    File file = new File(work.getRepository().getWorkTree(), path);
    file.getParentFile().mkdirs();
    java.nio.file.Files.write(file.toPath(), content);
    work.add().addFilepattern(path).call();
  }

  protected static void push() throws Exception {
    work.push().setRemote(bare.toURI().toString()).setForce(true)
        .setRefSpecs(new RefSpec("refs/heads/*:refs/heads/*")).setPushTags().call();
  }

  protected static Repository bareRepository() throws Exception {
    return Git.open(bare).getRepository();
  }

  /** Starts the server in a thread, waits until it accepts connections, and connects a client. */
  protected static void startServer() throws Exception {
    int port = freePort();
    System.setProperty("backlog.git.rpc.server.port", String.valueOf(port));
    server = new GitRPCServer();
    Thread thread = new Thread(() -> {
      try {
        server.start();
      } catch (Exception e) {
        // stop() ends the loop that start() waits on
      }
    });
    thread.setDaemon(true);
    thread.start();
    awaitPort(port);
    client = new GitRPCClient("localhost", port);
    rpc = client.getRPC();
  }

  protected static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Waits up to ten seconds for a server on this machine to accept connections on port. */
  protected static void awaitPort(int port) throws Exception {
    for (int i = 0;; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (java.io.IOException e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

}
