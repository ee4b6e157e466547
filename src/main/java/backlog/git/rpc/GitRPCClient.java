/*
 * Opens a msgpack-rpc connection to the Git RPC server and offers two views of it that share one
 * Client: a GitRPC proxy for typed calls and a GitStreamRPC for blob streams. Both constructors
 * call start, so the client can be used as soon as it is built. stop closes the client and its
 * event loop and nulls both views, and a later start builds fresh ones.
 */
package backlog.git.rpc;

import backlog.git.rpc.blob.BlobEventLoop;

import java.net.UnknownHostException;

import org.msgpack.rpc.Client;
import org.msgpack.rpc.loop.EventLoop;

public class GitRPCClient {

  private String host;

  private int port;

  private int timeout;

  private EventLoop loop;

  private boolean started;

  Client client;

  GitRPC rpc;

  GitStreamRPC streamRpc;

  public GitRPCClient() {
    this(Constants.GIT_RPC_SERVER, Integer.parseInt(Constants.GIT_RPC_PORT));
  }

  public GitRPCClient(String host, int port) {
    this.host = host;
    this.port = port;
    this.started = false;
    this.timeout = Integer.parseInt(Constants.GIT_CLIENT_TIMEOUT);
    start();
  }

  public GitRPC getRPC() {
    return rpc;
  }

  public GitStreamRPC getStreamRPC() {
    return streamRpc;
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    try {
      // Installs the BlobEventLoop factory before defaultEventLoop is fetched, so a loop created
      // by that call is of this type; the factory is process-wide, and the server sets the same
      // one.
      EventLoop.setFactory(BlobEventLoop::new);
      loop = EventLoop.defaultEventLoop();
      client = new Client(host, port, loop);
      // The value comes from GIT_CLIENT_TIMEOUT, which is documented there as seconds.
      client.setRequestTimeout(timeout);
      rpc = client.proxy(GitRPC.class);
      streamRpc = new GitStreamRPC(client);
      started = true;
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  public synchronized void stop() {
    if (started) {
      client.close();
      loop.shutdown();
      client = null;
      rpc = null;
      streamRpc = null;
      started = false;
    }
  }


}
