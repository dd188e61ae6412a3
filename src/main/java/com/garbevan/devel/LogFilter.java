/*
 * Categories that PNLog writes in brackets ahead of debug and info messages.
 */
package com.garbevan.devel;

public enum LogFilter {
    DB, NOTIFICATION, DASHBOARD, SOCIAL, ACTIVITY
}
