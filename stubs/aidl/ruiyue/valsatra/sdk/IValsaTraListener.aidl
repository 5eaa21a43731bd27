// Stand-in for the 6DoF service's interface (another app on the device), from the SDK's calls.
package ruiyue.valsatra.sdk;

import android.os.Bundle;

interface IValsaTraListener {
    void onValsaTraEvent(in Bundle event);
    void onValsaTraDevice(int state, int device);
    boolean isSdkEnable();
    int getVersion();
    int getFeature();
}
