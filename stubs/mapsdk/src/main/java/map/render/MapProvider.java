package map.render;

/**
 * Stand-in for the map SDK's map provider (the SDK is a renderer that no registry serves):
 * TileProvider only names the type.
 */
public class MapProvider {
}
