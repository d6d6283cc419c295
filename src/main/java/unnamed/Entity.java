/*
 * Scene node for a sprite that sits on a Label tile. The constructor fills the SceneNode geometry
 * and sprite and attaches an EntityAnimator. setTile swaps the current tile, notifying the
 * listener first and optionally redrawing.
 */
package unnamed;

public final class Entity
    extends SceneNode {
    public Label currentTile;
    public boolean visible;
    public int speed;
    public int animFrame;
    public com.omnigsoft.minifc.miniawt.Graphic graphic;
    public MoveCheck moveCheck;
    public EntityListener listener;
    public com.omnigsoft.minifc.miniawt.Graphic overlay;
    int packedPosition;
    int color;

    public int layer2;

    public Entity(int offsetX, int offsetY, int width, int height, int yPos, AnimatedImage image, int packedPos, int x, int y, int colorInt) {
        layer2 = 0;
        this.visible = true;
        this.speed = 5;
        this.animFrame = 0;
        this.graphic = null;
        this.moveCheck = null;
        this.listener = null;
        this.overlay = null;
        this.color = 16776960;
        this.layer = 0;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        fillColor = yPos;
        this.sprite = image;
        currentTile = null;
        // Parameters land in differently named fields: yPos becomes fillColor, colorInt becomes
        // layer2 and packedPos becomes color.
        layer2 = colorInt;
        this.visible = true;
        speed = 5;
        animFrame = 0;
        this.graphic = null;
        moveCheck = null;
        listener = null;
        overlay = null;
        this.color = packedPos;
        // Coordinates are offset by 10000 and packed high and low; e.g. x=5, y=-3 gives 10005<<16
        // | 9997.
        packedPosition = x + 10000 << 16 | y + 10000;
        this.animation = new EntityAnimator(this);
    }

    public final void dispose() {
        super.dispose();
    }

    public final Label getTile(String name) {
        return (Label)getComponent(name);
    }

    public final void setTile(Label newTile, boolean repaint) {
        if (listener != null) {
            // The listener receives the old tile and the new one before currentTile changes.
            listener.onTileChanged(this.currentTile, newTile);
        }
        this.currentTile = newTile;
        if (!repaint) {
            return;
        }
        // A buffered node is first ticked with zero time; the global repaint is skipped while the
        // parent widget's layout is locked.
        if (buffered) {
            tick(true, 0.0F);
        }
        if (!((com.omnigsoft.minifc.miniawt.Widget) this.parent).layoutLocked) {
            Container.repaintAll();
        }
    }
}
