/*
 * Native part of com.cyderia.auditlog.syslog.NativeUnixSocketClient: sends each message to the
 * local syslog socket. The socket's path is the system property syslog.socket.path (default
 * /dev/log); a datagram socket is tried first, a stream socket where the listener is one.
 */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

#define DEFAULT_SOCKET_PATH "/dev/log"

static int datagram_fd = -1;
static int stream_fd = -1;

static void socket_address(JNIEnv *env, struct sockaddr_un *address)
{
    memset(address, 0, sizeof(*address));
    address->sun_family = AF_UNIX;
    strncpy(address->sun_path, DEFAULT_SOCKET_PATH, sizeof(address->sun_path) - 1);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "syslog.socket.path");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (value != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(address->sun_path, path, sizeof(address->sun_path) - 1);
        (*env)->ReleaseStringUTFChars(env, value, path);
    }
}

JNIEXPORT void JNICALL Java_com_cyderia_auditlog_syslog_NativeUnixSocketClient_openSocket(JNIEnv *env, jobject self)
{
    if (datagram_fd < 0) {
        datagram_fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    }
}

static int send_on_stream(const struct sockaddr_un *address, const char *message, size_t length)
{
    for (int attempt = 0; attempt < 2; attempt++) {
        if (stream_fd < 0) {
            stream_fd = socket(AF_UNIX, SOCK_STREAM, 0);
            if (stream_fd < 0) {
                return -1;
            }
            if (connect(stream_fd, (const struct sockaddr *) address, sizeof(*address)) < 0) {
                close(stream_fd);
                stream_fd = -1;
                return -1;
            }
        }
        if (send(stream_fd, message, length, MSG_NOSIGNAL) == (ssize_t) length
                && send(stream_fd, "\n", 1, MSG_NOSIGNAL) == 1) {
            return 0;
        }
        close(stream_fd);
        stream_fd = -1;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_cyderia_auditlog_syslog_NativeUnixSocketClient_write(JNIEnv *env, jobject self, jstring message)
{
    if (message == NULL) {
        return;
    }
    struct sockaddr_un address;
    socket_address(env, &address);
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    size_t length = strlen(text);

    if (datagram_fd >= 0
            && sendto(datagram_fd, text, length, 0, (const struct sockaddr *) &address, sizeof(address)) >= 0) {
        (*env)->ReleaseStringUTFChars(env, message, text);
        return;
    }
    if (datagram_fd < 0 || errno == EPROTOTYPE) {
        send_on_stream(&address, text, length);
    }
    (*env)->ReleaseStringUTFChars(env, message, text);
}
