/*
 * Stand-in for the native p7zip library (libp7zip.so, not to be had here) behind
 * talmevex.study.sevenzip.ZipUtils.executeCommand. It splits the command line as a shell would
 * ('...' and "..." quote one argument, a backslash escapes the next character outside '...'),
 * runs Debian's 7z with that argument vector, standard input closed and output discarded, and
 * returns 7z's exit code (-1 when it cannot run). Debian's 7z has no RAR codec, so "7z x" on a RAR
 * archive is handed on to junrar instead, through the RarFile stand-in (exit code 0 or 2, as 7z's;
 * -1 from it means the archive is no RAR and goes to 7z).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

static int split(const char *line, char *buf, char **argv, int max) {
    int argc = 0;
    const char *p = line;
    char *out = buf;
    while (*p) {
        while (*p == ' ' || *p == '\t') p++;
        if (!*p) break;
        if (argc == max - 1) break;
        argv[argc++] = out;
        while (*p && *p != ' ' && *p != '\t') {
            if (*p == '\'') {
                p++;
                while (*p && *p != '\'') *out++ = *p++;
                if (*p) p++;
            } else if (*p == '"') {
                p++;
                while (*p && *p != '"') {
                    if (*p == '\\' && p[1]) p++;
                    *out++ = *p++;
                }
                if (*p) p++;
            } else if (*p == '\\' && p[1]) {
                p++;
                *out++ = *p++;
            } else {
                *out++ = *p++;
            }
        }
        *out++ = '\0';
    }
    argv[argc] = NULL;
    return argc;
}

static int extract_rar(JNIEnv *env, int argc, char **argv) {
    const char *out = "", *password = "";
    for (int i = 3; i < argc; i++) {
        if (strncmp(argv[i], "-o", 2) == 0) out = argv[i] + 2;
        else if (strncmp(argv[i], "-p", 2) == 0) password = argv[i] + 2;
    }
    jclass rar = (*env)->FindClass(env, "talmevex/study/unrar/RarFile");
    jmethodID extract = rar ? (*env)->GetStaticMethodID(env, rar, "extractArchive",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    jint rc = 2;
    if (extract)
        rc = (*env)->CallStaticIntMethod(env, rar, extract, (*env)->NewStringUTF(env, argv[2]),
                (*env)->NewStringUTF(env, out), (*env)->NewStringUTF(env, password));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        rc = 2;
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_talmevex_study_sevenzip_ZipUtils_executeCommand(JNIEnv *env, jclass cls, jstring command) {
    const char *line = (*env)->GetStringUTFChars(env, command, NULL);
    size_t len = strlen(line);
    char *buf = malloc(len * 2 + 2);
    char **argv = malloc(sizeof(char *) * (len / 2 + 3));
    int argc = split(line, buf, argv, (int) (len / 2 + 3));
    (*env)->ReleaseStringUTFChars(env, command, line);
    int rc = -1;
    if (argc > 2 && strcmp(argv[1], "x") == 0)
        rc = extract_rar(env, argc, argv);
    if (rc == -1 && argc > 0) {
        pid_t pid = fork();
        if (pid == 0) {
            int devnull = open("/dev/null", O_RDWR);
            dup2(devnull, 0);
            dup2(devnull, 1);
            dup2(devnull, 2);
            execvp(argv[0], argv);
            _exit(127);
        } else if (pid > 0) {
            int status;
            if (waitpid(pid, &status, 0) == pid && WIFEXITED(status))
                rc = WEXITSTATUS(status);
        }
    }
    free(buf);
    free(argv);
    return rc;
}
