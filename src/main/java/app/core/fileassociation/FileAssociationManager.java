package app.core.fileassociation;

import app.core.logging.Logger;
import app.core.pages.PageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/** The page files handed to the program, waiting to be imported into the pages folder. */
public class FileAssociationManager {

    // Singleton
    private static final FileAssociationManager instance = new FileAssociationManager();

    private final List<File> files = new CopyOnWriteArrayList<>();

    private FileAssociationManager() {}

    public static FileAssociationManager get() {
        return instance;
    }

    /** Lists the file when it is an existing page file (*.json). */
    public boolean processFile(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.getName().endsWith(".json")) {
            return false;
        }
        files.add(file);
        return true;
    }

    public List<File> getFiles() {
        return files;
    }

    /** Names the listed files; on OK they are copied into the pages folder. Either way the list is emptied. */
    public void showStartupImportPopup() {
        StringBuilder names = new StringBuilder("Import these pages?");
        for (File file : files) {
            names.append("\n").append(file.getName());
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, names.toString());
        alert.setHeaderText("Import pages");
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            for (File file : files) {
                try {
                    File pagesFolder = PageManager.get().getPagesFolder();
                    pagesFolder.mkdirs();
                    Files.copy(file.toPath(), new File(pagesFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    PageManager.get().loadPage("/" + file.getName());
                    Logger.get().log("System", "Imported page " + file);
                } catch (IOException e) {
                    Logger.get().logError("System", "Could not import page " + file + ": " + e.getMessage());
                }
            }
        }
        files.clear();
    }
}
