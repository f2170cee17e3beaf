// Stand-in for Tapjoy's action request (ads are not rebuilt); the stand-in SDK never makes one.
package com.tapjoy;

public interface TJActionRequest {
}
