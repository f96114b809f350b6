/*
 * An event received through EventBus that carries its type string, such as BundleUpdateNeeded.
 */
package com.pelvizo.memberApp.manger;

public class TBBMessageEvent {
    public String type;
}
