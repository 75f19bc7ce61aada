/*
 * Stand-in for the vivo push SDK (com.vivo.push, vendor AAR, not served): the answer to a push switch request
 * (state 0 = done).
 */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
