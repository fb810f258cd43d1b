package app.core.localevents;

/** Asks the program's windows to show themselves again, as when it is started a second time. */
public class RestoreStagesEvent {
}
