/*
 * Empty marker interface, taken as the extraMarker argument of PayCardConfirmer.onViewCreated.
 */
package cn.m4399.operate;

public interface ExtraMarker {
}
