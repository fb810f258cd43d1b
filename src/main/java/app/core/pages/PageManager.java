package app.core.pages;

import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.utilities.Pref;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The pages are the *.json files in the folder pages/ of the data folder, each named by its path below that folder
 * with a leading '/': "/main.json" is the main page.
 */
public class PageManager {

    // Singleton
    private static final PageManager instance = new PageManager();

    private final Map<String, TemplatePage> pages = new ConcurrentHashMap<>();

    private PageManager() {}

    public static PageManager get() {
        return instance;
    }

    public File getPagesFolder() {
        return new File(Pref.get().getDataFolder(), "pages");
    }

    /** The page, kept once read, or null. */
    public TemplatePage getPage(String path) {
        TemplatePage page = pages.get(path);
        return page != null ? page : loadPage(path);
    }

    /** Reads the page from its file again; null when there is none. */
    public TemplatePage loadPage(String path) {
        File file = new File(getPagesFolder(), path);
        if (!path.endsWith(".json") || !file.isFile()) {
            Logger.get().logError("Pages", "No page " + path);
            return null;
        }
        try {
            TemplatePage page = new TemplatePage(path, new JSONObject(Files.readString(file.toPath())));
            pages.put(path, page);
            return page;
        } catch (Exception e) {
            Logger.get().logError("Pages", "Could not read page " + path + ": " + e.getMessage());
            return null;
        }
    }
}
