/*
 * Runs the Git RPC server. start installs the BlobEventLoop factory and gets the default event
 * loop. It then puts a GitRPCImpl, with its converter and cache manager, behind a logging
 * dispatcher built on the GitRPCMsgpack interface. Finally it listens on the configured port and
 * blocks in loop.join. Each request has the space key of its first Context argument stored in
 * ExecutionContext, is logged, is dispatched, and has that context cleared afterwards.
 */
package backlog.git.rpc;

import backlog.git.ExecutionContext;
import backlog.git.cache.CacheManager;
import backlog.git.rpc.blob.BlobEventLoop;

import org.msgpack.MessagePack;
import org.msgpack.rpc.Request;
import org.msgpack.rpc.Server;
import org.msgpack.rpc.dispatcher.MethodDispatcher;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.reflect.Reflect;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRPCServer {

  protected static Logger LOG = LoggerFactory.getLogger(GitRPCServer.class);

  private EventLoop loop;

  private Server server;

  private int port;

  private String repoBase;

  private boolean useSpaceKey;

  public GitRPCServer() {
    this(Integer.parseInt(Constants.GIT_RPC_PORT), Constants.GIT_REPOBASE,
        Boolean.parseBoolean(Constants.GIT_CONVERTER_USE_SPACEKEY));
  }

  public GitRPCServer(int port, String repoBase, boolean useSpaceKey) {
    this.port = port;
    this.repoBase = repoBase;
    this.useSpaceKey = useSpaceKey;
  }

  public void start() throws Exception {
    LOG.info("Starting Git-RPC [port=" + port + ",repo=" + repoBase + ",useSpaceKey=" + useSpaceKey + ",cache="
        + Constants.GIT_CACHE_SERVERS + "]");

    EventLoop.setFactory(BlobEventLoop::new);
    loop = EventLoop.defaultEventLoop();
    server = new Server(loop);
    Reflect reflect = new Reflect(loop.getMessagePack());
    MethodDispatcher dispatcher = new LogMethodDispatcher(reflect, getRPCService(), GitRPCMsgpack.class,
        loop.getMessagePack());
    server.serve(dispatcher);
    server.listen(port);
    // Blocks the calling thread, and main treats an InterruptedException escaping start as the
    // signal to stop the server and exit.
    loop.join();
  }

  protected Object getRPCService() {
    GitRPCImpl rpc = new GitRPCImpl();
    rpc.setRepoBase(repoBase);
    ContextConverter converter = new ContextConverter();
    converter.setUseSpaceKey(useSpaceKey);
    rpc.setConverter(converter);
    // Works only because start calls getRPCService after loop is assigned, since the CacheManager
    // takes the loop's MessagePack; an earlier call would dereference a null loop.
    CacheManager cacheManager = new CacheManager(Constants.GIT_CACHE_SERVERS, loop.getMessagePack());
    rpc.setCacheManager(cacheManager);
    return rpc;
  }

  public void stop() throws Exception {
    loop.shutdown();
    // Clears the process-wide default loop so that the next defaultEventLoop call does not hand
    // back the loop that was just shut down.
    EventLoop.setDefaultEventLoop(null);
    server.close();
  }

  public static void main(String[] args) throws Exception {
    GitRPCServer server = new GitRPCServer();
    try {
      server.start();
    } catch (InterruptedException e) {
      LOG.info("Shuting down Git-RPC [" + e.getMessage() + "]");
      server.stop();
      System.exit(0);
    }
  }

  private static class LogMethodDispatcher extends MethodDispatcher {

    /**
     * Fields are, in order, the message id, method name, raw argument value and
     * ExecutionContext.name().
     */
    private static final String FORMAT = "[%d] %s(%s) [%s]";

    private MessagePack messagePack;

    public LogMethodDispatcher(Reflect reflect, Object target, Class<?> iface, MessagePack messagePack) {
      super(reflect, target, iface);
      this.messagePack = messagePack;
    }

    @Override
    public void dispatch(Request request) throws Exception {
      try {
        // Runs before the log line so that ExecutionContext.name() in the message reflects this
        // request, and the finally below removes it so that the value does not remain for the next
        // request.
        setExecutionContext(request);
        String message = String.format(FORMAT, request.getMessageID(), request.getMethodName(), request.getArguments(),
            ExecutionContext.name());
        LOG.info(message);
        super.dispatch(request);
      } finally {
        ExecutionContext.remove();
      }
    }

    private void setExecutionContext(Request request) {
      Value arguments = request.getArguments();
      ArrayValue values = arguments.asArrayValue();
      // Tries the arguments in order and stops at the first one that converts to a Context; every
      // conversion failure is swallowed, so if no argument converts, no ExecutionContext is set
      // for this request.
      for (Value value : values.getElementArray()) {
        Converter converter = new Converter(messagePack, value);
        try {
          Context ctx = converter.read(Context.class);
          ExecutionContext.set(ctx.spaceKey);
          break;
        } catch (Throwable t) {
          // Contextに変換できない引数は読み飛ばす
        }
      }
    }


  }

}
