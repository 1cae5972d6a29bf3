package cn.m4399.operate;

import java.util.HashMap;

/**
 * Recharge data kept for the current account only; emptied when the account changes.
 */
public class RechargeCache extends HashMap<String, Object> {
}
