/*
 * Stand-in for Acp's AcpListener (com.mylhyl:acp is not served from a registry).
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
