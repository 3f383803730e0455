/*
 * Immutable record of one message: an integer type, one integer argument and two untyped object
 * arguments, all fixed at construction.
 */
package com.teldetor.mobile;

/**
 * Used to gather visio messages parameters
 */
class VisioMessage {
    public final int type;
    public final int paramInt;
    public final Object paramObj1;
    public final Object paramObj2;

    public VisioMessage(int type, int paramInt, Object paramObj1, Object paramObj2) {
        this.type = type;
        this.paramInt = paramInt;
        this.paramObj1 = paramObj1;
        this.paramObj2 = paramObj2;
    }
}
