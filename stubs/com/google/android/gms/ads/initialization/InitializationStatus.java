// Stand-in for Google Mobile Ads' InitializationStatus: the SDK's state after initialize; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
