package app.core.notifications;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** The notifications that the window lists. */
public class NotificationManager {

    // Singleton
    private static final NotificationManager instance = new NotificationManager();

    private final ObservableList<Notification> notifications = FXCollections.observableArrayList();

    private NotificationManager() {}

    public static NotificationManager get() {
        return instance;
    }

    /** The list, changed on the JavaFX thread alone. */
    public ObservableList<Notification> getNotifications() {
        return notifications;
    }

    /** Adds the notification on the JavaFX thread, in place of one of the same id. */
    public void addNotification(Notification notification) {
        Platform.runLater(() -> {
            notifications.removeIf(n -> n.getId().equals(notification.getId()));
            notifications.add(0, notification);
        });
    }
}
