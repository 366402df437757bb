/*
 * A claim's teleport point: position and facing, without a world (the claim's world is used).
 */
package vn.ixsalin.crossclaim.model;

public record ClaimSpawn(double x, double y, double z, float yaw, float pitch) {
}
