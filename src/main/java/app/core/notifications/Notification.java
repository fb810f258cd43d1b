/*
 * A plain data holder whose fields are set one by one through setters. Only id, title and message
 * can be read back. NotificationManager replaces an earlier entry with the same id, and the window
 * shows the title and the message. The dates, importance, read and pinned flags and origin id are
 * stored, but nothing here reads them.
 */
package app.core.notifications;

import java.util.Date;

/** A message to the user, shown in the program's window. */
public class Notification {

    private String id;
    private String title;
    private String message;
    private Date dateCreated;
    private Date dateLastUpdated;
    private int importanceLevel;
    private boolean read;
    private boolean pinnedToTop;
    private String originId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateLastUpdated(Date dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public void setImportanceLevel(int importanceLevel) {
        this.importanceLevel = importanceLevel;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setPinnedToTop(boolean pinnedToTop) {
        this.pinnedToTop = pinnedToTop;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }
}
