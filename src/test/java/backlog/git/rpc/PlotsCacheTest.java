/*
 * Starts memcached as a child process and sets the server's cache servers property before
 * createRepository and startServer. The test then checks that plots are computed once and later
 * served unchanged from the cache.
 */
package backlog.git.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import backlog.git.Plot;

import java.net.InetSocketAddress;
import java.util.List;

import net.spy.memcached.MemcachedClient;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs a memcached server of its own on a free loopback port and points the plots cache at it. */
public class PlotsCacheTest extends RpcTestBase {

  static Process memcached;

  static int port;

  @BeforeClass
  public static void setUp() throws Exception {
    port = freePort();
    // memcached refuses to run as root unless -u names a user; inheritIO sends its output to the
    // test's console.
    memcached = new ProcessBuilder("memcached", "-u", "root", "-l", "127.0.0.1", "-p", String.valueOf(port))
        .inheritIO().start();
    awaitPort(port);
    System.setProperty("backlog.git.rpc.server.cache.servers", "127.0.0.1:" + port);
    createRepository();
    startServer();
  }

  @AfterClass
  public static void stopMemcached() {
    memcached.destroy();
  }

  @Test
  public void plotsAreServedFromMemcachedOnceCached() throws Exception {
    RevCommit first = commit("a.txt", "one\n", "first");
    push();
    List<Plot> plots = rpc.plots(ctx);
    assertEquals(1, plots.size());
    assertEquals(first.name(), plots.get(0).revision);

    commit("a.txt", "two\n", "second");
    push();
    // The second commit is pushed, yet plots still lists only the first commit, so this answer
    // came from memcached rather than from the repository.
    List<Plot> cached = rpc.plots(ctx);
    assertEquals(1, cached.size());
    assertEquals(first.name(), cached.get(0).revision);

    MemcachedClient memcachedClient = new MemcachedClient(new InetSocketAddress("127.0.0.1", port));
    // The cache entry is stored under "plots-" followed by the bare repository's path.
    assertNotNull(memcachedClient.get("plots-" + bare.getPath()));
    memcachedClient.shutdown();
  }

}
