/*
 * Stand-in for the native p7zip library (libp7zip.so, not to be had here) behind
 * talmevex.study.sevenzip.ZipUtils.executeCommand. It splits the command line as a shell would
 * ('...' and "..." quote one argument, a backslash escapes the next character outside '...'),
 * runs Debian's 7z with that argument vector, standard input closed and output discarded, and
 * returns 7z's exit code (-1 when it cannot run).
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

JNIEXPORT jint JNICALL Java_talmevex_study_sevenzip_ZipUtils_executeCommand(JNIEnv *env, jclass cls, jstring command) {
    const char *line = (*env)->GetStringUTFChars(env, command, NULL);
    size_t len = strlen(line);
    char *buf = malloc(len * 2 + 2);
    char **argv = malloc(sizeof(char *) * (len / 2 + 3));
    int argc = split(line, buf, argv, (int) (len / 2 + 3));
    (*env)->ReleaseStringUTFChars(env, command, line);
    int rc = -1;
    if (argc > 0) {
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
