/*
 * Prepares a per-user working folder and helper executables, then opens a fixed-size JavaFX
 * window. main runs downloadAndUpdate to completion before launch, and launch calls start to build
 * the window from FXMLDocument.fxml. downloadAndUpdate extracts bundled binaries that are missing.
 * It restores saved save and cookie paths into static fields of FXMLDocumentController. It then
 * re-downloads the youtube-dl binary only when the URL published at the update base differs from
 * the one recorded locally. Failures are printed, and startup continues.
 */
package zalvidex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

/**
 * This is the main class of launching the application
 *
 */
public class ZalviDex extends Application {

    /**
     * Folder under the user's home that holds the helper binaries and the one-line text files that
     * keep settings between runs.
     */
    static File appHomedir = new File(System.getProperty("user.home").concat(File.separator).concat("Youtube-dl"));
    static File savetofile = new File(appHomedir, "savetolocation.txt");
    static File cookiesfile = new File(appHomedir, "cookieslocation.txt");
    /**
     * Can be overridden with the zalvidex.updates system property; file names are appended
     * directly, so the value needs a trailing slash.
     */
    static String updates = System.getProperty("zalvidex.updates", "https://updates.example/youtube-serial-downloader/main/");

    /**
     * This method is for checking dependencies and downloading youtube-dl
     * executable file
     */
    private static void downloadAndUpdate() {
        if (!appHomedir.exists()) {
            appHomedir.mkdir();
        }

        try {
            // On any non-Windows system a bundled python3 is copied out once and made
            // user-executable; an existing copy is never replaced.
            if (!SystemUtils.IS_OS_WINDOWS) {
                File pythonfile = new File(appHomedir, "python3");
                if (!pythonfile.exists()) {
                    InputStream in = ZalviDex.class.getResourceAsStream("/libs/python3linux");
                    Files.copy(in, pythonfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                    Runtime.getRuntime().exec("chmod u+x " + pythonfile.getAbsolutePath());
                }
            }
            // ffmpeg is likewise extracted only when absent, choosing the Windows or Linux
            // resource by platform.
            if (SystemUtils.IS_OS_WINDOWS) {
                File ffmpegfile = new File(appHomedir, "ffmpeg.exe");
                if (!ffmpegfile.exists()) {
                    InputStream in = ZalviDex.class.getResourceAsStream("/libs/ffmpeg.exe");
                    Files.copy(in, ffmpegfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                }
            } else {
                File ffmpegfile = new File(appHomedir, "ffmpeg");
                if (!ffmpegfile.exists()) {
                    InputStream in = ZalviDex.class.getResourceAsStream("/libs/ffmpeglinux");
                    Files.copy(in, ffmpegfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                }
            }

            // Only the first line of each settings file is used as the path, so extra lines are
            // ignored.
            if (savetofile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(savetofile));
                FXMLDocumentController.save = new File(br.readLine());
                br.close();
            }

            if (cookiesfile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(cookiesfile));
                FXMLDocumentController.cookies = new File(br.readLine());
                br.close();
            }

            URL website = null;
            URL giturl = null;
            // The platform-specific text file's first line is taken as the download URL for the
            // current youtube-dl binary.
            if (SystemUtils.IS_OS_WINDOWS) {
                giturl = new URL(updates + "windows.txt");
            } else {
                giturl = new URL(updates + "linux.txt");
            }

            URLConnection uc = giturl.openConnection();
            File linkurl;

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(uc.getInputStream()));
            String url = br.readLine();
            br.close();

            linkurl = new File(appHomedir, "link.txt");
            // link.txt holds the URL last downloaded, so if the same line is published on two
            // launches, only the first launch downloads.
            boolean isDownloaded = false;
            if (linkurl.exists()) {
                br = new BufferedReader(
                        new FileReader(linkurl));
                if (url.equals(br.readLine())) {
                    isDownloaded = true;
                }
                br.close();
            }

            if (!isDownloaded) {
                website = new URL(url);
                ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                File download = null;
                if (SystemUtils.IS_OS_WINDOWS) {
                    download = new File(appHomedir, "youtube-dl.exe");
                } else {
                    download = new File(appHomedir, "youtube-dl");
                }
                // The old binary is removed and recreated so the transfer below starts from an
                // empty file.
                if (download.exists()) {
                    download.delete();
                }
                download.createNewFile();
                FileOutputStream fos = new FileOutputStream(download);
                // A single transferFrom with Long.MAX_VALUE as the count copies from the remote
                // stream until it ends.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                fos.close();

                // The URL is recorded only after the transfer returns, so a download that throws
                // leaves link.txt unchanged and is attempted again next launch.
                BufferedWriter bw = new BufferedWriter(new FileWriter(linkurl));
                bw.write(url);
                bw.flush();
                bw.close();

                //Grant execute permission if the OS is Linux
                if (SystemUtils.IS_OS_LINUX) {
                    Runtime.getRuntime().exec("chmod u+x " + download.getAbsolutePath());
                }
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Application starting point of GUI
     *
     * @param stage the window of the application
     * @throws Exception abnormal situation
     */
    @Override
    public void start(Stage stage) throws Exception {
        // The layout is resolved relative to this class's package.
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.getIcons().add(new Image("zalvidex/image/downloadlogo.png"));
        stage.setTitle(" Youtube Serial Downloader ");
        stage.setOpacity(0.95);
        stage.show();
    }

    /**
     * The main method
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Runs before launch, so the extraction and any update finish before the window appears.
        downloadAndUpdate();
        launch(args);
    }
}
