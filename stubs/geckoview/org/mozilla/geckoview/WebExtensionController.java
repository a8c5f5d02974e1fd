// Stand-in for GeckoView's WebExtensionController: installs a built-in extension once, by id.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> installed = new HashMap<>();

    /**
     * An id already seen returns its first extension whatever the uri, and the uri is never read;
     * GeckoView installs from it.
     */
    public synchronized GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension extension = installed.get(id);
        if (extension == null) installed.put(id, extension = new WebExtension(uri, id));
        return GeckoResult.fromValue(extension);
    }
}
