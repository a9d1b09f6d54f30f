package zalvidex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the program once through ZalviDex.main against the stand-in server of stubs/, with the
 * home and working folders under target/ (see the pom), and uses its window as a user does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZalviDexTest {

    /**
     * startProgram deletes home and the round folders 1 and 2 of work, so these JVM properties
     * point under target/ as the class comment says.
     */
    static File home = new File(System.getProperty("user.home"));
    static File work = new File(System.getProperty("user.dir"));
    static File videos = new File(home, "videos");
    static File cookiesTxt = new File(home, "cookies.txt");
    static String site = System.getProperty("zalvidex.youtube");
    static File youtubeDl = new File("/usr/bin/yt-dlp");
    static Process server;
    /**
     * Answers every path with a page that holds no link, which makes the program's link search
     * fail; noResultsSite is its base URL.
     */
    static HttpServer noResults;
    static String noResultsSite;
    static Stage window;

    @BeforeAll
    static void startProgram() throws Exception {
        // Reverse order deletes children before their folder, since File.delete leaves a folder
        // that still has entries; failed deletes are ignored.
        for (File f : new File[]{home, new File(work, "1"), new File(work, "2")}) {
            if (f.exists()) {
                try (Stream<Path> walk = Files.walk(f.toPath())) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        videos.mkdirs();
        ZalviDex.appHomedir.mkdirs();
        Files.writeString(cookiesTxt.toPath(), "# Netscape HTTP Cookie File\n");
        // Presetting both stored paths before main runs is what startUpPreparesHomeAndShowsWindow
        // later sees in the two labels.
        Files.writeString(ZalviDex.savetofile.toPath(), videos.getAbsolutePath());
        Files.writeString(ZalviDex.cookiesfile.toPath(), cookiesTxt.getAbsolutePath());

        // The stub runs through the single-file source launcher of this same JDK on the port of
        // site; its output is discarded so a full pipe can't stall it.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File(System.getProperty("basedir"), "stubs/StandInServer.java").getPath(),
                String.valueOf(URI.create(site).getPort())).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The process starts before its server listens, so connection errors are retried by await
        // until a search answers.
        await(() -> URI.create(site + "results?search_query=up").toURL().openStream().readAllBytes().length > 0);
        // a video site whose searches find no video
        noResults = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noResults.createContext("/", ex -> {
            byte[] page = "<html><body>No results</body></html>".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        noResults.start();
        noResultsSite = "http://localhost:" + noResults.getAddress().getPort() + "/";

        // main runs on its own thread so this method can go on; until the FX toolkit is up,
        // Platform.runLater inside fx throws, and await retries until a showing Stage appears.
        new Thread(() -> ZalviDex.main(new String[0])).start();
        window = await(() -> fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                .map(w -> (Stage) w).findFirst().orElse(null)));
    }

    @AfterAll
    static void stopServer() {
        // stop(0) closes the no-results site without waiting for open exchanges.
        server.destroy();
        noResults.stop(0);
    }

    @Test
    @Order(1)
    void startUpPreparesHomeAndShowsWindow() throws Exception {
        File app = ZalviDex.appHomedir;
        assertTrue(new File(app, "python3").canExecute());
        assertTrue(new File(app, "ffmpeg").isFile());
        assertArrayEquals(Files.readAllBytes(youtubeDl.toPath()), Files.readAllBytes(new File(app, "youtube-dl").toPath()));
        assertTrue(new File(app, "link.txt").isFile());

        assertEquals(" Youtube Serial Downloader ", fx(window::getTitle));
        // Index 1 of this list, 720px, is what oneLinkDownloadsChosenQualityWithSubtitles selects.
        assertEquals(List.of("Best Quality", "720px", "480px", "360px"), fx(() -> this.<ComboBox<String>>node("cmbquality").getItems()));
        assertTrue(fx(() -> node("btnCancel").isDisable()));
        assertEquals(videos.getAbsolutePath(), fx(() -> this.<Label>node("lblsavetolocation").getText()));
        assertEquals(cookiesTxt.getAbsolutePath(), fx(() -> this.<Label>node("lblcookieslocation").getText()));
    }

    @Test
    @Order(2)
    void startUpDownloadsYoutubeDlOnlyWhenTheLinkChanges() throws Exception {
        File download = new File(ZalviDex.appHomedir, "youtube-dl");
        // downloadAndUpdate is private and static, so it is reached by reflection and invoked with
        // a null receiver.
        Method update = ZalviDex.class.getDeclaredMethod("downloadAndUpdate");
        update.setAccessible(true);

        // With link.txt as start-up left it, no download happens and the marker content survives.
        Files.writeString(download.toPath(), "kept");
        update.invoke(null);
        assertEquals("kept", Files.readString(download.toPath()));

        Files.writeString(new File(ZalviDex.appHomedir, "link.txt").toPath(), "http://localhost/old");
        update.invoke(null);
        assertArrayEquals(Files.readAllBytes(youtubeDl.toPath()), Files.readAllBytes(download.toPath()));
    }

    @Test
    @Order(4)
    void oneLinkDownloadsChosenQualityWithSubtitles() throws Exception {
        fx(() -> {
            this.<TextField>node("txfurl").setText(site + "watch?v=OneLink0001");
            this.<ComboBox<String>>node("cmbquality").getSelectionModel().select(1);
            this.<CheckBox>node("chksub").fire();
            return null;
        });
        press(node("btnDownload"));
        // a busy FX thread: every output line waits in the queue until youtube-dl has ended
        Platform.runLater(new FutureTask<>(() -> {
            // Holds the FX thread while Download stays disabled, at most 600 sleeps of 100 ms,
            // i.e. 60 s; fx calls made meanwhile time out after 10 s and await retries them.
            for (int n = 0; n < 600 && node("btnDownload").isDisable(); n++) {
                Thread.sleep(100);
            }
            return null;
        }));

        // Exactly one .mp4 is expected, so no earlier test may have left a video in videos.
        await(() -> files(videos, ".srt").size() == 1 && fx(() -> !node("btnDownload").isDisable()));
        List<File> video = files(videos, ".mp4");
        assertEquals(1, video.size());
        assertEquals("Video OneLink0001-720.mp4\n", Files.readString(video.get(0).toPath()));
        assertTrue(fx(() -> this.<TextArea>node("txaCmd").getText()).contains("[download]"));
    }

    @Test
    @Order(5)
    void seriesRejectsBadInputAndDownloadsEachNumber() throws Exception {
        // Three rejected forms: an empty name, a start that is not a number, and a start of 3
        // above an end of 1; each shows the input error and leaves Download usable.
        for (String[] bad : new String[][]{{"", "1", "2"}, {"Show ep ", "one", "2"}, {"Show ep ", "3", "1"}}) {
            series(bad);
            DialogPane error = dialog();
            assertTrue(error.getContentText().startsWith("Check All Input fields"));
            answer(error, "OK");
            assertFalse(fx(() -> node("btnDownload").isDisable()));
        }

        // The first dialog is answered, and the second reports the failed link search on the site
        // whose pages hold no link.
        FXMLDocumentController.youtube = noResultsSite;
        series("Show ep ", "7", "7");
        answer(dialog(), "OK");
        DialogPane noLink = dialog();
        FXMLDocumentController.youtube = site;
        assertEquals("Error on catching link", noLink.getContentText());
        answer(noLink, "OK");
        await(() -> fx(() -> !node("btnDownload").isDisable()));

        series("Show ep ", "1", "2");
        DialogPane started = dialog();
        assertTrue(started.getContentText().startsWith("Your Download is started"));
        answer(started, "OK");

        await(() -> fx(() -> !node("btnDownload").isDisable()) && files(videos, ".mp4").size() == 3);
        assertTrue(files(videos, ".mp4").stream().anyMatch(f -> f.getName().startsWith("Show ep 1")));
        assertTrue(files(videos, ".mp4").stream().anyMatch(f -> f.getName().startsWith("Show ep 2")));
    }

    @Test
    @Order(3)
    void cancelAsksThenEndsTheDownload() throws Exception {
        // A socket that accepts but never answers, so each request to it stays open while the test
        // cancels; both accepted sockets close at the end of their try blocks.
        try (ServerSocket hang = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // while the links of a series are still being searched, before youtube-dl has run
            FXMLDocumentController.youtube = "http://localhost:" + hang.getLocalPort() + "/";
            series("Show ep ", "1", "1");
            answer(dialog(), "OK");
            // accept returns once the program's link search has connected, so the cancel below
            // falls during the search.
            try (Socket search = hang.accept()) {
                FXMLDocumentController.youtube = site;
                press(node("btnCancel"));
                answer(dialog(), "Yes, Cancel Download");
                await(() -> fx(() -> !node("btnDownload").isDisable()));
                // A cancel during the search also empties the name field.
                assertEquals("", fx(() -> this.<TextField>node("txfname").getText()));
            }

            fx(() -> {
                // A watch link on the same socket, so the next accepted connection is youtube-dl's
                // own and the download is running when Cancel is pressed.
                this.<TextField>node("txfurl").setText("http://localhost:" + hang.getLocalPort() + "/watch?v=Hanging0001");
                return null;
            });
            press(node("btnDownload"));
            try (Socket youtubeDlConnection = hang.accept()) {
                press(node("btnCancel"));
                // Declining keeps the download going, so Download stays disabled.
                answer(dialog(), "No, Continue Download");
                assertTrue(fx(() -> node("btnDownload").isDisable()));

                press(node("btnCancel"));
                answer(dialog(), "Yes, Cancel Download");
                await(() -> fx(() -> !node("btnDownload").isDisable()));
                assertTrue(fx(() -> node("btnCancel").isDisable()));
                assertEquals("", fx(() -> this.<TextField>node("txfurl").getText()));
            }
        }
    }

    @Test
    @Order(6)
    void listDownloadsEachRoundIntoItsFolder() throws Exception {
        // One entry, end 0, and the empty site: the list download fails with the same link error
        // as a series.
        Files.writeString(new File(work, "list.txt").toPath(), "Alpha:1\n");
        fx(() -> {
            this.<TextField>node("txfend").setText("0");
            return null;
        });
        FXMLDocumentController.youtube = noResultsSite;
        press(button("Download list.txt"));
        DialogPane noLink = dialog();
        FXMLDocumentController.youtube = site;
        assertEquals("Error on catching link", noLink.getContentText());
        answer(noLink, "OK");
        await(() -> fx(() -> !node("btnDownload").isDisable()));

        // With two entries and end 1, the asserts below expect folder 1 to hold episodes 1 and 4
        // and folder 2 episodes 2 and 5, one more per entry in each round.
        Files.writeString(new File(work, "list.txt").toPath(), "Alpha:1\nBeta:4\n");
        fx(() -> {
            this.<TextField>node("txfend").setText("1");
            // Output is emptied so the cookies check reads only this run.
            this.<TextArea>node("txaCmd").setText("");
            return null;
        });
        press(button("Download list.txt"));

        await(() -> files(new File(work, "2"), ".mp4").size() == 2 && fx(() -> !node("btnDownload").isDisable()));
        // The output shows the youtube-dl arguments as a list holding --cookies and the stored
        // cookies path.
        assertTrue(fx(() -> this.<TextArea>node("txaCmd").getText()).contains("'--cookies', '" + cookiesTxt.getAbsolutePath() + "'"));
        assertEquals(List.of("Alpha", "1", "Beta", "4"), names(new File(work, "1")));
        assertEquals(List.of("Alpha", "2", "Beta", "5"), names(new File(work, "2")));
    }

    @Test
    @Order(7)
    void clearEmptiesFieldsAndOutput() throws Exception {
        fx(() -> {
            for (String id : new String[]{"txfurl", "txfname", "txfstart", "txfend"}) {
                this.<TextField>node(id).setText("x");
            }
            this.<TextArea>node("txaCmd").setText("output");
            // fire runs inside the same FX call, so clearing has finished before fx returns.
            this.<Button>node("btnclear").fire();
            return null;
        });
        for (String id : new String[]{"txfurl", "txfname", "txfstart", "txfend"}) {
            assertEquals("", fx(() -> this.<TextField>node(id).getText()));
        }
        assertEquals("", fx(() -> this.<TextArea>node("txaCmd").getText()));
    }

    @Test
    @Order(8)
    void helpCopiesTheBundledGuide() throws Exception {
        File guide = new File(ZalviDex.appHomedir, "Youtube Serial Downloader Usage Guide.pdf");
        press(button("Help"));
        // The wait ends once the copy has any bytes; then all of them must match the /libs
        // resource.
        await(() -> guide.length() > 0);
        assertArrayEquals(ZalviDex.class.getResourceAsStream("/libs/" + guide.getName()).readAllBytes(), Files.readAllBytes(guide.toPath()));
    }

    @Test
    @Order(9)
    void dismissedFolderChooserKeepsTheFolder() throws Exception {
        File folder = FXMLDocumentController.save;
        // Dismissing the chooser leaves both the field and the stored file as they were.
        dismissChooser(button("Save to"));
        assertEquals(folder, FXMLDocumentController.save);
        assertEquals(videos.getAbsolutePath(), Files.readString(ZalviDex.savetofile.toPath()));

        // no folder set yet: Download asks, and a dismissed chooser starts and stores nothing
        FXMLDocumentController.save = null;
        // With no folder in memory or on disk, Download opens the chooser, and dismissing it
        // starts nothing and writes no save file.
        ZalviDex.savetofile.delete();
        fx(() -> {
            this.<TextField>node("txfurl").setText(site + "watch?v=NoFolder001");
            return null;
        });
        dismissChooser(node("btnDownload"));
        assertFalse(ZalviDex.savetofile.exists());
        assertFalse(fx(() -> node("btnDownload").isDisable()));
    }

    /** Clicks a button that opens the desktop's folder chooser, and closes that with Escape. */
    static void dismissChooser(Node button) throws Exception {
        // fire blocks on the FX thread while the chooser is shown, so the task is done only once
        // it closes; Escape is sent every 500 ms, up to 100 times, i.e. 50 s.
        FutureTask<Void> click = new FutureTask<>(((Button) button)::fire, null);
        Platform.runLater(click);
        Robot robot = new Robot();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        for (int n = 0; n < 100 && !click.isDone(); n++) {
            // With no window manager, keys go to the window under the pointer once an alert of
            // an earlier test has closed; the chooser covers the middle of the screen.
            robot.mouseMove(screen.width / 2, screen.height / 2);
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            Thread.sleep(500);
        }
        assertTrue(click.isDone());
    }

    /**
     * Fills link, name, start and end from "" and fields[0..2] in one FX call, then presses
     * Download without waiting, since it may open a dialog.
     */
    void series(String... fields) throws Exception {
        fx(() -> {
            this.<TextField>node("txfurl").setText("");
            this.<TextField>node("txfname").setText(fields[0]);
            this.<TextField>node("txfstart").setText(fields[1]);
            this.<TextField>node("txfend").setText(fields[2]);
            return null;
        });
        press(node("btnDownload"));
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        // An unknown id gives null; the cast is checked only where the caller uses the result.
        return (T) window.getScene().lookup("#" + id);
    }

    Button button(String text) throws Exception {
        // First button whose text equals text exactly; none found throws from get, which fx passes
        // on inside an ExecutionException.
        return fx(() -> window.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> b.getText().equals(text)).findFirst().get());
    }

    /** Fires later on the FX thread, as a click does; the handler may wait in a dialog. */
    static void press(Node button) {
        // fx here would block until the handler's dialog closed and fail after its 10 s timeout.
        Platform.runLater(((Button) button)::fire);
    }

    static DialogPane dialog() throws Exception {
        // An Alert's window has its DialogPane as scene root; with two showing, the first in
        // Window.getWindows order is taken.
        return await(() -> fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null)));
    }

    static void answer(DialogPane pane, String text) throws Exception {
        Window dialog = fx(() -> {
            // The button type is matched by its exact text; the dialog's window is kept to wait
            // on.
            ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(text)).findFirst().get();
            Window shown = pane.getScene().getWindow();
            ((Button) pane.lookupButton(type)).fire();
            return shown;
        });
        // Waiting for the window to close keeps the next dialog() call from finding this same
        // dialog.
        await(() -> fx(() -> !dialog.isShowing()));
    }

    static List<File> files(File folder, String ending) {
        // listFiles gives null for a missing folder, such as work/2 before the list run, so
        // polling sees an empty list.
        File[] found = folder.listFiles((d, name) -> name.endsWith(ending));
        return found == null ? List.of() : Arrays.asList(found);
    }

    /** The title words and episode numbers of the videos in a folder, in order. */
    static List<String> names(File folder) {
        // Sorted by whole name, each name gives its leading letters and the first digits after
        // them: Beta 4.mp4 gives Beta and 4; a name the second pattern misses is kept whole.
        return files(folder, ".mp4").stream().map(File::getName).sorted()
                .flatMap(n -> Stream.of(n.replaceAll("[^A-Za-z].*", ""), n.replaceAll("^[A-Za-z]+\\D*(\\d+).*", "$1"))).toList();
    }

    static <T> T fx(Callable<T> call) throws Exception {
        // Waits at most 10 s; a throw comes back as ExecutionException, a timeout as
        // TimeoutException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Polls until the call gives true or a value, for at most two minutes. */
    @SuppressWarnings("unchecked")
    static <T> T await(Callable<?> call) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                Object value = call.call();
                // Null or false means keep polling; any other value, true included, is returned.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return (T) value;
                }
            } catch (Exception e) {
                // A throw is retried until the deadline passes, then the last exception is
                // rethrown.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200);
        }
    }
}
