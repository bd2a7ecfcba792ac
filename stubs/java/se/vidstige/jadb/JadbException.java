// Stand-in for the jadb library (../shared/adb-protocol.md).
package se.vidstige.jadb;

public class JadbException extends Exception {

    public JadbException(String message) {
        super(message);
    }
}
