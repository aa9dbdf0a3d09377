// Stand-in for GeckoLib (PlayState).
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
