package com.garbevan;

/**
 * A splash announcement of a session; the server sends none here.
 */
public class Splash {
}
