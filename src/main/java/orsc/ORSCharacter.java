package orsc;

/** A player or NPC in the world, as the server reports it. */
public class ORSCharacter {
    public String displayName;
    public int npcId = -1;
    public int x;
    public int y;
    /** Width and height of the figure in world units. */
    public int camera1;
    public int camera2;
    /** Each sprite layer's animation + 1; 0 for none. */
    public int[] layerAnimation = new int[12];
}
