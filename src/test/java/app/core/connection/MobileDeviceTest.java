/*
 * Runs the connection server against four generated pages and talks to it through
 * TestSupport.Device sockets. The tests cover page requests, button actions, page history, sending
 * a page to another device, slider state, image scaling and bad input. The next buttons chain the
 * pages into a ring, main → p1 → p2 → p3 → main, so any number of presses lands on a known page.
 * Each device starts on main. Answers arrive as lines, and a missing answer shows up as a
 * SocketTimeoutException after Device's five-second timeout.
 */
package app.core.connection;

import static app.TestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.TestSupport;
import app.TestSupport.Device;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.objects.LocalStates;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobileDeviceTest {

    /**
     * Page names in ring order; the next button of PAGES[i] leads to PAGES[i + 1].
     */
    private static final String[] PAGES = {"main", "p1", "p2", "p3"};

    /** Each page: "next" goes to the following page (a version 23 path), "back" to the previous one, "other" sends
     * /p3.json to the device "tablet"; one slider. */
    @BeforeAll
    static void start() throws Exception {
        File data = TestSupport.dataFolder();
        new File(data, "pages").mkdirs();
        for (int i = 0; i < PAGES.length; i++) {
            // The modulo wraps the last page: for i = 3, (3 + 1) % 4 = 0, so next is "main".
            String next = PAGES[(i + 1) % PAGES.length];
            // Single quotes are turned into double quotes after building. The four backslashes in
            // the source are two in the string, which JSON reads as one, so the stored path is
            // \p1.json and so on.
            Files.writeString(new File(data, "pages/" + PAGES[i] + ".json").toPath(), ("{'buttons': ["
                    + "{'id': 'next', 'text': 'Next', 'onPressed': [{'type': 'goToPage', 'page': '\\\\" + next + ".json'}]},"
                    + "{'id': 'back', 'text': 'Back', 'onReleased': [{'type': 'goToPage', 'page': '(Previous Page)'}]},"
                    + "{'id': 'other', 'onPressed': [{'type': 'goToPageOnDevice', 'page': '/p3.json', 'deviceId': 'tablet'}]}],"
                    + "'sliders': [{'id': 's1', 'value': 0}]}").replace('\'', '"'));
        }
        new File(data, "images").mkdirs();
        // A 40 × 20 image for the scaling test.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(data, "images/pic.png"));
        // Started only once the pages and the image are on disk.
        MultiConnectionManager.get().start();
    }

    @Test
    void pageRequestSendsTheMainPageWithoutActions() throws Exception {
        try (Device phone = new Device("phone", false, "")) {
            JSONObject page = phone.askPage();
            // The main page is sent first, its path in '/' form.
            assertEquals("/main.json", page.getString("path"));
            assertEquals("next", page.getJSONArray("buttons").getJSONObject(0).getString("id"));
            // The sent page carries no onPressed lists; actions stay on the server.
            assertFalse(page.toString().contains("onPressed"));
            assertEquals("s1", page.getJSONArray("sliders").getJSONObject(0).getString("id"));
        }
        // The same request made outside any device connection gets an empty answer.
        assertEquals("", Communication.handleMessage(message("PAGE", "{}")));
    }

    @Test
    void buttonsRunTheirPressedAndReleasedActions() throws Exception {
        try (Device phone = new Device("phone", false, "")) {
            // BTND runs onPressed and BTNU runs onReleased; each run that changes page pushes the
            // new page to the device.
            phone.send(message("BTND", "{\"id\": \"next\"}"));
            assertEquals("/p1.json", phone.page().getString("path"));
            phone.send(message("BTNU", "{\"id\": \"back\"}"));
            // "(Previous Page)" returns to the page before.
            assertEquals("/main.json", phone.page().getString("path"));
        }
    }

    @Test
    void historyKeepsEveryPageWithProAndTheLastTwoWithout() throws Exception {
        // Each flag gets a fresh device, starting on main.
        for (boolean pro : new boolean[] {true, false}) {
            try (Device phone = new Device("phone", pro, "")) {
                // Three presses of next visit p1, p2 and p3, leaving main, p1 and p2 behind in the
                // history.
                for (int i = 1; i < PAGES.length; i++) {
                    phone.send(message("BTND", "{\"id\": \"next\"}"));
                    assertEquals("/" + PAGES[i] + ".json", phone.page().getString("path"));
                }
                // With pro, back runs from i = 2 down to 0 (p2, p1, main); without it, back stops
                // at 1 (p2, p1). So without pro, only the last two pages are kept.
                for (int i = PAGES.length - 2; i >= (pro ? 0 : 1); i--) {
                    phone.send(message("BTNU", "{\"id\": \"back\"}"));
                    assertEquals("/" + PAGES[i] + ".json", phone.page().getString("path"));
                }
                // One back more than the history holds sends nothing, so the read times out.
                phone.send(message("BTNU", "{\"id\": \"back\"}"));
                assertThrows(SocketTimeoutException.class, phone::readLine);
            }
        }
    }

    @Test
    void goToPageOnDeviceOpensThePageOnTheDeviceOfThatName() throws Exception {
        try (Device phone = new Device("phone", false, ""); Device tablet = new Device("tablet", false, "")) {
            // Asking for a page first puts the tablet on main and makes sure it is connected
            // before the phone sends to it.
            assertEquals("/main.json", tablet.askPage().getString("path"));
            phone.send(message("BTND", "{\"id\": \"other\"}"));
            // The phone's "other" button sends /p3.json to the device named tablet, not to the
            // phone itself.
            assertEquals("/p3.json", tablet.page().getString("path"));
        }
        LocalStates localStates = new LocalStates();
        // A deviceId that is not a key in the local states is taken as the name; "target" is a
        // key, so its value, "phone", is used.
        assertEquals("tablet", new GoToPageOnDeviceAction("/p3.json", "tablet").getDeviceId(localStates));
        localStates.put("target", "phone");
        assertEquals("phone", new GoToPageOnDeviceAction("/p3.json", "target").getDeviceId(localStates));
    }

    @Test
    void sliderValueIsCarriedByTheNextPage() throws Exception {
        try (Device phone = new Device("phone", false, "")) {
            phone.send(message("SLI", "{\"id\": \"s1\", \"value\": 42}"));
            // The page is requested again until it shows 42, in case the change lands after the
            // first request; the lambda wraps checked exceptions because BooleanSupplier cannot
            // throw them.
            TestSupport.waitFor(() -> {
                try {
                    return phone.askPage().getJSONArray("sliders").getJSONObject(0).getInt("value") == 42;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Test
    void imageIsSentScaled() throws Exception {
        try (Device phone = new Device("phone", false, "")) {
            // An empty image name gets no answer: the next line read belongs to pic.png.
            phone.send(message("IMG", "{\"imageName\": \"\"}"));
            phone.send(message("IMG", "{\"imageName\": \"pic.png\", \"x\": 10, \"y\": 5}"));
            JSONObject answer = new JSONObject(phone.readLine());
            assertEquals("pic.png", answer.getString("COMMUNICATION_RESULT_IMAGE_NAME"));
            // The answer carries the image Base64-encoded; decoding it shows the 40 × 20 picture
            // resized to exactly x by y, here 10 × 5.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(answer.getString("COMMUNICATION_RESULT_IMAGE"))));
            assertEquals(10, image.getWidth());
            assertEquals(5, image.getHeight());
        }
    }

    @Test
    void linesThatAreNoMessageAreAnsweredError01() throws Exception {
        try (Device phone = new Device("phone", false, "")) {
            // Text that is not JSON, an empty line, and JSON without a type are each answered with
            // ERROR01 on the same connection.
            for (String line : new String[] {"not json", "", "{\"data\": {}}"}) {
                phone.send(line);
                assertEquals("ERROR01", phone.readLine());
            }
        }
        // pingtp is answered with pongtp.
        assertEquals("pongtp", Communication.handleMessage("pingtp"));
    }
}
