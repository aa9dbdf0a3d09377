// Stand-in for GeckoLib (DataTicket): a typed key of render data.
package software.bernie.geckolib.constant;

public record DataTicket<D>(String id, Class<? extends D> type) {
}
