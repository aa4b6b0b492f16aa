// Stand-in for the crash-reporting SDK's entry point: with() starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit<?>... kits) {
        return new Fabric();
    }
}
