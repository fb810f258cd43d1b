package app.core.connection.multiv2;

import app.core.connection.Communication;
import app.core.logging.Logger;
import app.core.objects.Message;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * One device on its socket. Its first line is {"deviceName": NAME, "pro": true|false, "secureCode": CODE}; then every
 * line is a Message, and a non-empty answer is written back as a line.
 */
public class MobileConnection {

    private final BufferedReader reader;
    private final PrintWriter writer;
    private final String instanceName;
    private final String secureCode;
    private final boolean pro;

    private String currentPagePath = "/main.json";
    private final LinkedList<String> history = new LinkedList<>();

    /** Reads the device's first line. */
    public MobileConnection(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        String hello = reader.readLine();
        if (hello == null) {
            throw new IOException("closed before its first line");
        }
        JSONObject json = new JSONObject(hello);
        instanceName = json.getString("deviceName");
        pro = json.optBoolean("pro");
        secureCode = json.optString("secureCode");
    }

    /** Hands every line to Communication until the device closes the socket. */
    void handleMessages() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            String answer = Communication.processRequest(Message.fromJsonString(line), this);
            if (!answer.isEmpty()) {
                send(answer);
            }
        }
    }

    private synchronized void send(String line) {
        writer.println(line);
        writer.flush();
    }

    public String getInstanceName() {
        return instanceName;
    }

    String getSecureCode() {
        return secureCode;
    }

    public boolean hasPro() {
        return pro;
    }

    public synchronized void setCurrentPagePath(String path) {
        currentPagePath = path;
    }

    /** The page the device shows: the main page before any other. */
    public synchronized TemplatePage getCurrentPage() {
        return PageManager.get().getPage(currentPagePath);
    }

    /** The last page left, or null when there is none. */
    public synchronized String popPageFromHistory() {
        return history.pollLast();
    }

    /**
     * Shows the page on the device. The page left goes onto the history, which keeps every page with pro and only the
     * last two, the free pages, without.
     */
    public synchronized void openPageOnMobile(TemplatePage page) {
        if (!page.getPath().equals(currentPagePath)) {
            history.add(currentPagePath);
            while (!pro && history.size() > 2) {
                history.removeFirst();
            }
            currentPagePath = page.getPath();
        }
        JSONObject json = new JSONObject();
        json.put("COMMUNICATION_RESULT_PAGE", page.toJsonForMobile().toString());
        json.put("pageReset", 0);
        send(json.toString());
    }

    public void refreshPageOnMobile(Message message) {
        TemplatePage page = getCurrentPage();
        if (page != null) {
            openPageOnMobile(page);
        }
    }

    /** Sends the file imageName of the folder images/, scaled to x by y when both are above 0, as a PNG. */
    public void sendBestImage(int x, int y, String imageName) {
        File file = new File(Pref.get().getDataFolder(), "images" + File.separator + imageName);
        try {
            BufferedImage image = ImageIO.read(file);
            if (x > 0 && y > 0) {
                BufferedImage scaled = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, x, y, null);
                g.dispose();
                image = scaled;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            JSONObject json = new JSONObject();
            json.put("COMMUNICATION_RESULT_IMAGE_NAME", imageName);
            json.put("COMMUNICATION_RESULT_IMAGE", Base64.getEncoder().encodeToString(png.toByteArray()));
            send(json.toString());
        } catch (Exception e) {
            Logger.get().logError("Connection", "Could not send image " + file + ": " + e.getMessage());
        }
    }
}
