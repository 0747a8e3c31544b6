/**
 * Adds no members, so implementing it brings in only GameConstants' declarations.
 */
public interface SolitaireView extends GameConstants
{
}
