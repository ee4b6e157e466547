/*
 * Turns each outgoing ChannelBuffer message into an NIO ByteBuffer holding its readable bytes; any
 * other message passes through unchanged.
 */
package backlog.git.rpc.blob;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * チャンクとして読み込まれたデータを送信可能な形にエンコードするための OneToOneEncoder
 */
public class BlobChunkedEncoder extends OneToOneEncoder {

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if ( msg instanceof ChannelBuffer ) {
			ChannelBuffer buf = (ChannelBuffer)msg;
			return buf.toByteBuffer();
		}
		return msg;
	}
}
