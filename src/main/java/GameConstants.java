public interface GameConstants {

    /**
     * 11 in debug builds, 1 otherwise.
     */
    int uiScale = App.isDebug ? 11 : 1;
}
