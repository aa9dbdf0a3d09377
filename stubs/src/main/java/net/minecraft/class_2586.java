// Stand-in for Minecraft 1.21.1 (block.entity.BlockEntity): data attached to a block, saved as
// NBT, ticked by the ticker its block returns.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    private class_2680 cachedState;
    private boolean removed;
    private class_5558<class_2586> ticker;
    private boolean tickerResolved;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    public class_2591<?> method_11017() {
        return type;
    }

    public class_2338 method_11016() {
        return field_11867;
    }

    public class_2680 method_11010() {
        return cachedState;
    }

    public void setCachedState(class_2680 state) {
        this.cachedState = state;
    }

    public void setWorld(class_1937 world) {
        this.field_11863 = world;
    }

    public void markRemoved() {
        this.removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Nothing is buffered, so there is nothing to flag. */
    public void method_5431() {
    }

    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
    }

    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
    }

    public class_2487 createNbt() {
        class_2487 nbt = new class_2487();
        method_11007(nbt, class_7225.class_7874.INSTANCE);
        return nbt;
    }

    public void readNbt(class_2487 nbt) {
        method_11014(nbt, class_7225.class_7874.INSTANCE);
    }

    /** Runs the ticker that the current block hands out for this entity's type, if any. */
    @SuppressWarnings("unchecked")
    void tickIn(class_1937 world) {
        if (!tickerResolved || ticker == null) {
            ticker = cachedState.method_26204() instanceof class_2343 provider
                    ? (class_5558<class_2586>) provider.method_31645(world, cachedState, (class_2591<class_2586>) type)
                    : null;
            tickerResolved = true;
        }
        if (ticker != null) {
            ticker.tick(world, field_11867, cachedState, this);
        }
    }
}
