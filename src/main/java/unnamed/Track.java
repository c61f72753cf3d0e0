package unnamed;

/**
 * The ground of a ride.
 */
public final class Track {
}
