/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served): the app's hook for the SDK's debug log lines.
 */
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String log);
}
