package com.evribex.commons.model;

/**
 * A device's name names its kind: "Tact" followed by the kind, e.g. "TactVest_A1". Sided kinds
 * start on the left side. A name that fits no kind is Others.
 */
public enum EvribexDeviceType {
    Vest("TactVest", PositionType.Vest),
    Head("TactHead", PositionType.Head),
    Arm("TactArm", PositionType.ForearmL),
    Hand("TactHand", PositionType.HandL),
    Foot("TactFoot", PositionType.FootL),
    Glove("TactGlove", PositionType.GloveL),
    Others(null, PositionType.Vest);

    private final String namePrefix;
    private final PositionType defaultPosition;

    EvribexDeviceType(String namePrefix, PositionType defaultPosition) {
        this.namePrefix = namePrefix;
        this.defaultPosition = defaultPosition;
    }

    public PositionType getDefaultPosition() {
        return defaultPosition;
    }

    public static EvribexDeviceType fromName(String name) {
        for (EvribexDeviceType type : values()) {
            if (name != null && type.namePrefix != null && name.startsWith(type.namePrefix)) {
                return type;
            }
        }
        return Others;
    }
}
