/*
 * Stores a list position and an offset, both ints, and sends them through a Parcel so a scrolled
 * list can be put back where it was.
 */
package norvania.rarzip7ziptar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemListPosition implements Parcelable{
	public int position = 0;
	public int offset = 0;
	
	public ItemListPosition(int position, int offset){
		this.position = position;
		this.offset = offset;
	}
	
	/**
	 * Reads position then offset, the same order writeToParcel writes them.
	 */
	private ItemListPosition(Parcel in) {
        position = in.readInt();
        offset = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(offset);
    }
    
    public static final Creator<ItemListPosition> CREATOR = new Creator<ItemListPosition>() {
        @Override
        public ItemListPosition createFromParcel(Parcel in) {
            return new ItemListPosition(in);
        }

        @Override
        public ItemListPosition[] newArray(int size) {
            return new ItemListPosition[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}
}
