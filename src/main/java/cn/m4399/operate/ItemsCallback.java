/*
 * Callback that receives a list of Item objects together with a string.
 */
package cn.m4399.operate;

import java.util.List;

public interface ItemsCallback {
  void onResult(String rechargeStarted, List<Item> items);
}
