// Stand-in: declares the framework's Bundle to Debian's aidl, which ships no framework.aidl.
package android.os;

parcelable Bundle;
