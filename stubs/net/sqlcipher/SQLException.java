package net.sqlcipher;

/**
 * Stand-in for SQLCipher's SQLException (the served library's native code runs only on Android).
 */
public class SQLException extends RuntimeException {

    public SQLException(Throwable cause) {
        super(cause);
    }
}
