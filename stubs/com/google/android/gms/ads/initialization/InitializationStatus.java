// Stand-in for the ad service's initialisation status: carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
