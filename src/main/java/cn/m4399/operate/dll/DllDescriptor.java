/*
 * Holds the metadata that locates an implementation APK and its entry class: SDK name, version,
 * creation time, MD5 and size of the artifact, APK file name, package and class name, and the
 * workspace subdirectory. createDefault describes a class already compiled into the host, while
 * getImplApkPath and getImplClassName turn the stored fields into a file path and a fully
 * qualified class name.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.main.QuitGame;

class DllDescriptor {
    String sdk;
    String versionName;
    int versionCode;
    String createdAt;
    String artMd5;
    long artSize;
    String implApk;
    String implPkg;
    protected String implClass;
    String workspace;

    /**
     * Only sdk, version and the class fields are set here; implApk, workspace, artMd5 and
     * createdAt stay null.
     */
    static DllDescriptor createDefault() {
        DllDescriptor desc = new DllDescriptor();
        desc.sdk = "operate";
        desc.versionName = "3.15.1";
        desc.versionCode = 616;

        String evilClassName = QuitGame.class.getName();
        String fullSimpleClassName = QuitGame.class.getSimpleName();
        // Cuts the simple name and the dot before it, so "a.b.C" gives lastIndexOf("C") = 4 and
        // substring(0, 3) = "a.b".
        desc.implPkg = evilClassName.substring(0, evilClassName.lastIndexOf(fullSimpleClassName) - 1);
        desc.implClass = fullSimpleClassName;
        return desc;
    }

    String getImplApkPath() {
        return FileUtils.join(DllLoader.getWorkspacePath(), workspace, implApk);
    }

    String getImplClassName() {
        return implPkg + "." + implClass;
    }

    @Override
    public String toString() {
        // Includes getImplApkPath, so printing also reads the loader workspace path.
        return "Descriptor{" +
            "sdk='" + sdk + '\'' +
            ", versionName='" + versionName + '\'' +
            ", versionCode=" + versionCode +
            ", createdAt='" + createdAt + '\'' +
            ", artMd5='" + artMd5 + '\'' +
            ", artSize=" + artSize +
            ", implApk='" + implApk + '\'' +
            ", implPkg='" + implPkg + '\'' +
            ", implClass='" + implClass + '\'' +
            ", workspace='" + workspace + '\'' +
            ", implApkAbsPath='" + getImplApkPath() + '\'' +
            '}';
    }
}
