/*
 * Looks up resource IDs by name among the app's own resources through Resources.getIdentifier.
 * getIdentifier passes through the 0 that the lookup returns for an unknown name, while the id,
 * drawable and anim helpers throw Resources.NotFoundException carrying that name instead.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {

    public static int getId(Context context, String name) {
        int id = getIdentifier(context, name, "id");
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        } else {
            return id;
        }
    }

    public static int getIdentifier(Context context, String name, String classPath) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, classPath, context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        int id = getIdentifier(context, name, "drawable");
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        } else {
            return id;
        }
    }

    public static int getAnimId(Context context, String name) {
        int id = getIdentifier(context, name, "anim");
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        } else {
            return id;
        }
    }
}
