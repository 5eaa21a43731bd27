// Stand-in for the data provider's parcelable (another app on the device), from the SDK's calls.
package com.dlodlo.dataprovider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An orientation in the provider's own axes: w, then the device's -z, -x and y components.
 */
public class Quaternion implements Parcelable {
    private final float[] value;

    public Quaternion(float[] value) {
        this.value = value.clone();
    }

    public float[] getValue() {
        return value.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloatArray(value);
    }

    public static final Creator<Quaternion> CREATOR = new Creator<Quaternion>() {
        @Override
        public Quaternion createFromParcel(Parcel in) {
            return new Quaternion(in.createFloatArray());
        }

        @Override
        public Quaternion[] newArray(int size) {
            return new Quaternion[size];
        }
    };
}
