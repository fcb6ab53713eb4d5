/**
 * Shared constants of the sprites; none are defined yet.
 */
public interface Constants {
}
