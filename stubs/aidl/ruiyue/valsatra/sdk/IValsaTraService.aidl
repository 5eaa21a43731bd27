// Stand-in for the 6DoF service's interface (another app on the device), from the SDK's calls.
package ruiyue.valsatra.sdk;

import android.os.Bundle;
import ruiyue.valsatra.sdk.IValsaTraListener;

interface IValsaTraService {
    int getVersion();
    Bundle getValsaTraEvent();
    boolean isRotationEnable();
    boolean isValsaTraConn();
    void registerListener(IValsaTraListener listener);
    void unregisterListener(IValsaTraListener listener);
    void reset();
}
