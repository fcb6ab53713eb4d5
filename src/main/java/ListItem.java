/**
 * A node that a SpriteList can link; Sprite is the one kind there is.
 */
public interface ListItem {
}
