/* Stand-in for the ad service's Ad: a plain stand-in, no ads are fetched. */
package com.facebook.ads;

public interface Ad {
	void destroy();
}
