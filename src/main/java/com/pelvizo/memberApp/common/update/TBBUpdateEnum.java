/*
 * Maps an ifForce code to an update kind: 1 gives Needed, 2 gives Optional, and any other value
 * gives None.
 */
package com.pelvizo.memberApp.common.update;

public enum TBBUpdateEnum {
    None, Needed, Optional;

    public static TBBUpdateEnum getEnumType(int ifForce) {
        switch (ifForce) {
            case 1:
                return Needed;
            case 2:
                return Optional;
            default:
                return None;
        }
    }
}
