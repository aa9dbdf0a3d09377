// Stand-in for Minecraft 1.21.1 (entity.LivingEntity): health, damage, held items, status
// effects, which count down each tick, and air, which comes back on land each tick.
package net.minecraft;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private float health = 20.0F;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    public float method_6063() {
        return 20.0F;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    /** Living things can be pushed while alive. */
    @Override
    public boolean method_5810() {
        return method_5805() && !method_7325();
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    /** Takes the amount off health; a dead entity takes no more. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_29504() || amount <= 0.0F) {
            return false;
        }
        method_6033(health - amount);
        return true;
    }

    public abstract class_1799 method_5998(class_1268 hand);

    public abstract void method_6122(class_1268 hand, class_1799 stack);

    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    public boolean method_6092(class_1293 effect) {
        effects.put(effect.method_5579(), effect);
        return true;
    }

    public class_1293 method_6112(class_6880<class_1291> effect) {
        return effects.get(effect);
    }

    public boolean method_6016(class_6880<class_1291> effect) {
        return effects.remove(effect) != null;
    }

    public Collection<class_1293> method_6026() {
        return effects.values();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // The stand-in has no water, so every tick is on land: 4 air back, up to the maximum.
        if (method_5669() < method_5748()) {
            method_5855(Math.min(method_5669() + 4, method_5748()));
        }
        Iterator<class_1293> iterator = effects.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().tick()) {
                iterator.remove();
            }
        }
    }
}
