/*
 * Stand-in for the uni-app runtime's callback into a page (DCloud offline SDK, not served).
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once; the callback is then released. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
