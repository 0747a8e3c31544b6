/**
 * Marker shared by the board and the game modes; brings in the common constants.
 */
public interface HintProvider extends GameConstants
{
}
