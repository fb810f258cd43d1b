package app.core.utilities;

import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The settings, kept in settings.properties in the data folder: the system property app.dataFolder, else the folder
 * .app in the user's home. A missing file is written with the defaults.
 */
public class Pref {

    // Singleton
    private static Pref instance = null;

    private final File dataFolder;
    private final File settingsFile;
    private final Properties settings = new Properties();

    private Pref() {
        dataFolder = new File(System.getProperty("app.dataFolder", System.getProperty("user.home") + File.separator + ".app"));
        settingsFile = new File(dataFolder, "settings.properties");
        settings.setProperty("portWifi", "24100");
        settings.setProperty("portOldApp", "24101");
        settings.setProperty("listenAddress", "0.0.0.0");
        settings.setProperty("securedClientConnection", "false");
        if (settingsFile.isFile()) {
            try (Reader reader = Files.newBufferedReader(settingsFile.toPath())) {
                settings.load(reader);
            } catch (IOException e) {
                Logger.get().logError("Settings", "Could not read " + settingsFile + ": " + e.getMessage());
            }
        } else {
            save();
        }
    }

    public static synchronized Pref get() {
        if (instance == null) {
            instance = new Pref();
        }
        return instance;
    }

    private synchronized void save() {
        dataFolder.mkdirs();
        try (Writer writer = Files.newBufferedWriter(settingsFile.toPath())) {
            settings.store(writer, null);
        } catch (IOException e) {
            Logger.get().logError("Settings", "Could not write " + settingsFile + ": " + e.getMessage());
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** The port devices connect to, and the port an old app is sent its warning on. */
    public int getPortWifi() {
        return Integer.parseInt(settings.getProperty("portWifi"));
    }

    /** The port old apps, and a second start of the program, connect to. */
    public int getPortOldApp() {
        return Integer.parseInt(settings.getProperty("portOldApp"));
    }

    /** The address both ports listen on: 0.0.0.0 for every network, 127.0.0.1 for this machine alone. */
    public InetAddress getListenAddress() throws UnknownHostException {
        return InetAddress.getByName(settings.getProperty("listenAddress"));
    }

    public boolean isSecuredClientConnection() {
        return Boolean.parseBoolean(settings.getProperty("securedClientConnection"));
    }

    public synchronized void addAllowedAppId(String deviceName, String secureCode) {
        settings.setProperty("allowedAppId." + deviceName, secureCode);
        save();
    }

    public synchronized boolean isAllowedAppId(String deviceName, String secureCode) {
        return secureCode.equals(settings.getProperty("allowedAppId." + deviceName));
    }
}
