// Stand-in for Google Mobile Ads' VideoController (com.google.android.gms.ads): the placeholder ad
// has no video, so there is none to control.
package com.google.android.gms.ads;

public class VideoController {
}
