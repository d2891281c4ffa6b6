/*
 * libom: the pixel store of AndroidImage and the drawing of AndroidGraphics. An image is a block
 * of ARGB pixels whose address is kept in AndroidImage's long field "data".
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int w, h;
    uint32_t px[];
} image;

static image *get(JNIEnv *env, jobject obj) {
    if (obj == NULL) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, "data", "J");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (image *) (intptr_t) (*env)->GetLongField(env, obj, f);
}

static image *create(JNIEnv *env, jobject obj, int w, int h) {
    if (w < 0) w = 0;
    if (h < 0) h = 0;
    image *img = calloc(1, sizeof(image) + (size_t) w * h * 4);
    img->w = w;
    img->h = h;
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "data", "J"), (jlong) (intptr_t) img);
    return img;
}

/* Blends src over dst by src's alpha. */
static uint32_t blend(uint32_t dst, uint32_t src) {
    uint32_t a = src >> 24;
    if (a == 255) return src;
    if (a == 0) return dst;
    uint32_t da = dst >> 24;
    uint32_t oa = a + da * (255 - a) / 255;
    uint32_t out = oa << 24;
    for (int s = 0; s < 24; s += 8) {
        uint32_t sc = (src >> s) & 255, dc = (dst >> s) & 255;
        out |= ((sc * a + dc * (255 - a)) / 255) << s;
    }
    return out;
}

/* Scales sw x sh pixels (rows stride apart) to dw x dh, nearest or bilinear. */
static void scale(const uint32_t *src, int sw, int sh, int stride, uint32_t *dst, int dw, int dh, int bilinear) {
    for (int y = 0; y < dh; y++) {
        for (int x = 0; x < dw; x++) {
            if (!bilinear || sw < 2 || sh < 2) {
                dst[y * dw + x] = src[(y * sh / dh) * stride + x * sw / dw];
                continue;
            }
            double fx = (x + 0.5) * sw / dw - 0.5, fy = (y + 0.5) * sh / dh - 0.5;
            if (fx < 0) fx = 0;
            if (fy < 0) fy = 0;
            int x0 = (int) fx, y0 = (int) fy;
            if (x0 > sw - 2) x0 = sw - 2;
            if (y0 > sh - 2) y0 = sh - 2;
            double ax = fx - x0, ay = fy - y0;
            if (ax > 1) ax = 1;
            if (ay > 1) ay = 1;
            const uint32_t *p = src + y0 * stride + x0;
            uint32_t out = 0;
            for (int s = 0; s < 32; s += 8) {
                double top = ((p[0] >> s) & 255) * (1 - ax) + ((p[1] >> s) & 255) * ax;
                double bottom = ((p[stride] >> s) & 255) * (1 - ax) + ((p[stride + 1] >> s) & 255) * ax;
                out |= ((uint32_t) (top * (1 - ay) + bottom * ay + 0.5) & 255) << s;
            }
            dst[y * dw + x] = out;
        }
    }
}

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidImage_createMutableImage(JNIEnv *env, jobject obj, jint w, jint h) {
    image *img = create(env, obj, w, h);
    for (int i = 0; i < w * h; i++) img->px[i] = 0xFFFFFFFF;
}

/* Builds a dstW x dstH image from srcW x srcH ARGB pixels; mode 1 interpolates. */
JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidImage_createImmutableImage(JNIEnv *env, jobject obj,
        jintArray rgb, jint srcW, jint srcH, jint dstW, jint dstH, jint mode, jboolean alpha) {
    image *img = create(env, obj, dstW, dstH);
    if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return;
    jint *src = (*env)->GetIntArrayElements(env, rgb, NULL);
    scale((const uint32_t *) src, srcW, srcH, srcW, img->px, dstW, dstH, mode == 1);
    (*env)->ReleaseIntArrayElements(env, rgb, src, JNI_ABORT);
    if (!alpha) for (int i = 0; i < dstW * dstH; i++) img->px[i] |= 0xFF000000;
}

/*
 * Crops x, y, w, h from the original, scales it to dw x dh and keeps the part cx, cy, cw, ch of
 * that (all of it when cw or ch is 0); mode 1 or more interpolates.
 */
JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidImage_createImmutableSubImage(JNIEnv *env, jobject obj,
        jobject original, jint x, jint y, jint w, jint h, jint dw, jint dh, jint cx, jint cy, jint cw, jint ch,
        jint mode, jboolean alpha) {
    image *src = get(env, original);
    if (dw <= 0) dw = w;
    if (dh <= 0) dh = h;
    if (cw <= 0 || ch <= 0) {
        cx = cy = 0;
        cw = dw;
        ch = dh;
    }
    image *img = create(env, obj, cw, ch);
    if (src == NULL || w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > src->w || y + h > src->h) return;
    uint32_t *scaled = malloc((size_t) dw * dh * 4);
    scale(src->px + y * src->w + x, w, h, src->w, scaled, dw, dh, mode >= 1);
    for (int j = 0; j < ch; j++) {
        for (int i = 0; i < cw; i++) {
            int sx = cx + i, sy = cy + j;
            uint32_t p = sx < dw && sy < dh ? scaled[sy * dw + sx] : 0;
            img->px[j * cw + i] = alpha ? p : p | 0xFF000000;
        }
    }
    free(scaled);
}

/* RGB565 at two bytes a pixel, little-endian, as an RGB_565 bitmap reads its buffer. */
JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidImage_updateBuffer(JNIEnv *env, jobject obj, jbyteArray buffer) {
    image *img = get(env, obj);
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (int i = 0; i < img->w * img->h; i++) {
        uint32_t p = img->px[i];
        uint16_t v = (uint16_t) ((((p >> 16) & 255) >> 3) << 11 | (((p >> 8) & 255) >> 2) << 5 | ((p & 255) >> 3));
        b[2 * i] = (jbyte) (v & 255);
        b[2 * i + 1] = (jbyte) (v >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidImage_readPixels(JNIEnv *env, jobject obj, jintArray out,
        jint offset, jint scan, jint x, jint y, jint w, jint h) {
    image *img = get(env, obj);
    jint *o = (*env)->GetIntArrayElements(env, out, NULL);
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            int sx = x + i, sy = y + j;
            if (sx >= 0 && sy >= 0 && sx < img->w && sy < img->h) o[offset + j * scan + i] = (jint) img->px[sy * img->w + sx];
        }
    }
    (*env)->ReleaseIntArrayElements(env, out, o, 0);
}

JNIEXPORT jint JNICALL Java_com_opera_mini_android_AndroidImage_getWidth(JNIEnv *env, jobject obj) {
    image *img = get(env, obj);
    return img ? img->w : 0;
}

JNIEXPORT jint JNICALL Java_com_opera_mini_android_AndroidImage_getHeight(JNIEnv *env, jobject obj) {
    image *img = get(env, obj);
    return img ? img->h : 0;
}

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidImage_finalize(JNIEnv *env, jobject obj) {
    image *img = get(env, obj);
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "data", "J"), 0);
    free(img);
}

/* The rectangle is already clipped to the image by the caller. */
JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidGraphics_fill(JNIEnv *env, jclass cls, jobject dst,
        jint x, jint y, jint w, jint h, jint argb, jboolean doBlend) {
    image *img = get(env, dst);
    if (img == NULL) return;
    for (int j = y < 0 ? 0 : y; j < y + h && j < img->h; j++) {
        for (int i = x < 0 ? 0 : x; i < x + w && i < img->w; i++) {
            uint32_t *p = &img->px[j * img->w + i];
            *p = doBlend ? blend(*p, (uint32_t) argb) : (uint32_t) argb;
        }
    }
}

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidGraphics_blit(JNIEnv *env, jclass cls, jobject dst, jobject src,
        jint sx, jint sy, jint w, jint h, jint dx, jint dy) {
    image *d = get(env, dst), *s = get(env, src);
    if (d == NULL || s == NULL) return;
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            int x = sx + i, y = sy + j, tx = dx + i, ty = dy + j;
            if (x < 0 || y < 0 || x >= s->w || y >= s->h || tx < 0 || ty < 0 || tx >= d->w || ty >= d->h) continue;
            uint32_t *p = &d->px[ty * d->w + tx];
            *p = blend(*p, s->px[y * s->w + x]);
        }
    }
}

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidGraphics_blitRGB(JNIEnv *env, jclass cls, jobject dst,
        jintArray argb, jint off, jint scan, jint w, jint h, jint dx, jint dy) {
    image *d = get(env, dst);
    if (d == NULL) return;
    jint *s = (*env)->GetIntArrayElements(env, argb, NULL);
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            int tx = dx + i, ty = dy + j;
            if (tx < 0 || ty < 0 || tx >= d->w || ty >= d->h) continue;
            uint32_t *p = &d->px[ty * d->w + tx];
            *p = blend(*p, (uint32_t) s[off + j * scan + i]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, argb, s, JNI_ABORT);
}
