/*
 * Empty base class that ad managers such as BannerManager extend.
 */
package com.elvatix.adunion.base;

public abstract class BaseManager {
}
