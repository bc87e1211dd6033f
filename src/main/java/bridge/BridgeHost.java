/*
 * Carries the activity that PlayerBridge starts the native player from.
 */
package bridge;

import android.app.Activity;

public final class BridgeHost {
    public Activity owner;
}
