/*
 * Single-method callback handed to GarbevanController.start, receiving a URL string.
 */
package com.garbevan;

public interface LaunchDashboardDelegate {
    void launchDashboardDelegate(String url);
}
