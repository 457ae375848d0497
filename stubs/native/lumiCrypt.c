/*
 * Stand-in for lumiCrypt, the vendor's native packet library (liblumiCrypt.so), which can't be had
 * here: the JNI natives of StickClient and StickDevice. A packet is AA <cmd> 00 00 <payload>; the
 * stick answers a packet with <cmd> A5 00 00 and 16 bytes.
 *   ZC block i: cmd i (0x00..0x48)      ZC read i: cmd 0x50 + i (0x50..0x98)     verify: cmd 0x9E
 *   RGB: 0xC0   encrypted show: 0xC2   power: 0xB0   erase: 0xB1   new ZC code: 0xB2
 *   sent by the stick itself (reply types 3..7): 0xD3..0xD7
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define CMD_RGB 0xC0
#define CMD_VERIFY 0x9E
#define CMD_SHOW 0xC2
#define CMD_POWER 0xB0
#define CMD_ERASE 0xB1
#define CMD_NEW_ZC 0xB2
#define ZC_BLOCKS 73
#define ZC_READ 0x50

/* The command whose reply has type i (processGetType). */
static const int reply_types[] = {CMD_RGB, CMD_VERIFY, CMD_SHOW, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7,
                                  CMD_POWER, CMD_ERASE, CMD_NEW_ZC};

/* AA cmd 00 00 followed by len bytes of payload (payload may be NULL for zeros). */
static jbyteArray packet(JNIEnv *env, int cmd, const jbyte *payload, jsize len) {
    jbyte head[4] = {(jbyte) 0xAA, (jbyte) cmd, 0, 0};
    jbyteArray out = (*env)->NewByteArray(env, 4 + len);
    if (out == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, out, 0, 4, head);
    if (payload != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, out, 4, len, payload);
    }
    return out;
}

/* AA cmd 00 00 followed by the first len bytes of data (all of it when len is out of range). */
static jbyteArray packet_of(JNIEnv *env, int cmd, jbyteArray data, jint len) {
    jsize size = (*env)->GetArrayLength(env, data);
    if (len < 0 || len > size) {
        len = size;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray out = packet(env, cmd, bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}

static int first_byte(JNIEnv *env, jbyteArray data) {
    jbyte b = 0;
    if ((*env)->GetArrayLength(env, data) < 1) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, 1, &b);
    return b & 0xff;
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_processEraseZC(JNIEnv *env, jobject self, jint sector) {
    jbyte payload = (jbyte) sector;
    return packet(env, CMD_ERASE, &payload, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_processGetZC(JNIEnv *env, jobject self, jint block) {
    return packet(env, ZC_READ + block, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_processPowerData(JNIEnv *env, jobject self) {
    return packet(env, CMD_POWER, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_processRGBData(JNIEnv *env, jobject self, jbyteArray color) {
    return packet_of(env, CMD_RGB, color, -1);
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_processSetVerifyData(JNIEnv *env, jobject self, jbyteArray data) {
    return packet_of(env, CMD_VERIFY, data, -1);
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_processZCData(JNIEnv *env, jobject self, jbyteArray data, jint block, jint len) {
    return packet_of(env, block, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickClient_setEncryptShowData(JNIEnv *env, jobject self, jbyteArray data, jint len) {
    return packet_of(env, CMD_SHOW, data, len);
}

/* A reply that acknowledges a ZC block. */
JNIEXPORT jboolean JNICALL Java_com_cynerex_StickClient_StickDevice_processCheck(JNIEnv *env, jobject self, jbyteArray data) {
    int cmd = first_byte(env, data);
    return cmd >= 0 && cmd < ZC_BLOCKS;
}

/* A reply that carries a ZC block read back. */
JNIEXPORT jboolean JNICALL Java_com_cynerex_StickClient_StickDevice_processCheck2(JNIEnv *env, jobject self, jbyteArray data) {
    int cmd = first_byte(env, data);
    return cmd >= ZC_READ && cmd < ZC_READ + ZC_BLOCKS;
}

JNIEXPORT jstring JNICALL Java_com_cynerex_StickClient_StickDevice_processGetType(JNIEnv *env, jobject self, jint index) {
    char hex[3] = "";
    if (index >= 0 && index < (jint) (sizeof(reply_types) / sizeof(reply_types[0]))) {
        snprintf(hex, sizeof(hex), "%02X", reply_types[index]);
    }
    return (*env)->NewStringUTF(env, hex);
}

/* A new random zone code, its first byte the channel shift. */
JNIEXPORT jbyteArray JNICALL Java_com_cynerex_StickClient_StickDevice_processNewZCCode(JNIEnv *env, jobject self, jint channelShift) {
    jbyte code[16] = {0};
    FILE *random = fopen("/dev/urandom", "rb");
    if (random != NULL) {
        if (fread(code, 1, sizeof(code), random) != sizeof(code)) {
            memset(code, 0, sizeof(code));
        }
        fclose(random);
    }
    code[0] = (jbyte) channelShift;
    return packet(env, CMD_NEW_ZC, code, 16);
}
