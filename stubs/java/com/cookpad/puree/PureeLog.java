// Stand-in for Puree's PureeLog (log library, not served): marker for loggable objects.
package com.cookpad.puree;

public interface PureeLog {
}
