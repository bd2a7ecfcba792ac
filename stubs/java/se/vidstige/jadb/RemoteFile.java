// Stand-in for the jadb library (../shared/adb-protocol.md).
package se.vidstige.jadb;

public class RemoteFile {

    final String path;

    public RemoteFile(String path) {
        this.path = path;
    }
}
