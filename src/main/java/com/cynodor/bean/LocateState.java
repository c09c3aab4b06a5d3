package com.cynodor.bean;

/**
 * 定位状态
 */

public class LocateState {
    /** 定位中*/
    public static final int LOCATING = 111;//定位中
    /**
     * The three codes differ, so a state equals at most one of them.
     */
    public static final int FAILED = 666;//定位失败
    public static final int SUCCESS = 888;//定位成功
}
