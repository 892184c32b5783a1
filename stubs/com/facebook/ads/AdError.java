// Stand-in for the ad network's SDK, which no registry here serves: why an ad failed.
package com.facebook.ads;

public class AdError {
}
