// Stand-in for the data provider's interface (another app on the device), from the SDK's calls.
package com.dlodlo.dataprovider;

interface IServiceCallback {
    void pushPermission(boolean hasPermission);
    void pushTouchEvent(int type, int x, int y, int pointid);
    void pushKeyEvent(int type, int code);
    void pushProblem(int problem);
    void pushLogicSwitchEvent(int isOn);
    void pushString(String str);
}
