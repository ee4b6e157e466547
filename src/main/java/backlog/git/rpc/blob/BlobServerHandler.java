package backlog.git.rpc.blob;

import backlog.git.GitExecutor;
import backlog.git.rpc.Constants;
import backlog.git.rpc.Context;
import backlog.git.rpc.ContextConverter;
import backlog.git.rpc.GitStreamRPC;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectStream;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.stream.ChunkedStream;
import org.msgpack.rpc.message.Messages;
import org.msgpack.rpc.message.ResponseMessage;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * blob 送信のリクエストを処理するための、サーバ側のSimpleChannelUpstreamHandlerです。
 *
 */
public class BlobServerHandler extends SimpleChannelUpstreamHandler {

	protected static Logger LOG = LoggerFactory.getLogger(BlobServerHandler.class);

	private static final String FORMAT = "[%d] %s(%s)";

	/** スペースキーをリポジトリパスに使用するかどうか */
	private boolean useSpaceKey = Boolean.parseBoolean(Constants.GIT_CONVERTER_USE_SPACEKEY);
	/** リポジトリ保存先ベースディレクトリ名 */
	private String repoBase = Constants.GIT_REPOBASE;

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object m = e.getMessage();
		if (!(m instanceof Value)) {
			ctx.sendUpstream(e);
			return;
		}

		Value msg = (Value) e.getMessage();
		Value[] array = msg.asArrayValue().getElementArray();
		int type = array[0].asIntegerValue().getInt();
		
		// A msgpack-rpc request is laid out as [REQUEST, msgid, method, params]. Only
		// readBlobStream requests are handled here; everything else goes upstream.
		if (type == Messages.REQUEST) {
			int msgid = array[1].asIntegerValue().getInt();
			String method = array[2].asRawValue().getString();
			if (GitStreamRPC.READ_BLOB_METHOD.equals(method)) {
				Value[] args = array[3].asArrayValue().getElementArray();
				String message = String.format(FORMAT, msgid, method, array[3].asArrayValue());
				LOG.info(message);
				try {
					writeBlobStream(ctx.getChannel(), msgid, args);
				} catch (Exception ex) {
					// A missing blob or revision is answered with an error for this msgid, so the
					// waiting call fails at once instead of timing out.
					LOG.error(ex.getMessage());
					ctx.getChannel().write(new ResponseMessage(msgid, String.valueOf(ex.getMessage()), null));
				}
				// ここで処理済みのため、上流へは渡さない
				return;
			}
		}

		ctx.sendUpstream(e);
	}

	/**
	 * blob データのチャンクによる送信を行います。
	 * <p>クライアントに対して、開始・終了を通知するメッセージも送信します。</p>
	 * @param channel クライアントとのチャネル
	 * @param msgid メッセージID
	 * @param args 引数
	 * @throws IOException blob の読み込みに失敗した場合
	 */
	protected void writeBlobStream(Channel channel, int msgid, Value[] args) throws IOException {
		// Arguments are [context, path, rev]. With fewer, nothing is sent back for this msgid.
		if (args.length < 3) {
			LOG.error("["+msgid+"]の引数の数が不足しています");
			return;
		}

		Context context = new Converter(args[0]).read(Context.class);
		String path = args[1].asRawValue().getString();
		String rev = args[2].asRawValue().getString();

		GitExecutor executor = new GitExecutor(toRepoPath(context));
		// The key goes out in both the start and end messages, and the client turns it into the
		// cache file path.
		String key = BlobCacheHelper.toKey(context, path, rev);
		try {
			ObjectStream is = executor.openStream(rev, path);
			// A missing blob fails before any start or end message is sent.
			if (is == null) {
				throw new IOException(String.format("指定された blob が存在しません [%s, %s]", rev, path));
			}

			// Writes on one channel go out in order, so the client sees the start message, then
			// the data chunks, then the end message.
			channel.write(BlobMessage.startMessage(msgid, key));
			ChannelFuture writeFuture = channel.write(new ChunkedStream(is));
			// blob データの書き込み後に、終了メッセージを送る
			writeFuture.addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					// operationComplete runs on success and on failure, so the end message is sent
					// and the stream closed either way.
					future.getChannel().write(BlobMessage.endMessage(msgid, key));
					is.close(); // 処理後に stream はクローズ
				}
			});

		} finally {
			// This runs once the writes are queued; the stream itself is closed later by the
			// listener.
			executor.close();
		}
	}

	/**
	 * git リポジトリ内パスを生成します。
	 * @param ctx 対象リポジトリのコンテキスト
	 * @return リポジトリ内パス
	 */
	protected String toRepoPath(Context ctx) {
		// A new converter per call, using the useSpaceKey setting read from Constants when the
		// handler was created.
		ContextConverter converter = new ContextConverter();
		converter.setUseSpaceKey(useSpaceKey);
		return converter.convert(repoBase, ctx);
	}
}
