/*
 * Turns on secured client connections through an extra setting and allows one device name with its
 * code. It then checks that only a device with that name and code gets pages, that the others are
 * cut off, and that the allowance is saved to settings.properties.
 */
package app.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.TestSupport;
import app.TestSupport.Device;
import app.core.connection.multiv2.MultiConnectionManager;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SecuredModeTest {

    @Test
    void onlyAllowedDevicesAreServed() throws Exception {
        File data = TestSupport.dataFolder("securedClientConnection=true");
        new File(data, "pages").mkdirs();
        Files.writeString(new File(data, "pages/main.json").toPath(), "{}");
        MultiConnectionManager.get().start();

        // Registered before the devices connect, so their handshakes are checked against it.
        Communication.addAllowedAppId("phone", "1234");
        try (Device phone = new Device("phone", false, "1234");
             Device wrongCode = new Device("phone", false, "4321");
             Device unknown = new Device("tablet", false, "1234")) {
            assertEquals("/main.json", phone.askPage().getString("path"));
            // null is end of stream: the app closed these connections instead of answering them.
            assertNull(wrongCode.readLine());
            assertNull(unknown.readLine());
        }
        Properties settings = new Properties();
        settings.load(new FileReader(new File(data, "settings.properties")));
        assertEquals("1234", settings.getProperty("allowedAppId.phone"));
    }
}
