/*
 * Stand-in for the native PKCS#11 adapter library (libjcrypto-pkcs11-adapter-linux64.so): binds
 * every native method of ru.meldator.pkcs11.jni.*Adapter and forwards the call, arguments
 * unchanged, to the static method of the same name and descriptor in
 * ru.meldator.pkcs11.softtoken.Cryptoki, the software token. A Java exception thrown there passes
 * through to the caller. It also serves the two memory helpers the Java side needs: the address of
 * a direct buffer, and a direct buffer over a raw address.
 */
#include <stdint.h>
#include <jni.h>
#include "ru_meldator_pkcs11_jni_AttributeAdapter.h"
#include "ru_meldator_pkcs11_jni_CipherAdapter.h"
#include "ru_meldator_pkcs11_jni_DigestAdapter.h"
#include "ru_meldator_pkcs11_jni_KeyManagerAdapter.h"
#include "ru_meldator_pkcs11_jni_ModuleAdapter.h"
#include "ru_meldator_pkcs11_jni_ObjectAdapter.h"
#include "ru_meldator_pkcs11_jni_SessionAdapter.h"
#include "ru_meldator_pkcs11_jni_SignatureAdapter.h"
#include "ru_meldator_pkcs11_jni_SlotAdapter.h"
#include "ru_meldator_pkcs11_jni_TokenAdapter.h"
#include "ru_meldator_pkcs11_softtoken_Memory.h"

static jclass token_class(JNIEnv *env)
{
    static jclass cls;
    if (cls == NULL) {
        jclass local = (*env)->FindClass(env, "ru/meldator/pkcs11/softtoken/Cryptoki");
        if (local == NULL) {
            return NULL;
        }
        cls = (*env)->NewGlobalRef(env, local);
    }
    return cls;
}

#define LOOKUP(name, sig) \
    jclass cls = token_class(env); \
    jmethodID mid = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig)

#define FORWARD(type, fallback, name, sig, ...) \
    LOOKUP(name, sig); \
    if (mid == NULL) return fallback; \
    return (*env)->CallStatic##type##Method(env, cls, mid, ##__VA_ARGS__)

