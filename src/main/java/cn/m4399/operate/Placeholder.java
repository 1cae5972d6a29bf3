/*
 * Empty package-private class with no members or behavior.
 */
package cn.m4399.operate;

class Placeholder {
}
