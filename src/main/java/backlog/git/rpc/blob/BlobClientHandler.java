/*
 * Writes a streamed blob reply to a file under the cache directory and then completes the pending
 * RPC call. A start message records its msgid and opens the file at the path derived from its key.
 * Raw values that follow are appended to that file. An end message with the same msgid flushes and
 * closes the file and passes the path to BlobRpcMessageHandler. A msgid of -1 means no transfer is
 * open, and reset returns to that state on errors and on channel close.
 */
package backlog.git.rpc.blob;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * blob 返信時のレスポンスを処理するハンドラです。
 * <pre>
 * メッセージ構成要素：
 * 1. 開始メッセージ(BlobMessage: msgid, "start", key)
 * 2.～n-1. 中間メッセージ(RawValue: 書き込み対象データ)
 * n. 終了メッセージ(BlobMessage: msgid, "end", key)
 * ※開始・終了メッセージは msgid で対応付けて管理する。
 * </pre>
 *
 */
public class BlobClientHandler extends SimpleChannelUpstreamHandler {

	protected static Logger LOG = LoggerFactory.getLogger(BlobClientHandler.class);
	
	/** データ書き込み先ストリーム */
	private FileOutputStream out;
	/** メッセージID */
	private int msgid = -1;
	/** 元になったハンドラ */
	private BlobRpcMessageHandler handler;

	public BlobClientHandler(BlobRpcMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object message = e.getMessage();
		if ( !(message instanceof Value) ) {
			// cast できない場合は他機能に任せる
			ctx.sendUpstream(e);
			return;
		}
		Value v = (Value)message;

		// A non-negative msgid means a start was accepted and out is open; values that are neither
		// raw nor array are dropped here.
		if ( msgid >= 0 ) {
			// 開始済みの場合は中間・終了メッセージの処理のため、まずこちらで対応
			if ( v.isRawValue() ) {
				// データは無条件に書き込み
				out.write(v.asRawValue().getByteArray());

			} else if ( v.isArrayValue() ) {
				// Array形式だった場合、終了メッセージのみ対応する
				BlobMessage msg = new Converter(v).read(BlobMessage.class);
				if ( msg.isEnd() && msg.msgid == msgid ) {
					out.flush();
					reset(); // end -> 領域解放
					String path = BlobCacheHelper.toCachePath(msg);
					if ( !isInCacheDir(path) ) {
						LOG.error("キャッシュディレクトリ外のパスが指定されました: " + path);
						return;
					}
					LOG.info("completed to write " + path);
					// 書き込みが終了していることを通知して処理を再開してもらう
					handler.handleStreamResponse(msg.msgid, path, ValueFactory.createNilValue());
				} else {
					// 来るはずのないメッセージが来た → エラー
					LOG.error(msgid + " の処理中に " + msg.msgid + " のメッセージを受け取りました");
					// A mismatched msgid or a non-end array abandons the transfer; the partly
					// written file is closed but not removed.
					reset();
				}
			}
		} else {
			try {
				// 初期メッセージはArray形式
				BlobMessage msg = new Converter(v).read(BlobMessage.class);
				if ( msg.isStart() ) {
					// 準備
					String path = BlobCacheHelper.toCachePath(msg);
					if ( !isInCacheDir(path) ) {
						LOG.error("キャッシュディレクトリ外のパスが指定されました: " + path);
						reset();
						return;
					}
					msgid = msg.msgid;
					// Creates the file, or truncates an existing one at the same path.
					out = new FileOutputStream(path);
					LOG.info("starting to write " + path);
				} else {
					// 来るはずのないメッセージが来た → エラー
					LOG.error("メッセージ処理が開始していないのに、終了メッセージを受け取りました");
					reset(); // エラー -> 領域解放
				}
			} catch (Exception ex) {
				// Array形式でもなかった場合はどうしようもないので、他に任せる
				reset();
				// Values that fail to convert to a BlobMessage are passed on to later handlers
				// after the state is cleared.
				ctx.sendUpstream(e);
			}
		}
	}

	/**
	 * 接続が閉じたときは、書き込み途中のファイルを閉じます。
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		reset();
		super.channelClosed(ctx, e);
	}

	/**
	 * 以降の処理を受け付けない状態に戻します。
	 */
	void reset() {
		closeQuietly(out);
		out = null;
		msgid = -1;
	}

	private static boolean isInCacheDir(String path) throws IOException {
		File base = new File(BlobCacheHelper.CACHE_DIR).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Both paths are canonicalized, and Path.startsWith compares whole name elements. With a
		// base of /c, the path /c/a passes, while /c/../x (canonical /x), /cx/a and /c itself
		// fail.
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}
}
