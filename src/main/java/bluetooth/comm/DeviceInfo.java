/*
 * Holds one detected device as the search code reports it to the listener: its transport type plus
 * a key/value pair (null for an audio jack). It can also be carried across an Android Parcel.
 */
package bluetooth.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable{

	public CommunicationManagerBase.DeviceType type = null;
	public String value = null;
	public String key = null;
	
	/**
	 * Not written to the parcel, so a copy rebuilt by CREATOR has 0 here.
	 */
	public int reserved = 0;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads these three fields back in this same order, so changing one side
		// without the other misaligns them.
		dest.writeSerializable(type);
		dest.writeString(value);
		dest.writeString(key);
	}
	
	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator() {
		
		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
		
		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			DeviceInfo di = new DeviceInfo();
			di.type = (CommunicationManagerBase.DeviceType)source.readSerializable();
			di.value = source.readString();
			di.key = source.readString();
			return di;
		}
	};
}
