// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit;

/** Position and view direction; there are no worlds here. */
public class Location {
    private final double x, y, z;
    private final float yaw, pitch;

    /** The host's constructor (Bukkit's also takes a World). */
    public Location(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
}
