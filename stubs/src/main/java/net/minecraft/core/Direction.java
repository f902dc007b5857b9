// Stand-in for Minecraft's Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(Axis axis, AxisDirection axisDirection, int x, int y, int z) {
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(x, y, z);
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Vec3i getUnitVec3i() {
        return normal;
    }

    public enum Axis {
        X, Y, Z
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }
}
