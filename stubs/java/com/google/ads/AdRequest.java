// Stand-in for the AdMob SDK's ad request (ads are not part of this project).
package com.google.ads;

public class AdRequest {
}
