/*
 * Wires msgpack-rpc over TCP with blob streaming added to its Netty pipelines. On the server,
 * requests are decoded, BlobServerHandler sees each message first, and RpcHandler then passes the
 * remaining msgpack Values to the RPC dispatcher. The client transport mirrors this, with
 * BlobChunkedDecoder and BlobClientHandler placed in front of the session's handler. Written
 * objects enter a pipeline at its tail, so downstream handlers run in the reverse of the order
 * they were added. Each side builds one RpcMessageHandler and shares it with every pipeline its
 * factory makes, so all connections report to the same server or session.
 */
package backlog.git.rpc.blob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.msgpack.MessagePack;
import org.msgpack.rpc.Server;
import org.msgpack.rpc.Session;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.config.TcpServerConfig;
import org.msgpack.rpc.loop.netty.MessagePackEncoder;
import org.msgpack.rpc.loop.netty.MessagePackStreamDecoder;
import org.msgpack.rpc.loop.netty.NettyEventLoop;
import org.msgpack.rpc.transport.ClientTransport;
import org.msgpack.rpc.transport.PooledStreamClientTransport;
import org.msgpack.rpc.transport.RpcMessageHandler;
import org.msgpack.rpc.transport.ServerTransport;
import org.msgpack.type.Value;

/**
 * blob のストリーム送受信用ハンドラを TCP のパイプラインに組み込むイベントループです。
 * <p>{@code EventLoop.setFactory(BlobEventLoop::new)} の後に作られるループがこれになります。</p>
 */
public class BlobEventLoop extends NettyEventLoop {

	public BlobEventLoop(ExecutorService workerExecutor, ExecutorService ioExecutor,
			ScheduledExecutorService scheduledExecutor, MessagePack messagePack) {
		super(workerExecutor, ioExecutor, scheduledExecutor, messagePack);
	}

	/**
	 * サーバ側: readBlobStream は BlobServerHandler が受け、チャンクは ChunkedWriteHandler と
	 * BlobChunkedEncoder を経て msgpack の raw 値として送られます。
	 */
	@Override
	protected ServerTransport listenTcpTransport(TcpServerConfig config, Server server) {
		RpcMessageHandler handler = new RpcMessageHandler(server);
		// Lets the handler run each request on the loop's worker executor instead of the I/O
		// thread, so slow repository work does not stall reading.
		handler.useThread(true);
		ServerBootstrap bootstrap = new ServerBootstrap(getServerFactory());
		bootstrap.setPipelineFactory(() -> {
			ChannelPipeline p = Channels.pipeline();
			// Upstream order is decode, then blob, then message; a write made from RpcHandler
			// passes chunked-write, then blob-encode, then msgpack-encode before reaching the
			// socket.
			p.addLast("msgpack-decode-stream", new MessagePackStreamDecoder(getMessagePack()));
			p.addLast("msgpack-encode", new MessagePackEncoder(getMessagePack()));
			p.addLast("blob-encode", new BlobChunkedEncoder());
			p.addLast("chunked-write", new ChunkedWriteHandler());
			p.addLast("blob", new BlobServerHandler());
			p.addLast("message", new RpcHandler(handler));
			return p;
		});
		bootstrap.setOptions(config.getOptions());
		Channel listenChannel = bootstrap.bind(config.getListenAddress().getSocketAddress());
		// Closing the listening channel is all the returned transport does on close, which stops
		// new connections being accepted.
		return listenChannel::close;
	}

	/**
	 * クライアント側: blob のメッセージは BlobClientHandler がキャッシュファイルに書き、それ以外は
	 * 通常の RPC レスポンスとしてセッションに渡します。
	 */
	@Override
	protected ClientTransport openTcpTransport(TcpClientConfig config, Session session) {
		return new BlobClientTransport(config, session, this);
	}

	/** パイプライン末尾で Value を msgpack-rpc のメッセージハンドラに渡します。 */
	static class RpcHandler extends SimpleChannelUpstreamHandler {

		private final RpcMessageHandler handler;

		RpcHandler(RpcMessageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			// Anything that is not a msgpack Value is forwarded unchanged; the channel's write is
			// passed as the reply sink, so each response goes back on the connection its request
			// came from.
			if (e.getMessage() instanceof Value) {
				handler.handleMessage(e.getChannel()::write, (Value) e.getMessage());
			} else {
				ctx.sendUpstream(e);
			}
		}
	}

	/** 接続を張り、送信前のメッセージを接続までバッファする TCP のクライアントトランスポートです。 */
	static class BlobClientTransport extends PooledStreamClientTransport<Channel, ChannelBufferOutputStream> {

		private final ClientBootstrap bootstrap;

		BlobClientTransport(TcpClientConfig config, Session session, BlobEventLoop loop) {
			super(config, session);
			// Built once per transport and shared by both handlers of every pipeline below, so
			// replies on any connection this transport opens reach the same session.
			BlobRpcMessageHandler handler = new BlobRpcMessageHandler(session);
			bootstrap = new ClientBootstrap(loop.getClientFactory());
			bootstrap.setPipelineFactory(() -> {
				ChannelPipeline p = Channels.pipeline();
				// The decoder slot keeps its usual name but holds BlobChunkedDecoder, so incoming
				// bytes are decoded by it before BlobClientHandler sees them.
				p.addLast("msgpack-decode-stream", new BlobChunkedDecoder(loop.getMessagePack()));
				p.addLast("msgpack-encode", new MessagePackEncoder(loop.getMessagePack()));
				p.addLast("blob", new BlobClientHandler(handler));
				p.addLast("message", new RpcHandler(handler));
				return p;
			});
			bootstrap.setOptions(config.getOptions());
		}

		@Override
		protected void startConnection() {
			ChannelFuture connect = bootstrap.connect(session.getAddress().getSocketAddress());
			connect.addListener(future -> {
				if (!future.isSuccess()) {
					onConnectFailed(future.getChannel(), future.getCause());
					return;
				}
				Channel channel = future.getChannel();
				// The close listener is added before onConnected, so a channel that closes right
				// after connecting still reaches onClosed; a failed connect reports its cause and
				// never calls onConnected.
				channel.getCloseFuture().addListener(closed -> onClosed(closed.getChannel()));
				onConnected(channel);
			});
		}

		@Override
		protected ChannelBufferOutputStream newPendingBuffer() {
			// Holds the bytes the superclass writes while no channel is usable; flushPendingBuffer
			// later writes them to a channel and empties the buffer.
			return new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer(HeapChannelBufferFactory.getInstance()));
		}

		@Override
		protected void resetPendingBuffer(ChannelBufferOutputStream b) {
			b.buffer().clear();
		}

		@Override
		protected void flushPendingBuffer(ChannelBufferOutputStream b, Channel c) {
			c.write(b.buffer());
			b.buffer().clear();
		}

		@Override
		protected void closePendingBuffer(ChannelBufferOutputStream b) {
			b.buffer().clear();
		}

		@Override
		protected void sendMessageChannel(Channel c, Object msg) {
			c.write(msg);
		}

		@Override
		protected void closeChannel(Channel c) {
			c.close();
		}
	}
}
