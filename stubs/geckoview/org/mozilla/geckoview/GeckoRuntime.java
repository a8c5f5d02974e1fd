// Stand-in for GeckoView's GeckoRuntime: no engine runs; it hands out the one runtime and its
// extension controller.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private static GeckoRuntime instance;
    private final WebExtensionController extensions = new WebExtensionController();

    /**
     * The context is ignored here; GeckoView uses it to create and start its engine.
     */
    public static synchronized GeckoRuntime getDefault(Context context) {
        if (instance == null) instance = new GeckoRuntime();
        return instance;
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
