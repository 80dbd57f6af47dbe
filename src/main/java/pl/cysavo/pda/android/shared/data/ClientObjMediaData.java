/*
 * One media entry attached to an object; Type is a raw long that matches MediaTypes through
 * getValue.
 */
package pl.cysavo.pda.android.shared.data;

public class ClientObjMediaData {
	public String ContentType;
	public long MediaId;
	public long Type;
	public String Content;
	public int ObjId;

	public enum MediaTypes {
		Unknown(0),
		CoverPhoto(1),
		OtherPhoto(2);

		private long value;

		private MediaTypes(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}
}
