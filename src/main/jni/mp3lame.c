/*
 * JNI glue for com.solmeza.microphone.controller.Mp3Encoder over LAME (lame/lame.h).
 * One encoder at a time: init opens it, close releases it.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT jstring JNICALL
Java_com_solmeza_microphone_controller_Mp3Encoder_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, get_lame_version());
}

/* Sample rates in Hz, bitrate in kbps, quality 0 (best) .. 9 (fastest). */
JNIEXPORT void JNICALL
Java_com_solmeza_microphone_controller_Mp3Encoder_init(JNIEnv *env, jobject thiz, jint inSampleRate,
        jint outChannel, jint outSampleRate, jint outBitrate, jint quality) {
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

/* Returns the number of MP3 bytes written to mp3buf, or LAME's negative error code. */
JNIEXPORT jint JNICALL
Java_com_solmeza_microphone_controller_Mp3Encoder_encode(JNIEnv *env, jobject thiz, jshortArray buffer_l,
        jshortArray buffer_r, jint samples, jbyteArray mp3buf) {
    jshort *left = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, buffer_r, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);

    int result = lame_encode_buffer(lame, left, right, samples, (unsigned char *) out, outSize);

    (*env)->ReleaseShortArrayElements(env, buffer_l, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer_r, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

/* Writes the last frames (mp3buf should hold at least 7200 bytes); returns their byte count. */
JNIEXPORT jint JNICALL
Java_com_solmeza_microphone_controller_Mp3Encoder_flush(JNIEnv *env, jobject thiz, jbyteArray mp3buf) {
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);

    int result = lame_encode_flush(lame, (unsigned char *) out, outSize);

    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL
Java_com_solmeza_microphone_controller_Mp3Encoder_close(JNIEnv *env, jobject thiz) {
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
