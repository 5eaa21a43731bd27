// Stand-in for the data provider's interface (another app on the device), from the SDK's calls.
package com.dlodlo.dataprovider;

import com.dlodlo.dataprovider.IServiceCallback;
import com.dlodlo.dataprovider.Quaternion;

interface IService {
    Quaternion getQuaternion();
    void registerCallback(IServiceCallback callback);
    void unregisterCallback(IServiceCallback callback);
    void permissionObtain(String md5Key);
}
