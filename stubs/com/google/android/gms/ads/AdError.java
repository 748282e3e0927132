// Stand-in for Google Mobile Ads' AdError: why an ad failed to show. The stand-in never fails, so it carries nothing.
package com.google.android.gms.ads;

public class AdError {
}
