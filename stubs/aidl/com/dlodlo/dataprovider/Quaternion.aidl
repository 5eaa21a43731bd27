// Stand-in for the data provider's interface (another app on the device), from the SDK's calls.
package com.dlodlo.dataprovider;

parcelable Quaternion;
