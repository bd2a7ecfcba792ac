/*
 * Shows a JavaFX window that copies hardware map XML files between the working directory and
 * /sdcard/FIRST on a connected Android device. start restarts the adb server through ADBServer,
 * opens a JadbConnection, builds a device row and a file row, then fills the device list.
 * deviceChooser must run before refreshSpinner, because it creates the combo box that
 * refreshSpinner fills. The two combo box listeners store selectedDevice and selectedHardwareMap,
 * which the Push and Pull handlers read; both handlers do nothing until both are set.
 */
package tk.syratro.hardwaremapinstaller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import se.vidstige.jadb.JadbConnection;
import se.vidstige.jadb.JadbDevice;
import se.vidstige.jadb.JadbException;
import se.vidstige.jadb.RemoteFile;

public class Main extends Application {

    JFXComboBox<String> deviceChooser;
    JFXComboBox<String> fileChooser;

    JadbConnection jadb;
    /**
     * Last device list read from the connection; the device selection listener looks up serials
     * here.
     */
    List<JadbDevice> devices;
    JadbDevice selectedDevice;
    File selectedHardwareMap;

    public static void main(String[] args) {
        Application.launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // Runs on the JavaFX thread, including its two one-second pauses, so the window appears
        // only after the adb restart.
        new ADBServer().run();
        BorderPane root = new BorderPane();
        try {
            // If this throws, jadb stays null and no devices are listed.
            jadb = new JadbConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Builds the device row first so deviceChooser exists before refreshSpinner uses it.
        root.setTop(deviceChooser());
        root.setCenter(fileChooser());

        refreshSpinner();

        Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    public HBox fileChooser() {
        HBox hbox = new HBox();
        hbox.setPadding(new Insets(15, 12, 15, 12));
        hbox.setSpacing(10);

        fileChooser = new JFXComboBox<>();
        fileChooser.setPromptText("Select HardwareMap");
        fileChooser.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // newValue is a bare file name taken from the listing of ./, so this file is the
                // local source for Push and the local target for Pull.
                selectedHardwareMap = new File(Paths.get("").toString() + newValue);
                System.out.println(selectedHardwareMap.getAbsolutePath());
            }
        });

        // Only the working directory is listed, not its subfolders, and any name containing .xml
        // matches, so map.xml.bak would be offered too.
        File[] hardwareMapFiles = new File("./").listFiles();
        List<String> realXMLFiles = new ArrayList<>();
        for(File file : hardwareMapFiles) {
            if(file.getName().contains(".xml")) {
                realXMLFiles.add(file.getName());
            }
        }
        fileChooser.getItems().clear();
        fileChooser.getItems().addAll(realXMLFiles);

        JFXButton push = new JFXButton("Push");
        push.setOnAction(new EventHandler<ActionEvent>() {

            @Override public void handle(ActionEvent e) {
                if (selectedHardwareMap != null && selectedDevice != null) {
                    // The remote path reuses the local file name, so selecting robot.xml pushes to
                    // /sdcard/FIRST/robot.xml and Pull reads the same path back.
                    RemoteFile remoteFile = new RemoteFile("/sdcard/FIRST/" + selectedHardwareMap.getName());
                    try {
                        selectedDevice.push(selectedHardwareMap, remoteFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (JadbException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        JFXButton pull = new JFXButton("Pull");
        pull.setOnAction(new EventHandler<ActionEvent>() {

            @Override public void handle(ActionEvent e) {
                if (selectedHardwareMap != null && selectedDevice != null) {
                    RemoteFile remoteFile = new RemoteFile("/sdcard/FIRST/" + selectedHardwareMap.getName());
                    try {
                        // Writes the device copy onto the selected local file.
                        selectedDevice.pull(remoteFile, selectedHardwareMap);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (JadbException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        pull.setButtonType(JFXButton.ButtonType.RAISED);
        push.setButtonType(JFXButton.ButtonType.RAISED);

        hbox.getChildren().addAll(fileChooser, pull, push);

        return hbox;
    }

    public HBox deviceChooser() {
        HBox hbox = new HBox();
        hbox.setPadding(new Insets(15, 12, 15, 12));
        hbox.setSpacing(10);

        deviceChooser = new JFXComboBox<>();
        deviceChooser.setPromptText("Select Device");
        deviceChooser.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Matches the chosen serial against the stored devices. When refreshSpinner clears
                // the items, newValue can be null and nothing matches, so selectedDevice stays
                // null.
                for(JadbDevice device : devices) {
                    if(device.getSerial().equals(newValue)) {
                        selectedDevice = device;
                    }
                }
            }
        });

        JFXButton refreshDevices = new JFXButton("Refresh devices");
        refreshDevices.setOnAction(new EventHandler<ActionEvent>() {

            @Override public void handle(ActionEvent e) {
                refreshSpinner();
            }
        });
        // Styled through the button-raised CSS class, while the file row's buttons use
        // setButtonType instead.
        refreshDevices.getStyleClass().add("button-raised");

        hbox.getChildren().addAll(refreshDevices, deviceChooser);

        return hbox;
    }

    public void refreshSpinner() {
        // The list and the chosen device are cleared first, so a failed lookup leaves both empty.
        // devices is reassigned only on success and keeps its previous value otherwise.
        deviceChooser.getItems().clear();
        selectedDevice = null;
        try {
            if (jadb != null) {
                devices = jadb.getDevices();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JadbException e) {
            e.printStackTrace();
        }
        // Stays null if no lookup has ever succeeded, leaving the list empty. After a failed
        // lookup, the serials from the kept list are shown again.
        if(devices != null) {
            for (JadbDevice device : devices) {
                deviceChooser.getItems().add(device.getSerial());
            }
        }
    }

}
