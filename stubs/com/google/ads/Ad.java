// Stand-in for Google's ad service library (com.google.ads), which no registry serves:
// something that shows ads. The stand-in serves none.
package com.google.ads;

public interface Ad {
	boolean isReady();
}
