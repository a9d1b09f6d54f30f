/*
 * Runs a JavaFX download form that starts an external youtube-dl command, either for one pasted
 * link or for a series of links found by searching the site. In series mode, a collector thread
 * runs one search per item and scrapes the first "watch?v=" link of each results page into urls. A
 * download thread waits on the controller's monitor until links exist or the collector sets
 * exitloop, then runs one process per link and streams its output into the text area. The command
 * parts quality, subtitle, playlist and textcookies are fields that the form controls set and the
 * commands read when built. toggleButtons flips the controls when a download starts and again when
 * it ends, so its calls have to alternate.
 */
package zalvidex;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FXMLDocumentController implements Initializable {

    /**
     * Number of lines last read from list.txt by handleInputDownload; downloadwithlist starts a
     * new numbered folder after every sizeoflist links. It stays 7 until a list has been read.
     */
    static int sizeoflist = 7;
    /**
     * Base address for the site, which the zalvidex.youtube system property can override. The
     * search page is this plus "results", and each scraped link is this plus the matched
     * "watch?v=" text.
     */
    static String youtube = System.getProperty("zalvidex.youtube", "https://www.youtube.com/");
    private boolean isInput = false;

    private Label label;
    @FXML
    private Button btnCancel;
    @FXML
    private TextField txfname;
    @FXML
    private TextField txfend;
    @FXML
    private TextField txfstart;
    @FXML
    private TextArea txaCmd;

    @FXML
    private Button btnDownload;

    /**
     * Set by checkInput from the range fields; handleDownload passes them on to downloadUrls.
     */
    private int start;
    private int end;
    /**
     * Download folder, static so it outlives this controller; null means the next handleDownload
     * asks for one. downloadwithlist replaces it with numbered folders under the working
     * directory.
     */
    static File save = null;

    /**
     * Shared by every output-reading loop; each loop copies it into a local before handing it to
     * runLater.
     */
    private String line;
    /**
     * Reset to false before a collector starts and set to true in the collector's finally. The
     * download threads wait until urls is non-empty or this is true.
     */
    private boolean exitloop = false;
    /**
     * The latest download thread and the process it is running; handleCancelOperation stops the
     * first and destroys the second.
     */
    private Thread t;
    private Process p;
    @FXML
    private Button btnclear;
    @FXML
    private ComboBox<String> cmbquality;
    @FXML
    private CheckBox chksub;

    /**
     * Format selector placed after -f. The handlers overwrite it only for combo indexes 1 to 3, so
     * index 0 or no selection keeps whatever value was set last.
     */
    private String quality = " \"best\" ";
    /**
     * Extra youtube-dl options, empty unless the subtitle box is checked.
     */
    private String subtitle = "";

    /**
     * Only downloadWithLink puts this into its command; the list and series modes leave it out.
     */
    private String playlist = " --no-playlist ";

    Thread urlcollect;
    /**
     * Loop counter of the downloadUrls collector, held as a field rather than a local.
     */
    int i = 1;

    /**
     * Filled by a collector thread and read by a download thread, both under the controller's
     * monitor. listurlcollect may add null entries.
     */
    List<String> urls = new ArrayList<>();
    @FXML
    private TextField txfurl;

    /**
     * Cookies option with a trailing space, ready to splice into a command; empty until a cookies
     * file is known.
     */
    static String textcookies = "";
    /**
     * Read only by updatelocation to refresh the labels.
     */
    static File cookieslocation;

    static File savetolocation;

    static File cookies = null;

    @FXML
    Label lblsavetolocation;
    @FXML
    Label lblcookieslocation;
    @FXML
    private CheckBox chkplaylist;
    @FXML
    private Button btncookies;
    @FXML
    private Button btnsaveto;
    @FXML
    private Hyperlink lbldeveloper;

    /**
     * Disables Cancel because nothing is running yet. Shows any folder or cookies file already
     * held in the statics, and wires the check boxes to rewrite the playlist and subtitle fields.
     */
    public void initialize(URL url, ResourceBundle rb) {
        btnCancel.setDisable(true);
        // The position of each item gives the index that the download handlers map to a format: 1
        // to 720, 2 to 480, 3 to 360 pixels high, and 0 keeps the current quality.
        ObservableList<String> list = FXCollections.observableArrayList("Best Quality", "720px", "480px", "360px");
        cmbquality.setItems(list);
        cmbquality.setEditable(false);

        if (save != null) {
            lblsavetolocation.setText(save.getAbsolutePath());
        }
        if (cookies != null) {
            lblcookieslocation.setText(cookies.getAbsolutePath());
            // Rebuilds the cookies option so a file that was loaded before this controller existed
            // takes effect without being picked again.
            textcookies = "--cookies \"" + cookies.getAbsolutePath() + "\" ";
        }
        chkplaylist.setOnAction((ae) -> {
            if (chkplaylist.isSelected()) {
                playlist = " --yes-playlist ";
            } else {
                playlist = " --no-playlist ";
            }
        });

        chksub.setOnAction((ae) -> {
            if (chksub.isSelected()) {
                // Asks for English variants and Japanese, both written and automatic, preferring
                // ass, then srt, then any format.
                subtitle = "  --write-subs --write-auto-subs --sub-langs en.*,ja --sub-format \"ass/srt/best\"   ";

            } else {
                subtitle = "";
            }

        });

        // Opens the developer page on its own thread, so the desktop browse call does not block
        // the FX thread; failures are only logged.
        lbldeveloper.setOnAction((e) -> {

            try {
                Thread td = new Thread(() -> {
                    try {
                        Desktop.getDesktop().browse(new java.net.URL("https://www.developer.example/").toURI());
                    } catch (Exception ex) {
                        java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    }

                });
                td.start();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });
    }

    /**
     * Picks a mode from the URL field. Any text there downloads that single link. Otherwise the
     * name, from and to fields drive a series of searches. Both modes ask for a folder when save
     * is null and stop if the chooser is dismissed.
     */
    @FXML
    private void handleDownload(ActionEvent event) {

        String url = txfurl.getText();

        if (cookies != null) {
            textcookies = "--cookies \"" + cookies.getAbsolutePath() + "\" ";
        }

        // A one-character entry counts as empty. For example "x" has length 1, so it falls through
        // to series mode, which then needs the three range fields.
        if (url.length() > 1) {

            // The first download with no folder asks for one. The chosen path is also written to
            // savetofile, so it can be restored as save later.
            if (save == null) {
                DirectoryChooser dir = new DirectoryChooser();
                dir.setInitialDirectory(new File(System.getProperty("user.home")));
                save = dir.showDialog(txfend.getScene().getWindow());
                if (save == null) {
                    return;
                }

                Platform.runLater(() -> {
                    lblsavetolocation.setText(save.getAbsolutePath());

                });

                // Deleting and then recreating the file leaves it holding only the new path.
                if (ZalviDex.savetofile.exists()) {
                    ZalviDex.savetofile.delete();
                }
                try {
                    ZalviDex.savetofile.createNewFile();
                    BufferedWriter bw = new BufferedWriter(new FileWriter(ZalviDex.savetofile));
                    bw.write(save.getAbsolutePath());
                    bw.flush();
                    bw.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }
            }
            // Runs on every download, so a change to the combo takes effect without restarting.
            if (cmbquality.getSelectionModel().getSelectedIndex() == 1) {
                quality = " \"bestvideo[height<=720][ext=mp4]+bestaudio[ext=m4a]/best[height<=720]\" ";
            } else if (cmbquality.getSelectionModel().getSelectedIndex() == 2) {
                quality = " \"bestvideo[height<=480][ext=mp4]+bestaudio[ext=m4a]/best[height<=480]\" ";
            } else if (cmbquality.getSelectionModel().getSelectedIndex() == 3) {
                quality = "\" bestvideo[height<=360][ext=mp4]+bestaudio[ext=m4a]/best[height<=360]\" ";
            }

            downloadWithLink(url);

        } else {
            // checkInput also fills start and end, which downloadUrls uses below.
            boolean status = checkInput();

            if (!status) {
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setHeaderText(null);
                a.setTitle("Error ");
                Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image("zalvidex/image/downloadlogo.png"));
                a.setContentText("Check All Input fields again. All fileds must be filled and From value must be less than To value.");

                a.showAndWait();

            } else {
                if (save == null) {
                    DirectoryChooser dir = new DirectoryChooser();
                    dir.setInitialDirectory(new File(System.getProperty("user.home")));
                    save = dir.showDialog(txfend.getScene().getWindow());
                    if (save == null) {
                        return;
                    }

                    Platform.runLater(() -> {
                        lblsavetolocation.setText(save.getAbsolutePath());

                    });

                    if (ZalviDex.savetofile.exists()) {
                        ZalviDex.savetofile.delete();
                    }
                    try {
                        ZalviDex.savetofile.createNewFile();
                        BufferedWriter bw = new BufferedWriter(new FileWriter(ZalviDex.savetofile));
                        bw.write(save.getAbsolutePath());
                        bw.flush();
                        bw.close();
                    } catch (IOException ex) {
                        java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    }
                }

                // showAndWait blocks here until the alert is dismissed, so the searches start only
                // after that.
                Alert a = new Alert(Alert.AlertType.INFORMATION);
                a.setHeaderText(null);
                a.setTitle("Download Started.... ");
                Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image("zalvidex/image/downloadlogo.png"));
                a.setContentText("Your Download is started and you can check the details below....");

                a.showAndWait();
                if (cmbquality.getSelectionModel().getSelectedIndex() == 1) {
                    quality = " \"bestvideo[height<=720][ext=mp4]+bestaudio[ext=m4a]/best[height<=720]\" ";
                } else if (cmbquality.getSelectionModel().getSelectedIndex() == 2) {
                    quality = " \"bestvideo[height<=480][ext=mp4]+bestaudio[ext=m4a]/best[height<=480]\" ";
                } else if (cmbquality.getSelectionModel().getSelectedIndex() == 3) {
                    quality = "\" bestvideo[height<=360][ext=mp4]+bestaudio[ext=m4a]/best[height<=360]\" ";
                }

                // The collector is created first and clears urls and exitloop. The download thread
                // made next therefore waits on fresh state, not on what an earlier run left
                // behind.
                downloadUrls(start, end, txfname.getText());

                downloadProcess();
            }
        }

    }

    /**
     * Acts only when the "Yes" button is chosen; any other result leaves the running threads
     * alone.
     */
    @FXML
    private void handleCancelOperation(ActionEvent event
    ) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("zalvidex/image/downloadlogo.png"));
        alert.setHeaderText(null);
        alert.setContentText("Are you sure you want to cancel downloading?");

        ButtonType stopdownload = new ButtonType("Yes, Cancel Download");
        ButtonType cancel = new ButtonType("No, Continue Download", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(stopdownload, cancel);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == stopdownload) {
            // Emptying urls makes the download loop's size check fail. The threads are stopped
            // before the process, if one has started, is destroyed, so closing its output cannot
            // let the thread reach its own toggleButtons.
            urls.clear();
            // Restores the controls here, because the stopped download thread never reaches its
            // own toggleButtons call.
            toggleButtons();
            t.stop();
            // urlcollect stays null until a series or list download has run, and p stays null
            // until a process has started.
            if (urlcollect != null) {
                urlcollect.stop();
            }
            if (p != null) {
                p.destroy();
            }
            // Clears the fields and the log once everything is stopped.
            handleClearOperation(event);
        }
    }

    /**
     * Returns true only if all three fields are non-empty, both numbers parse and from is not
     * greater than to. For example "3" and "5" pass, "5" and "3" fail, and "a" fails. Equal values
     * pass and give a single search.
     */
    public boolean checkInput() {
        txaCmd.setWrapText(true);

        if (!txfname.getText().isEmpty()
                && !txfstart.getText().isEmpty()
                && !txfend.getText().isEmpty()) {

            try {
                start = Integer.parseInt(txfstart.getText());
                end = Integer.parseInt(txfend.getText());
            } catch (Exception e) {
                return false;
            }

            if (start <= end) {
                return true;

            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Searches for name followed by each number in the range with no space between them, so name
     * "show" from 3 to 4 gives queries "show3" and "show4". Each search keeps only the first video
     * link found on the results page.
     */
    public void downloadUrls(int start, int end, String name) {
        // Cleared and marked unfinished here, before either thread starts, so the download thread
        // never sees the links or the end of an earlier collection.
        urls.clear();
        exitloop = false;
        urlcollect = new Thread(() -> {

            try {

                String url = youtube + "results";

                // The monitor is held for the whole loop and notifyAll runs only in finally.
                // Downloads therefore begin only after every number in the range has been
                // searched.
                synchronized (this) {

                    for (i = start; i <= end; i++) {
                        // The runLater lambdas run later, so they take the number from a local.
                        int number = i;
                        Platform.runLater(() -> {

                            txaCmd.appendText("Link No. " + number + " Processing Start.");

                        });

                        Document webpage = null;

                        // A network or HTTP error throws out of the loop to the catch below. The
                        // remaining numbers are not searched, but the finally still wakes the
                        // download thread.
                        webpage = Jsoup.connect(url).data("search_query", name + i).userAgent("Mozilla/5.0").get();

                        if (webpage != null && webpage.outerHtml().contains("watch?v=")) {

                            // first video link in the search results
                            int index = webpage.outerHtml().indexOf("watch?v=");
                            // Takes 19 characters from the match: the 8 of "watch?v=" and the 11
                            // that follow.
                            String substring = webpage.outerHtml().substring(index, index + 19);

                            urls.add(youtube + substring);

                            Platform.runLater(() -> {
                                txaCmd.appendText("\nLink No. " + number + " Processing Finished Successfully.\n");
                            });

                        } else {

                            // Nothing is added for this number, so urls can end up shorter than
                            // the range.
                            Platform.runLater(() -> {
                                new Alert(Alert.AlertType.ERROR, "Error on catching link").showAndWait();
                            });

                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // wakes the download thread waiting for links, also when a search failed
                synchronized (this) {
                    exitloop = true;
                    notifyAll();
                }
            }
        });

        if (!urlcollect.isAlive()) {
            urlcollect.start();
        }

    }

    /**
     * Disables the controls, then downloads each collected link in turn on a new thread, holding
     * the monitor throughout.
     */
    public void downloadProcess() {

        toggleButtons();
        t = new Thread(() -> {

            synchronized (this) {

                try {
                    // wait releases the monitor so the collector can run. The loop re-checks
                    // because being woken does not by itself mean links were added; it ends
                    // without links once the collector has finished and found none.
                    while (urls.isEmpty() && !exitloop) {
                        wait();
                    }

                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }

                // Links run one after another; the next process starts only after the previous one
                // has closed its output.
                for (int i = 0; i < urls.size(); i++) {

                    if (SystemUtils.IS_OS_LINUX) {
                        // Runs the bundled python3 on the bundled youtube-dl script through bash
                        // -c as a single command string. The link is quoted by shellArgument, and
                        // each file is named after its title and extension inside save.
                        String[] arr = new String[]{"/bin/bash", "-c", ZalviDex.appHomedir + "/python3 " + ZalviDex.appHomedir + "/youtube-dl" + subtitle + " --verbose -f " + quality + "-o \"" + save.getAbsolutePath() + "/%(title)s.%(ext)s\" --merge-output-format mp4  --throttled-rate 100K  " + textcookies + shellArgument(urls.get(i))};

                        try {

                            ProcessBuilder builder = new ProcessBuilder(arr);

                            // Merging stderr into stdout lets one reader show all output, and
                            // keeps the process from stalling on an unread error stream.
                            builder.redirectErrorStream(true);

                            p = builder.start();

                            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

                            // readLine returns null once the process closes its output, normally
                            // when it exits.
                            while ((line = r.readLine()) != null) {

                                // The text area may only be changed on the FX thread; the lambda
                                // runs later, so it takes the line from a local.
                                String text = line;
                                Platform.runLater(() -> {
                                    txaCmd.appendText("\n" + text);
                                });

                            }

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }

                    // A separate check rather than an else; on any other system no command runs
                    // and the loop ends at once.
                    if (SystemUtils.IS_OS_WINDOWS) {
                        try {

                            String[] arr = new String[]{"cmd.exe", "/c", " \"" + ZalviDex.appHomedir + "\\youtube-dl.exe\"" + subtitle + "  --verbose -f " + quality + " -o \"" + save.getAbsolutePath() + "\\%(title)s.%(ext)s\" --merge-output-format mp4  --throttled-rate 100K " + textcookies + shellArgument(urls.get(i))};

                            ProcessBuilder builder = new ProcessBuilder(arr);

                            builder.redirectErrorStream(true);

                            p = builder.start();

                            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

                            while ((line = r.readLine()) != null) {
                                String text = line;
                                Platform.runLater(() -> {
                                    txaCmd.appendText("\n" + text);

                                });

                            }

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }

                // Re-enables the controls after the last link has finished.
                toggleButtons();

            }

        });

        if (!t.isAlive()) {
            t.start();

        }

    }

    /**
     * Empties the inputs and the log and returns focus to the name field. Threads, urls and save
     * are left untouched.
     */
    @FXML
    private void handleClearOperation(ActionEvent event
    ) {
        txfname.setText("");
        txfstart.setText("");
        txfend.setText("");
        txaCmd.setText("");
        txfname.requestFocus();
        txfurl.setText("");
    }

    /**
     * Inverts each control's disabled state rather than setting it, so two calls in a row restore
     * the starting state. The Clear button is not included.
     */
    public void toggleButtons() {
        btnDownload.setDisable(!btnDownload.isDisable());
        btnCancel.setDisable(!btnCancel.isDisable());
        cmbquality.setDisable(!cmbquality.isDisable());
        chksub.setDisable(!chksub.isDisable());
        btnsaveto.setDisable(!btnsaveto.isDisable());
        btncookies.setDisable(!btncookies.isDisable());
        chkplaylist.setDisable(!chkplaylist.isDisable());
    }

    /**
     * Quotes one value as a single argument for the shell in use. On Linux it wraps the value in
     * single quotes and turns each ' into '\'' (close, escaped quote, reopen), so it's becomes
     * 'it'\''s'. On Windows it wraps the value in double quotes and turns each inner " into %22,
     * so a"b becomes "a%22b".
     */
    private static String shellArgument(String value) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "\"" + value.replace("\"", "%22") + "\"";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Reads list.txt from the working directory and adds "to" more rounds of following episodes,
     * then runs the list collector and downloader. No folder chooser is shown here, because
     * downloadwithlist picks its own folders.
     */
    @FXML
    private void handleInputDownload(ActionEvent event
    ) {

        BufferedReader br = null;
        if (cmbquality.getSelectionModel().getSelectedIndex() == 1) {
            quality = " \"bestvideo[height<=720][ext=mp4]+bestaudio[ext=m4a]/best[height<=720]\" ";
        } else if (cmbquality.getSelectionModel().getSelectedIndex() == 2) {
            quality = " \"bestvideo[height<=480][ext=mp4]+bestaudio[ext=m4a]/best[height<=480]\" ";
        } else if (cmbquality.getSelectionModel().getSelectedIndex() == 3) {
            quality = "\" bestvideo[height<=360][ext=mp4]+bestaudio[ext=m4a]/best[height<=360]\" ";
        }

        try {
            File f = new File(System.getProperty("user.dir") + File.separator + "list.txt");

            // A blank or non-numeric value in the to field throws here before the file is opened,
            // and the exception is logged, so nothing starts.
            int end = Integer.parseInt(txfend.getText());

            br = new BufferedReader(new FileReader(f));
            String line = null;

            ArrayList<String> list = new ArrayList<>();

            while ((line = br.readLine()) != null) {

                list.add(line);

            }

            // Taken before the rounds are appended, so it is the original line count that
            // downloadwithlist uses to group links into folders. Example: lines "show:4" and
            // "other:1" with to = 2 give show:4, other:1, show:5, other:2, show:6, other:3, with
            // sizeoflist 2.
            sizeoflist = list.size();

            // each line is "name:episode"; queue the following episodes as well
            for (int round = 0; round < end; round++) {

                // Reopens the file so each round reads it from the first line again.
                br.close();
                br = new BufferedReader(new FileReader(f));
                while ((line = br.readLine()) != null) {

                    String[] arr = line.split(":");

                    // A line without ':' or with a non-numeric episode throws, and the whole
                    // request is abandoned before any search. This check is skipped when to is 0.
                    int episode = Integer.parseInt(arr[1]);
                    episode = episode + round + 1;
                    list.add(arr[0] + ":" + episode);

                }

            }

            // Same order as series mode: the collector resets urls and exitloop before the
            // download thread exists.
            listurlcollect(list);

            downloadwithlist(list);

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

        }

    }

    /**
     * Like downloadUrls, except the search query is each list entry as it stands, such as
     * "show:5". A missing link is retried, and a failure still keeps its place in urls as null.
     */
    void listurlcollect(List<String> listarr) {
        urls.clear();
        exitloop = false;
        urlcollect = new Thread(() -> {

            try {

                String url = youtube + "results";

                synchronized (this) {

                    for (String s : listarr) {
                        Platform.runLater(() -> {

                            txaCmd.appendText("Link No. " + s + " Processing Start.");

                        });

                        Document webpage = null;

                        webpage = Jsoup.connect(url).data("search_query", s).userAgent("Mozilla/5.0").get();

                        if (webpage != null) {

                            int index = webpage.outerHtml().indexOf("watch?v=");
                            int tries = 1;

                            // retry the search, five tries in all, until a video link shows up
                            while (index == -1 && tries++ < 5) {

                                webpage = Jsoup.connect(url).data("search_query", s).userAgent("Mozilla/5.0").get();

                                if (webpage != null) {
                                    index = webpage.outerHtml().indexOf("watch?v=");

                                    // Waits three seconds after each retry, and again after every
                                    // entry, which spaces the searches out.
                                    Thread.sleep(3000);

                                } 
                            }
                            Thread.sleep(3000);
                            if (index == -1) {
                                // no link: the entry keeps its place, so later rounds keep their
                                // folders, and downloadwithlist skips it
                                urls.add(null);
                                Platform.runLater(() -> {
                                    new Alert(Alert.AlertType.ERROR, "Error on catching link").showAndWait();
                                });
                                continue;
                            }
                            // Same 19 characters as in downloadUrls: "watch?v=" and the 11 that
                            // follow.
                            String substring = webpage.outerHtml().substring(index, index + 19);

                            urls.add(youtube + substring);

                            Platform.runLater(() -> {
                                txaCmd.appendText("\nLink No. " + s + " Processing Finished Successfully.\n");
                            });

                        } else {

                            new Alert(Alert.AlertType.ERROR, "Error on catching link").showAndWait();

                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Wakes the waiting download thread even if a search threw part way through.
                synchronized (this) {
                    exitloop = true;
                    notifyAll();
                }
            }
        });

        if (!urlcollect.isAlive()) {
            urlcollect.start();
        }

    }

    /**
     * Waits for the collector like downloadProcess, then downloads into numbered folders under the
     * working directory. With sizeoflist 2, indexes 0 and 1 go to folder 1, 2 and 3 to folder 2,
     * and 4 and 5 to folder 3.
     */
    void downloadwithlist(List<String> listarr) {

        toggleButtons();
        t = new Thread(() -> {

            synchronized (this) {

                try {
                    while (urls.isEmpty() && !exitloop) {
                        wait();
                    }
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }

                int folder = 1;

                // This overwrites the static save. A later download in the other modes then uses
                // the last numbered folder instead of asking for one.
                save = new File(System.getProperty("user.dir") + File.separator + folder);
                if (!save.exists()) {
                    save.mkdirs();
                }
                for (int i = 0; i < urls.size(); i++) {

                    // a new numbered folder for every round through the list
                    if (i % sizeoflist == 0 && i > 0) {

                        folder++;

                        save = new File(System.getProperty("user.dir") + File.separator + folder);

                        if (!save.exists()) {
                            save.mkdirs();
                        }

                    }
                    if (urls.get(i) == null) {
                        continue;
                    }

                    if (SystemUtils.IS_OS_LINUX) {
                        // Unlike the other modes, this command sets no merge format and no rate
                        // option.
                        String[] arr = new String[]{"/bin/bash", "-c", ZalviDex.appHomedir + "/python3 " + ZalviDex.appHomedir.getAbsolutePath() + "/youtube-dl" + subtitle + " --verbose -f " + quality + "-o \"" + save.getAbsolutePath() + "/%(title)s.%(ext)s\" " + textcookies + shellArgument(urls.get(i))};

                        try {

                            ProcessBuilder builder = new ProcessBuilder(arr);

                            builder.redirectErrorStream(true);

                            p = builder.start();

                            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

                            while ((line = r.readLine()) != null) {

                                String text = line;
                                Platform.runLater(() -> {
                                    txaCmd.appendText("\n" + text);
                                });

                            }

                            try {
                                // Pauses three seconds between downloads on Linux only; the
                                // Windows branch goes straight on to the next link.
                                Thread.sleep(3000);
                            } catch (InterruptedException ex) {
                                java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                            }

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }

                    if (SystemUtils.IS_OS_WINDOWS) {
                        try {
                            // Runs youtube-dl from the app home directory directly under cmd /c,
                            // without python.
                            String[] arr = new String[]{"cmd.exe", "/c", ZalviDex.appHomedir.getAbsolutePath() + "/youtube-dl" + subtitle + "  --verbose -f " + quality + " -o \"" + save.getAbsolutePath() + "\\%(title)s.%(ext)s\" " + textcookies + shellArgument(urls.get(i))};

                            ProcessBuilder builder = new ProcessBuilder(arr);

                            builder.redirectErrorStream(true);

                            p = builder.start();

                            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

                            while ((line = r.readLine()) != null) {
                                String text = line;
                                Platform.runLater(() -> {
                                    txaCmd.appendText("\n" + text);

                                });

                            }

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }

                // Re-enables the controls once every entry has been handled or skipped.
                toggleButtons();

            }

        });

        if (!t.isAlive()) {
            t.start();

        }

    }

    /**
     * Downloads one link on its own thread with no collector, no waiting and no monitor. It is the
     * only mode that adds the playlist option, so one process may fetch many files.
     */
    private void downloadWithLink(String url) {

        toggleButtons();
        t = new Thread(() -> {

            if (SystemUtils.IS_OS_LINUX) {
                String[] arr = new String[]{"/bin/bash", "-c", ZalviDex.appHomedir + "/python3 " + ZalviDex.appHomedir + "/youtube-dl" + subtitle + playlist + " --verbose -f " + quality + "-o \"" + save.getAbsolutePath() + "/%(title)s.%(ext)s\" --merge-output-format mp4   --throttled-rate 100K " + textcookies + shellArgument(url)};

                try {

                    ProcessBuilder builder = new ProcessBuilder(arr);

                    builder.redirectErrorStream(true);

                    p = builder.start();

                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while ((line = r.readLine()) != null) {
                        String text = line;
                        Platform.runLater(() -> {
                            txaCmd.appendText("\n" + text);
                        });

                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

            if (SystemUtils.IS_OS_WINDOWS) {
                try {
                    String[] arr = new String[]{"cmd.exe", "/c", " \"" + ZalviDex.appHomedir + "\\youtube-dl\"" + subtitle + playlist + "  --verbose -f " + quality + " -o \"" + save.getAbsolutePath() + "\\%(title)s.%(ext)s\" --merge-output-format mp4  --throttled-rate 100K  " + textcookies + shellArgument(url)};

                    ProcessBuilder builder = new ProcessBuilder(arr);

                    builder.redirectErrorStream(true);

                    p = builder.start();

                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while ((line = r.readLine()) != null) {
                        String text = line;
                        Platform.runLater(() -> {
                            txaCmd.appendText("\n" + text);

                        });
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // Reached after the output ends or after an IOException, since both branches catch it,
            // so the controls are always restored.
            toggleButtons();

        });

        if (!t.isAlive()) {
            t.start();

        }

    }

    /**
     * Accepts only an existing file that is not a directory. Its path becomes the cookies option
     * and is saved to cookiesfile. Dismissing the chooser sets cookies to null and shows the
     * error, while textcookies keeps any earlier value, since it is assigned only on success.
     */
    @FXML
    private void setCookiesLocation(ActionEvent event
    ) {

        FileChooser dir = new FileChooser();
        dir.setInitialDirectory(new File(System.getProperty("user.home")));

        cookies = dir.showOpenDialog(txfend.getScene().getWindow());

        if (cookies != null && cookies.exists() && !cookies.isDirectory()) {

            // Set straight away so the next download uses it. handleDownload also rebuilds it from
            // cookies before each run.
            textcookies = "--cookies \"" + cookies.getAbsolutePath() + "\" ";
            lblcookieslocation.setText(cookies.getAbsolutePath());

            try {
                if (ZalviDex.cookiesfile.exists()) {
                    ZalviDex.cookiesfile.delete();
                }
                ZalviDex.cookiesfile.createNewFile();
                BufferedWriter bw = new BufferedWriter(new FileWriter(ZalviDex.cookiesfile));

                bw.write(cookies.getAbsolutePath());

                bw.flush();
                bw.close();

            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

            Alert a = new Alert(Alert.AlertType.INFORMATION);
            a.setHeaderText(null);
            a.setTitle("Success");
            Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image("zalvidex/image/downloadlogo.png"));
            a.setContentText("Cookies File imported successfully!");
            a.showAndWait();
        } else {

            Alert a = new Alert(Alert.AlertType.ERROR);
            a.setHeaderText(null);
            a.setTitle("Error ");
            Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image("zalvidex/image/downloadlogo.png"));
            a.setContentText("Cookies file input failed!\n Try again....");
            a.showAndWait();
        }

    }

    /**
     * Opens the usage guide in the app home directory on a background thread, so the desktop call
     * does not block the FX thread. If the guide is not there, it is first copied out of the
     * bundled resources, replacing any file with that name.
     */
    @FXML
    private void handleHelpOperation(ActionEvent event
    ) {
        File helpfile = new File(ZalviDex.appHomedir, "Youtube Serial Downloader Usage Guide.pdf");

        try {

            if (helpfile.exists()) {

                try {

                    Thread t = new Thread(() -> {

                        try {
                            Desktop.getDesktop().open(helpfile);

                        } catch (IOException ex) {
                            java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                        }

                    });
                    t.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                
                // extract the bundled guide first, then open it
                Thread t = new Thread(() -> {
                    try {
                        InputStream in = ZalviDex.class.getResourceAsStream("/libs/Youtube Serial Downloader Usage Guide.pdf");

                        Files.copy(in, helpfile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                        Desktop.getDesktop().open(helpfile);
                    } catch (IOException ex1) {
                        java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex1);
                    }
                });

                t.start();

            }

        } catch (Exception ex) {

            java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);

        }

    }

    /**
     * Stores the chosen folder in save and writes its path to savetofile; dismissing the chooser
     * changes nothing.
     */
    @FXML
    private void handleSaveToOperation(ActionEvent event
    ) {
        // The Save To button is disabled while a download runs, so save cannot change while a
        // command is being built.
        DirectoryChooser dir = new DirectoryChooser();
        dir.setInitialDirectory(new File(System.getProperty("user.home")));
        // a dismissed chooser keeps the folder already set
        File chosen = dir.showDialog(txfend.getScene().getWindow());
        if (chosen == null) {
            return;
        }
        save = chosen;

        lblsavetolocation.setText(save.getAbsolutePath());

        // Delete then create, as in handleDownload, so the file holds only the newly chosen path.
        if (ZalviDex.savetofile.exists()) {
            ZalviDex.savetofile.delete();
        }
        try {
            ZalviDex.savetofile.createNewFile();
            BufferedWriter bw = new BufferedWriter(new FileWriter(ZalviDex.savetofile));
            bw.write(save.getAbsolutePath());
            bw.flush();
            bw.close();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

    }

    /**
     * Waits six seconds on a background thread, then updates the labels on the FX thread from
     * savetolocation and cookieslocation. Each label is updated only when save or cookies,
     * respectively, is non-null.
     */
    void updatelocation() {
        Thread t2 = new Thread(() -> {
            try {
                Thread.sleep(6000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(FXMLDocumentController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

            Platform.runLater(() -> {
                if (save != null) {
                    lblsavetolocation.setText(savetolocation.getAbsolutePath());
                }
                if (cookies != null) {
                    lblcookieslocation.setText(cookieslocation.getAbsolutePath());
                }
            });

        });

        if (!t2.isAlive()) {
            t2.start();
        }

    }

}
