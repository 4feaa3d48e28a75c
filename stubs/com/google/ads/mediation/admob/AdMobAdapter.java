/*
 * Stand-in for Google Mobile Ads' AdMob mediation adapter (com.google.ads.mediation.admob,
 * play-services-ads), which can't be had here: the app only names its class, as the key of the
 * AdMob network extras in an AdRequest.
 */
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the real adapter class, which has its own members.
 */
public final class AdMobAdapter {
}
