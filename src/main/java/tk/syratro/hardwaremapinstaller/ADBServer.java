/*
 * Finds Android SDK install directories by scanning the user's home folder for Android Studio
 * settings folders and reading each one's config/options/jdk.table.xml, then restarts the adb
 * server from the first SDK found. run fills sdkDirectories, which performAdbCommand reads, so run
 * must finish its scan before any command is issued. addIfNotAdded keeps repeated SDK paths out of
 * the list. Commands are started without waiting for them, so fixed one-second pauses give each
 * one time to act.
 */
package tk.syratro.hardwaremapinstaller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ADBServer implements Runnable{

    /**
     * Null until run assigns it; performAdbCommand reads it, so run must be called first.
     */
    List<File> sdkDirectories;

    @Override
    public void run() {
        File userHome = new File(System.getProperty("user.home"));
        List<File> androidStudioDirectories = new ArrayList<>();
        for(File iteratedFile : userHome.listFiles()) {
            // Matches any folder whose name contains .AndroidStudio anywhere, with or without a
            // suffix after it.
            if (iteratedFile.getName().contains(".AndroidStudio")) {
                androidStudioDirectories.add(iteratedFile);
            }
        }
        sdkDirectories = new ArrayList<>();
        for (File iteratedFile : androidStudioDirectories) {
            File config = new File(iteratedFile.getAbsolutePath() + File.separator + "config" + File.separator + "options" + File.separator + "jdk.table.xml");
            try {
                Document configDocument = Jsoup.parse(config, Charset.defaultCharset().name());
                // Jsoup's HTML parser places the XML root under body, so this expects application
                // as the first element there and takes its first child as the component holding
                // the jdk entries.
                if (configDocument.body().child(0).tagName().equals("application")) {
                    Element component = configDocument.body().child(0).child(0);
                    for (Element jdk : component.children()) {
                        // Any entry not typed as JavaSDK is treated as an Android SDK
                        boolean androidSDK = true;
                        for (Element jdkProperties : jdk.children()) {
                            if (jdkProperties.tagName().equals("type") && jdkProperties.attr("value").equals("JavaSDK")) {
                                androidSDK = false;
                            }
                        }
                        if (androidSDK) {
                            // Reads the SDK home path from the entry's homePath child.
                            addIfNotAdded(sdkDirectories, jdk.getElementsByTag("homePath").attr("value"));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        performAdbCommand("kill-server");
        try {
            // exec returns at once, so this pause lets kill-server take effect before start-server
            // is launched.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        performAdbCommand("start-server");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A path counts as present only if it equals an entry's absolute path exactly: with /opt/sdk
     * in the list, "/opt/sdk" is skipped but "/opt/sdk/" is added. Null content is never added.
     */
    public void addIfNotAdded(List<File> list, String content) {
        boolean added = false;
        for (File current : list) {
            if (current.getAbsolutePath().equals(content)) {
                added = true;
            }
        }
        if (!added && content != null) {
            list.add(new File(content));
        }
    }

    public void performAdbCommand(String comm) {
        // Does nothing when run found no SDK.
        if (sdkDirectories.isEmpty()) {
            return;
        }
        // Only the first SDK is used, in the order the home folder listing and each file's entries
        // produced.
        File selectedSdk = sdkDirectories.get(0);
        String[] command = null;

        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            command = new String[]{"cmd.exe", "/c", selectedSdk.getAbsolutePath() + File.separator + "platform-tools" + File.separator + "adb.exe", comm};
        } else {
            command = new String[]{selectedSdk.getAbsolutePath() + File.separator + "platform-tools" + File.separator + "adb", comm};
        }
        System.out.println(String.join(" ", command));
        try {
            // Starts the process and returns; its output is not read and its exit is not awaited.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
