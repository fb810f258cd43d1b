package app.core.objects;

import java.util.HashMap;

/** The named values of one press, made by the press thread; its actions read them by name. */
public class LocalStates extends HashMap<String, String> {
}
