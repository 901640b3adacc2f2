/*
 * Stand-in for one rule of the phone's Java runtime (Android's libcore ThreadPoolExecutor): on
 * Android, setCorePoolSize accepts a core size above the maximum pool size, which the JVM that
 * runs the phone host refuses. Picasso's executor relies on it when a Wi-Fi network gives it more
 * threads (setCorePoolSize, then setMaximumPoolSize). This resizes that executor to the same end,
 * raising the maximum first when it grows, as it ends on a phone.
 */
package standin.phone;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Picasso's executor resized as Android's runtime lets it (its package is instrumented for this). */
@Implements(className = "com.squareup.picasso.PicassoExecutorService", isInAndroidSdk = false)
public class PhoneThreadPool {

    @RealObject
    private ThreadPoolExecutor mExecutor;

    @Implementation
    protected void setThreadCount(int threadCount) {
        if (threadCount > mExecutor.getMaximumPoolSize()) {
            mExecutor.setMaximumPoolSize(threadCount);
            mExecutor.setCorePoolSize(threadCount);
        } else {
            mExecutor.setCorePoolSize(threadCount);
            mExecutor.setMaximumPoolSize(threadCount);
        }
    }
}
