public interface GameConstants {

    /**
     * Sampled sounds loaded: 11 in debug builds, 1 otherwise.
     */
    int soundCount = App.isDebug ? 11 : 1;
}
