// Stand-in for the jadb library, which no registry here serves (../shared/adb-protocol.md).
package se.vidstige.jadb;

public class JadbException extends Exception {

    public JadbException(String message) {
        super(message);
    }
}
