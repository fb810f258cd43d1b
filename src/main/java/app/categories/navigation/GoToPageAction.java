package app.categories.navigation;

/** Opens a page on the device that pressed. */
public class GoToPageAction {

    private final String page;

    public GoToPageAction(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
