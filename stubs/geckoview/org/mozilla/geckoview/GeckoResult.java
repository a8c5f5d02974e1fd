// Stand-in for GeckoView's GeckoResult (no registry here serves GeckoView): a value that arrives
// later, kept so that a run can read it. Only the members the register calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Consumer<T>> consumers = new ArrayList<>();
    private T value;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        List<Consumer<T>> waiting;
        synchronized (this) {
            if (done.getCount() == 0) throw new IllegalStateException("result already complete");
            this.value = value;
            done.countDown();
            waiting = new ArrayList<>(consumers);
        }
        // The consumers run at once on the completing thread here; GeckoView posts them to the
        // result's Looper.
        for (Consumer<T> c : waiting) c.accept(value);
    }

    public GeckoResult<Void> accept(Consumer<T> consumer) {
        synchronized (this) {
            if (done.getCount() != 0) {
                consumers.add(consumer);
                // This result never completes, unlike GeckoView's, which completes once the
                // consumer has run.
                return new GeckoResult<>();
            }
        }
        consumer.accept(value);
        return fromValue(null);
    }

    /** The value, waiting at most timeoutMillis for it. */
    public T poll(long timeoutMillis) throws Throwable {
        if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) throw new TimeoutException();
        return value;
    }
}
