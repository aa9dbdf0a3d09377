// Stand-in for GeckoLib (GeoBone): a named bone of a model that can be hidden.
package software.bernie.geckolib.cache.object;

public class GeoBone {
    private final String name;
    private boolean hidden;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
