// Stand-in for Google Mobile Ads' LoadAdError: why an ad failed to load. The stand-in never fails, so it carries nothing.
package com.google.android.gms.ads;

public class LoadAdError {
}
