package util;

/**
 * A point in the plane whose coordinates cannot change.
 */
public record ImmutablePoint(float x, float y) {
}
