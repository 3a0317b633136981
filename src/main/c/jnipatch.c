/*
 * jnipatch: PatchUtil.bsPatch(oldPath, patchPath, newPath) applies a patch in the BSDIFF40 format
 * to the old file and writes the new file.
 *
 * The patch is a 32-byte header ("BSDIFF40", then the lengths of the compressed control and diff
 * blocks and the new file's size, each an 8-byte number), followed by three bzip2 streams: the
 * control block, the diff block and the extra block. Each control entry is three numbers: add
 * that many diff bytes to the old file's bytes, copy that many extra bytes, then move the old
 * position by the third. A patch that is short, corrupt or doesn't fit leaves newPath empty.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* An 8-byte number: little-endian magnitude, sign in the top bit. */
static long long offtin(const unsigned char *b) {
    long long y = b[7] & 0x7f;
    for (int i = 6; i >= 0; i--) {
        y = y * 256 + b[i];
    }
    return (b[7] & 0x80) ? -y : y;
}

static unsigned char *readfile(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    unsigned char *data = NULL;
    if (f == NULL) {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
            && (data = malloc(*size + 1)) != NULL && fread(data, 1, *size, f) != (size_t) *size) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

/* Fills buf with exactly len bytes of the stream; 0 on success. */
static int bzread(bz_stream *s, unsigned char *buf, long long len) {
    s->next_out = (char *) buf;
    s->avail_out = (unsigned int) len;
    while (s->avail_out > 0) {
        int r = BZ2_bzDecompress(s);
        if ((r != BZ_OK && r != BZ_STREAM_END) || (s->avail_out > 0 && (r == BZ_STREAM_END || s->avail_in == 0))) {
            return -1;
        }
    }
    return 0;
}

static int apply(bz_stream *s, const unsigned char *old, long oldsize, unsigned char *out, long long newsize) {
    long long newpos = 0, oldpos = 0;
    unsigned char ctrl[24];
    while (newpos < newsize) {
        if (bzread(&s[0], ctrl, 24) != 0) {
            return 0;
        }
        long long add = offtin(ctrl), copy = offtin(ctrl + 8), seek = offtin(ctrl + 16);
        if (add < 0 || copy < 0 || add > newsize - newpos || bzread(&s[1], out + newpos, add) != 0) {
            return 0;
        }
        for (long long i = 0; i < add; i++) {
            if (oldpos + i >= 0 && oldpos + i < oldsize) {
                out[newpos + i] += old[oldpos + i];
            }
        }
        newpos += add;
        oldpos += add;
        if (copy > newsize - newpos || bzread(&s[2], out + newpos, copy) != 0) {
            return 0;
        }
        newpos += copy;
        oldpos += seek;
    }
    return 1;
}

static void patch(const char *oldpath, const char *patchpath, const char *newpath) {
    long oldsize = 0, patchsize = 0;
    unsigned char *old = readfile(oldpath, &oldsize), *p = readfile(patchpath, &patchsize), *out = NULL;
    long long newsize = 0;
    bz_stream s[3];
    int streams = 0, ok = 0;
    memset(s, 0, sizeof s);
    if (old != NULL && p != NULL && patchsize >= 32 && memcmp(p, "BSDIFF40", 8) == 0) {
        long long ctrllen = offtin(p + 8), difflen = offtin(p + 16);
        newsize = offtin(p + 24);
        if (ctrllen >= 0 && difflen >= 0 && ctrllen + difflen <= patchsize - 32
                && newsize >= 0 && newsize < 0x7fffffff && (out = malloc(newsize + 1)) != NULL) {
            long long start[3] = {32, 32 + ctrllen, 32 + ctrllen + difflen};
            long long end[3] = {32 + ctrllen, 32 + ctrllen + difflen, patchsize};
            for (; streams < 3 && BZ2_bzDecompressInit(&s[streams], 0, 0) == BZ_OK; streams++) {
                s[streams].next_in = (char *) p + start[streams];
                s[streams].avail_in = (unsigned int) (end[streams] - start[streams]);
            }
            ok = streams == 3 && apply(s, old, oldsize, out, newsize);
        }
    }
    while (streams > 0) {
        BZ2_bzDecompressEnd(&s[--streams]);
    }
    FILE *f = fopen(newpath, "wb");
    if (f != NULL) {
        if (ok) {
            fwrite(out, 1, newsize, f);
        }
        fclose(f);
    }
    free(old);
    free(p);
    free(out);
}

JNIEXPORT void JNICALL Java_com_bribenix_asdk_PatchUtil_bsPatch(JNIEnv *env, jobject self,
        jstring oldPath, jstring patchPath, jstring newPath) {
    const char *oldpath = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *patchpath = (*env)->GetStringUTFChars(env, patchPath, NULL);
    const char *newpath = (*env)->GetStringUTFChars(env, newPath, NULL);
    patch(oldpath, patchpath, newpath);
    (*env)->ReleaseStringUTFChars(env, oldPath, oldpath);
    (*env)->ReleaseStringUTFChars(env, patchPath, patchpath);
    (*env)->ReleaseStringUTFChars(env, newPath, newpath);
}
