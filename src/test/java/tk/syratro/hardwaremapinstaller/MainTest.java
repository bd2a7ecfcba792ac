/*
 * Tests Main's JavaFX window against stub adb devices. setUp writes three local files into the
 * working folder, makes device folders phoneA and phoneB (only phoneB holding arm.xml), and starts
 * JavaFX once for the whole class. Each test builds a fresh Main through withWindow and drives it
 * on the FX thread, setting chooser values and pressing buttons with press. stopServer then ends
 * the stub adb server.
 */
package tk.syratro.hardwaremapinstaller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in target/maps, with ADB_DEVICES naming target/devices (pom.xml), under a display. */
class MainTest {

    /**
     * Read from the basedir system property; when it is absent, new File(null) throws
     * NullPointerException and the class fails to initialise.
     */
    static final File BASE = new File(System.getProperty("basedir"));
    static final File DEVICES = new File(BASE, "target/devices");
    static final String HOME = new File(BASE, "target/home").getPath();

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("user.home", HOME);
        for (String name : new String[]{"robot.xml", "arm.xml", "notes.txt"}) {
            // Written relative to the working folder; notes.txt is there so the map-box test can
            // show that only .xml files are listed.
            Files.writeString(new File(name).toPath(), "<local " + name + "/>");
        }
        new File(DEVICES, "phoneA").mkdirs();
        new File(DEVICES, "phoneB/sdcard/FIRST").mkdirs();
        Files.writeString(new File(DEVICES, "phoneB/sdcard/FIRST/arm.xml").toPath(), "<device arm/>");
        // Must come before any Platform.runLater, which throws IllegalStateException until the
        // toolkit has started; a second startup in the same JVM would also throw.
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The stub server answers host:kill with OKAY and exits; waitFor blocks until the adb
        // process ends.
        new ProcessBuilder(new File(BASE, "stubs/android sdk/platform-tools/adb").getPath(), "kill-server").start().waitFor();
    }

    /** Starts Main on a new Stage, as the program does, then runs the step on the JavaFX thread. */
    static void withWindow(Consumer<Main> step) throws Throwable {
        // Main and its Stage are built inside the task because a Stage must be created on the
        // JavaFX thread.
        FutureTask<Void> task = new FutureTask<>(() -> {
            Main main = new Main();
            main.start(new Stage());
            step.accept(main);
            return null;
        });
        Platform.runLater(task);
        try {
            // A step that hangs ends in TimeoutException after 30 seconds; an assertion failure
            // inside the step arrives wrapped in ExecutionException and is rethrown as itself
            // below.
            task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    static void press(Main main, String text) {
        // Fires the first node with the button style class whose text matches exactly; no match
        // throws NoSuchElementException, and fire() runs the handler at once on the calling FX
        // thread.
        main.deviceChooser.getScene().getRoot().lookupAll(".button").stream().map(node -> (Button) node)
                .filter(button -> button.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    @Test
    void startRestartsAdbFromTheAndroidSdkAndShowsBothRowsWithTheDevices() throws Throwable {
        // This first run is not checked; only the second, with user.home at target/home, must
        // record the stub SDK as its sole SDK folder.
        System.setProperty("user.home", ".");
        new ADBServer().run();
        System.setProperty("user.home", HOME);
        ADBServer server = new ADBServer();
        server.run();
        assertEquals(List.of(new File(BASE, "stubs/android sdk")), server.sdkDirectories);
        withWindow(main -> {
            BorderPane root = (BorderPane) main.deviceChooser.getScene().getRoot();
            assertSame(root.getTop(), main.deviceChooser.getParent());
            assertSame(root.getCenter(), main.fileChooser.getParent());
            // sorted() orders the items naturally, so the check does not depend on the order the
            // devices came in.
            assertEquals(List.of("phoneA", "phoneB"), main.deviceChooser.getItems().sorted());
        });
    }

    @Test
    void refreshListsTheDevicesAndChoosingOneMakesItTheTarget() throws Throwable {
        withWindow(main -> {
            new File(DEVICES, "phoneC").mkdir();
            press(main, "Refresh devices");
            // Removed right after the refresh, so phoneC still shows from the refreshed list but
            // stays out of the device lists other tests expect.
            new File(DEVICES, "phoneC").delete();
            main.deviceChooser.setValue("phoneC");
            assertEquals(List.of("phoneA", "phoneB", "phoneC"), main.deviceChooser.getItems().sorted());
            assertEquals("phoneC", main.selectedDevice.getSerial());
        });
    }

    @Test
    void mapBoxListsTheXmlFilesAndChoosesOne() throws Throwable {
        withWindow(main -> {
            assertEquals(List.of("arm.xml", "robot.xml"), main.fileChooser.getItems().sorted());
            main.fileChooser.setValue("robot.xml");
            assertEquals(new File("robot.xml").getAbsoluteFile(), main.selectedHardwareMap.getAbsoluteFile());
        });
    }

    @Test
    void pushWritesTheMapToTheChosenDeviceOnlyAndNothingWithoutADevice() throws Throwable {
        // Deleted first so a file left by an earlier run cannot satisfy the final check.
        File onA = new File(DEVICES, "phoneA/sdcard/FIRST/robot.xml");
        onA.delete();
        withWindow(main -> {
            main.fileChooser.setValue("robot.xml");
            press(main, "Push");
            assertFalse(onA.exists());
            main.deviceChooser.setValue("phoneA");
            press(main, "Push");
        });
        assertEquals("<local robot.xml/>", Files.readString(onA.toPath()));
        assertFalse(new File(DEVICES, "phoneB/sdcard/FIRST/robot.xml").exists());
    }

    @Test
    void pullBringsTheDeviceMapBackAndKeepsTheLocalOneWhenTheDeviceLacksIt() throws Throwable {
        withWindow(main -> {
            main.deviceChooser.setValue("phoneB");
            main.fileChooser.setValue("robot.xml");
            // phoneB holds only arm.xml, so this pull must leave the local robot.xml unchanged,
            // while the next one replaces the local arm.xml with the device copy.
            press(main, "Pull");
            main.fileChooser.setValue("arm.xml");
            press(main, "Pull");
        });
        assertEquals("<local robot.xml/>", Files.readString(new File("robot.xml").toPath()));
        assertEquals("<device arm/>", Files.readString(new File("arm.xml").toPath()));
    }
}
