// Stand-in for GeckoView's GeckoView: a plain View that the layout inflates; it renders nothing and
// keeps the session it is given.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View here; GeckoView's class is a FrameLayout that shows the session.
 */
public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }
}
