/*
 * Extends the msgpack-rpc message handler with a way to complete a pending call from outside the
 * normal response path, using a cache file path as the result.
 */
package backlog.git.rpc.blob;

import org.msgpack.rpc.Server;
import org.msgpack.rpc.Session;
import org.msgpack.rpc.transport.RpcMessageHandler;
import org.msgpack.type.RawValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * blob データ返信を処理するためのメッセージハンドラです。
 * <p>{@link BlobClientHandler} がキャッシュへの書き込みを終えた後、{@link #handleStreamResponse} を通じてセッションにレスポンスを通知します。</p>
 *
 */
public class BlobRpcMessageHandler extends RpcMessageHandler {

	protected static Logger LOG = LoggerFactory.getLogger(BlobRpcMessageHandler.class);

	public BlobRpcMessageHandler(Server server) {
		super(server);
	}

	public BlobRpcMessageHandler(Session session, Server server) {
		super(session, server);
	}

	public BlobRpcMessageHandler(Session session) {
		super(session);
	}

	private static final String FORMAT = "[%d] handle stream reponse written on %s";

	/**
	 * ストリーミングレスポンスを処理します。
	 * <p>RawValue にキャッシュのパスを格納し、通常の RPC レスポンスとしてセッションへ通知する。</p>
	 * @param msgid メッセージID
	 * @param file キャッシュファイルのパス
	 * @param error エラー値
	 */
	public void handleStreamResponse(int msgid, String file, Value error) {
		// Without a session, the response is dropped without any logging.
		if (session == null) { return; }
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(FORMAT, msgid, file));
		}
		RawValue result = ValueFactory.createRawValue(file);
		// The path becomes the call's raw result, and error is passed on as given (nil when called
		// from BlobClientHandler) to the session's handling for that msgid.
		session.onResponse(msgid, result, error);
	}
}
