/*
 * Decodes msgpack values like its parent, but treats a buffer that ends partway through an object
 * as incomplete input rather than as an error.
 */
package backlog.git.rpc.blob;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.msgpack.MessagePack;
import org.msgpack.rpc.loop.netty.MessagePackStreamDecoder;

/**
 * チャンクとして読み込むためのデコーダ
 * <p>実際には {@link MessagePackStreamDecoder} を再利用し、データ不足で読み込めない場合は読み込み位置を戻して次のデータを待つ処理を追加している。</p>
 */
public class BlobChunkedDecoder extends MessagePackStreamDecoder {

	public BlobChunkedDecoder(MessagePack msgpack) {
		super(msgpack);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer source) throws Exception {
		try {
			return super.decode(ctx, channel, source);
		} catch (IndexOutOfBoundsException e) {
			// Rewinds to the buffer's marked reader index and returns null, so no value is
			// produced and the bytes stay for a later call with more data.
			source.resetReaderIndex();
			return null;
		}
	}
}
