// Stand-in for AppLovin MAX's MaxError type (ads are not rebuilt); the stand-in SDK never creates one.
package com.applovin.mediation;

public interface MaxError {
}