#define FORWARD_VOID(name, sig, ...) \
    LOOKUP(name, sig); \
    if (mid != NULL) (*env)->CallStaticVoidMethod(env, cls, mid, ##__VA_ARGS__)

JNIEXPORT jlong JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_getByteBufferAddress(JNIEnv *env, jobject self, jobject buffer)
{
    return buffer == NULL ? 0 : (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jobject JNICALL Java_ru_meldator_pkcs11_softtoken_Memory_view(JNIEnv *env, jclass cls, jlong address, jint length)
{
    return address == 0 ? NULL : (*env)->NewDirectByteBuffer(env, (void *) (intptr_t) address, length);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_AttributeAdapter_loadAttributesSizes(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2, jobject a3, jint a4)
{
    FORWARD_VOID("loadAttributesSizes", "(Ljava/nio/ByteBuffer;JJLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_AttributeAdapter_loadAttributes(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2, jobject a3, jint a4)
{
    FORWARD_VOID("loadAttributes", "(Ljava/nio/ByteBuffer;JJLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_AttributeAdapter_saveAttributes(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2, jobject a3, jint a4)
{
    FORWARD_VOID("saveAttributes", "(Ljava/nio/ByteBuffer;JJLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_encryptInit(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jlong a3)
{
    FORWARD_VOID("encryptInit", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;J)V", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_decryptInit(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jlong a3)
{
    FORWARD_VOID("decryptInit", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;J)V", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_encrypt(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4)
{
    FORWARD(Int, 0, "encrypt", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_decrypt(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4)
{
    FORWARD(Int, 0, "decrypt", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_encryptUpdate(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4, jint a5)
{
    FORWARD(Int, 0, "encryptUpdate", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_decryptUpdate(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4, jint a5)
{
    FORWARD(Int, 0, "decryptUpdate", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_encryptFinal(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    FORWARD(Int, 0, "encryptFinal", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_CipherAdapter_decryptFinal(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    FORWARD(Int, 0, "decryptFinal", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;)I", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_DigestAdapter_digestInit(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    FORWARD_VOID("digestInit", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_DigestAdapter_digestUpdate(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD_VOID("digestUpdate", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_DigestAdapter_digestFinal(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD(Int, 0, "digestFinal", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)I", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_KeyManagerAdapter_generateKey(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jobject a3, jint a4, jobject a5)
{
    FORWARD_VOID("generateKey", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)V", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_KeyManagerAdapter_generateKeyPair(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jobject a3, jint a4, jobject a5, jint a6, jobject a7)
{
    FORWARD_VOID("generateKeyPair", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;ILjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)V", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_KeyManagerAdapter_deriveKey(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jlong a3, jobject a4, jint a5, jobject a6)
{
    FORWARD_VOID("deriveKey", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)V", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_reinitialize(JNIEnv *env, jobject self, jobject a0)
{
    FORWARD_VOID("reinitialize", "(Ljava/nio/ByteBuffer;)V", a0);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_getModuleDescriptorSize(JNIEnv *env, jobject self)
{
    FORWARD(Int, 0, "getModuleDescriptorSize", "()I");
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_loadNativeModule(JNIEnv *env, jobject self, jobject a0, jobject a1, jint a2, jobject a3, jobject a4)
{
    FORWARD_VOID("loadNativeModule", "(Ljava/lang/String;Ljava/nio/ByteBuffer;ILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_unloadNativeModule(JNIEnv *env, jobject self, jobject a0, jboolean a1)
{
    FORWARD_VOID("unloadNativeModule", "(Ljava/nio/ByteBuffer;Z)V", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_loadModuleInfo(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    FORWARD_VOID("loadModuleInfo", "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V", a0, a1);
}

JNIEXPORT jboolean JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_isCryptokiHandle(JNIEnv *env, jobject self, jobject a0)
{
    FORWARD(Boolean, 0, "isCryptokiHandle", "(Ljava/nio/ByteBuffer;)Z", a0);
}

JNIEXPORT jlong JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_waitForSlotEvent(JNIEnv *env, jobject self, jobject a0, jint a1)
{
    FORWARD(Long, 0, "waitForSlotEvent", "(Ljava/nio/ByteBuffer;I)J", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ModuleAdapter_setPath(JNIEnv *env, jobject self, jobject a0)
{
    FORWARD_VOID("setPath", "(Ljava/lang/String;)V", a0);
}

JNIEXPORT jlong JNICALL Java_ru_meldator_pkcs11_jni_ObjectAdapter_createObject(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD(Long, 0, "createObject", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_ru_meldator_pkcs11_jni_ObjectAdapter_copyObject(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2, jobject a3, jint a4)
{
    FORWARD(Long, 0, "copyObject", "(Ljava/nio/ByteBuffer;JJLjava/nio/ByteBuffer;I)J", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ObjectAdapter_destroyObject(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2)
{
    FORWARD_VOID("destroyObject", "(Ljava/nio/ByteBuffer;JJ)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ObjectAdapter_findObjectsInit(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD_VOID("findObjectsInit", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_ru_meldator_pkcs11_jni_ObjectAdapter_findObject(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD(Long, 0, "findObject", "(Ljava/nio/ByteBuffer;J)J", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_ObjectAdapter_findObjectsFinal(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD_VOID("findObjectsFinal", "(Ljava/nio/ByteBuffer;J)V", a0, a1);
}

JNIEXPORT jlong JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_openSession(JNIEnv *env, jobject self, jobject a0, jlong a1, jint a2)
{
    FORWARD(Long, 0, "openSession", "(Ljava/nio/ByteBuffer;JI)J", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_loadSessionInfo(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    FORWARD_VOID("loadSessionInfo", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_initWithPIN(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD_VOID("initWithPIN", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_setPIN(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4, jint a5)
{
    FORWARD_VOID("setPIN", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;I)V", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_login(JNIEnv *env, jobject self, jobject a0, jlong a1, jint a2, jobject a3, jint a4)
{
    FORWARD_VOID("login", "(Ljava/nio/ByteBuffer;JILjava/nio/ByteBuffer;I)V", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_logout(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD_VOID("logout", "(Ljava/nio/ByteBuffer;J)V", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SessionAdapter_closeSession(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD_VOID("closeSession", "(Ljava/nio/ByteBuffer;J)V", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_signInit(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jlong a3)
{
    FORWARD_VOID("signInit", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;J)V", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_sign(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4, jint a5)
{
    FORWARD(Int, 0, "sign", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_signUpdate(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD(Int, 0, "signUpdate", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_signFinal(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD(Int, 0, "signFinal", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)I", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_verifyInit(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jlong a3)
{
    FORWARD_VOID("verifyInit", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;J)V", a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_verify(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4, jint a5)
{
    FORWARD(Boolean, 0, "verify", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;I)Z", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_verifyUpdate(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD_VOID("verifyUpdate", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_ru_meldator_pkcs11_jni_SignatureAdapter_verifyFinal(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD(Boolean, 0, "verifyFinal", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)Z", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_SlotAdapter_getSlotCount(JNIEnv *env, jobject self, jobject a0, jboolean a1)
{
    FORWARD(Int, 0, "getSlotCount", "(Ljava/nio/ByteBuffer;Z)I", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SlotAdapter_loadSlotIds(JNIEnv *env, jobject self, jobject a0, jobject a1, jint a2, jboolean a3)
{
    FORWARD_VOID("loadSlotIds", "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;IZ)V", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SlotAdapter_loadSlotInfo(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    FORWARD_VOID("loadSlotInfo", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_SlotAdapter_loadMechanismInfo(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2, jobject a3)
{
    FORWARD_VOID("loadMechanismInfo", "(Ljava/nio/ByteBuffer;JJLjava/nio/ByteBuffer;)V", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_loadTokenInfo(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    FORWARD_VOID("loadTokenInfo", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;)V", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_getMechanismCount(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD(Int, 0, "getMechanismCount", "(Ljava/nio/ByteBuffer;J)I", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_loadMechanismTypes(JNIEnv *env, jobject self, jobject a0, jlong a1, jint a2, jobject a3)
{
    FORWARD_VOID("loadMechanismTypes", "(Ljava/nio/ByteBuffer;JILjava/nio/ByteBuffer;)V", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_initToken(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3, jobject a4)
{
    FORWARD_VOID("initToken", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;)V", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_closeAllSessions(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD_VOID("closeAllSessions", "(Ljava/nio/ByteBuffer;J)V", a0, a1);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_createToken(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2, jint a3)
{
    FORWARD_VOID("createToken", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;I)V", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_meldator_pkcs11_jni_TokenAdapter_removeToken(JNIEnv *env, jobject self, jobject a0, jlong a1)
{
    FORWARD_VOID("removeToken", "(Ljava/nio/ByteBuffer;J)V", a0, a1);
}
