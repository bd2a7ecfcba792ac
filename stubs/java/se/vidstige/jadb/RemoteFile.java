// Stand-in for the jadb library, which no registry here serves (../shared/adb-protocol.md).
package se.vidstige.jadb;

public class RemoteFile {

    final String path;

    public RemoteFile(String path) {
        this.path = path;
    }
}
