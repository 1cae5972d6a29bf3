/*
 * Stand-in for the upgrade's native patch library (libxdelta3.so): TaskMerge.applyPatch hands the
 * merge on to Debian's xdelta3 program (xdelta3 -d -s source patch dest) and answers its exit
 * status, 0 when the merged file was written.
 */
#include <jni.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(
        JNIEnv *env, jclass type, jstring patchPath, jstring sourcePath, jstring destPath) {
    const char *patch = (*env)->GetStringUTFChars(env, patchPath, NULL);
    const char *source = (*env)->GetStringUTFChars(env, sourcePath, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        execlp("xdelta3", "xdelta3", "-d", "-f", "-s", source, patch, dest, (char *) NULL);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    } else {
        status = -1;
    }
    (*env)->ReleaseStringUTFChars(env, patchPath, patch);
    (*env)->ReleaseStringUTFChars(env, sourcePath, source);
    (*env)->ReleaseStringUTFChars(env, destPath, dest);
    return status;
}
