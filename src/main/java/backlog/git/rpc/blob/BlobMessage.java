package backlog.git.rpc.blob;

import java.io.IOException;

import org.msgpack.MessagePackable;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

/**
 * blobデータ送受信時のメッセージです。
 *
 */
public class BlobMessage implements MessagePackable {

	/** レスポンスの種類を示す値 */
	private static final int BLOB_MESSAGE_TYPE = 99;

	/** メッセージのステータス「開始」を示す値 */
	private static final String STATUS_START = "start";
	/** メッセージのステータス「終了」を示す値 */
	private static final String STATUS_END = "end";

	/** メッセージID */
	public int msgid;
	/** メッセージが処理のどの段階かを示す文字列 */
	public String status;
	/** データのキャッシュKey */
	public String key;

	/**
	 * Lets Converter.read create an instance before readFrom fills it.
	 */
	public BlobMessage() {}

	/**
	 * 各フィールドを指定してメッセージを生成します。
	 * @param msgid メッセージID
	 * @param status ステータス文字列
	 * @param key キャッシュKey
	 */
	BlobMessage(int msgid, String status, String key) {
		this.msgid = msgid;
		this.status = status;
		this.key = key;
	}

	/**
	 * blob データ送信開始のメッセージを生成します。
	 * @param msgid メッセージID
	 * @param key キャッシュKey
	 * @return 開始メッセージクラスのインスタンス
	 */
	public static BlobMessage startMessage(int msgid, String key) {
		return new BlobMessage(msgid, STATUS_START, key);
	}

	/**
	 * blob データ送信終了のメッセージを生成します。
	 * @param msgid メッセージID
	 * @param key キャッシュKey
	 * @return 終了メッセージクラスのインスタンス
	 */
	public static BlobMessage endMessage(int msgid, String key) {
		return new BlobMessage(msgid, STATUS_END, key);
	}

	/**
	 * このメッセージが開始メッセージかを判定します。
	 * @return 開始メッセージであれば true
	 */
	public boolean isStart() {
		// A null status is neither start nor end.
		return STATUS_START.equals(status);
	}

	/**
	 * このメッセージが終了メッセージかを判定します。
	 * @return 終了メッセージであれば true
	 */
	public boolean isEnd() {
		return STATUS_END.equals(status);
	}

	/**
	 * MessagePack を利用したシリアライズ
	 *
	 * @param pk packer インタフェース
	 * @throws IOException シリアライズに失敗した場合
	 */
	public void writeTo(Packer pk) throws IOException {
		// Wire form is a four-element array [99, msgid, status, key]. 99 keeps it apart from the
		// msgpack-rpc message types 0, 1 and 2.
		pk.writeArrayBegin(4);
		{
			pk.write(BLOB_MESSAGE_TYPE);
			pk.write(msgid);
			pk.write(status);
			pk.write(key);
		}
		pk.writeArrayEnd();
	}

	/**
	 * MessagePack を利用したデシリアライズ
	 *
	 * @param u Unpacker インタフェース
	 * @throws IOException デシリアライズに失敗した場合
	 */
	public void readFrom(Unpacker u) throws IOException {
		u.readArrayBegin();
		{
			// The type is read and discarded without being checked, so any integer here is
			// accepted.
			u.readInt(); // blobレスポンスの識別のためのタイプ。正しければ BLOB_MESSAGE_TYPE が入るはず
			msgid = u.readInt();
			status = u.readString();
			key = u.readString();
		}
		u.readArrayEnd();
	}
}
